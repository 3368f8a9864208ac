/*
 * A non-focusable widget that draws one line of text, centred vertically in a row one font height
 * plus two pixels tall, at the left, centre or right of the screen.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Widget {
	private final String text;
	// -1 keeps the text at the left, 0 centres it, 1 aligns it to the right
	private int alignment = -1;
	
	public LabelItem(String text) {
		this.text = text;
	}
	
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
	
	protected boolean isFocusable() {
		return false;
	}
	
	protected void paintAt(Graphics g, int x0, int y) {
		int w = getFont().measureWidth(text);
		// The 2-pixel inset comes before alignment; on a 240-pixel screen, 100-wide centred text
		// lands at x0 + 2 + 70. Values other than 0 or 1 stay at the left.
		int x = x0 + 2;
		int y2 = y + (getItemHeight() - getFont().height) / 2;
		if (alignment != -1) {
			if (alignment == 0)
				x += (MainCanvas.SCREEN_WIDTH - w) / 2;
			else if (alignment == 1)
				x += MainCanvas.SCREEN_WIDTH - w - 4;
		}
		getFont().drawText(g, text, x, y2);	
	}

	protected int getItemHeight() {
		return getFont().height + 2;
	}
	
	public String toString() {
		return text;
	}
}
