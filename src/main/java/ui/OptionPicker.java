/*
 * A focusable row that cycles through a fixed array of strings; previous and next wrap at both
 * ends, and the current option is drawn centred in a box with left and right arrows. Text too wide
 * for the box is cut and ended with "...", computed once whenever the index changes.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionPicker extends Widget {
	private final Image icon;
	private String displayText;
	private final String[] options;
	private int index;

	public OptionPicker(Image icon, String[] options) {
		this.icon = icon;
		this.options = options;
		selectIndex(0);
	}

	private void setDisplayText(String text) {
		if (getFont().measureWidth(text) >= ITEM_WIDTH) {
			// The text is cut one character before the length fitLength returns, then "..." is
			// appended.
			int nl = getFont().fitLength(text, ITEM_WIDTH);
			displayText = text.substring(0, nl - 1) + "...";
		} else
			displayText = text;
	}

	public int getIndex() {
		return index;
	}

	public void previous() {
		selectIndex(index - 1);
	}

	public void next() {
		selectIndex(index + 1);
	}

	private void selectIndex(int i) {
		// Wraps one step past either end: -1 with 4 options becomes 3 and 4 becomes 0.
		if (i < 0)
			i = options.length + i;
		i = i % options.length;
		index = i;
		setDisplayText(options[i]);
	}

	protected boolean isFocusable() {
		return true;
	}

	protected BitmapFont getFont() {
		return BitmapFont.PLAIN;
	}

	protected void paintAt(Graphics g, int x1, int y) {
		MainCanvas.getInstance().clipToScreen(g);

		int x = x1 + 2;
		int imgY = y + (getItemHeight() - icon.getHeight()) / 2;
		g.drawImage(icon, x, imgY, Graphics.TOP | Graphics.LEFT);
		x += icon.getWidth() + 2;

		
		// Centres the option box vertically in the row.
		y += (getItemHeight() - ITEM_HEIGHT) / 2;
		g.setClip(x, y, ITEM_WIDTH, ITEM_HEIGHT);
		
		g.setColor(selected ? 0xDFF7FB : 0xFFFFFF);

		g.fillRect(x, y, ITEM_WIDTH, ITEM_HEIGHT);
		int ty = y + (ITEM_HEIGHT - getFont().height) / 2;
		int ox = (ITEM_WIDTH - getFont().measureWidth(displayText)) / 2;
		getFont().drawText(g, displayText, x + ox, ty);

		// The screen clip is restored before the border because drawRect covers width + 1 pixels,
		// which the box clip would cut off.
		MainCanvas.getInstance().clipToScreen(g);
		g.setColor(0);
		g.drawRect(x, y, ITEM_WIDTH, ITEM_HEIGHT);

		final int arrowSize = 5;
		// With a 20 px box, arrows of size 5 sit (20 - 10) / 2 = 5 px in from each side.
		final int arrowOffset = (ITEM_HEIGHT - arrowSize * 2) / 2;
		GraphicsUtil.drawArrow(g, x + ITEM_WIDTH - arrowSize - arrowOffset, y + ITEM_HEIGHT / 2, arrowSize, false, true, false);
		GraphicsUtil.drawArrow(g, x + arrowSize + arrowOffset, y + ITEM_HEIGHT / 2, arrowSize, false, false, false);

		// Selection adds an inner blue border and smaller arrows inside the outer ones.
		if (selected) {
			g.setColor(0x508FFC);
			g.drawRect(x + 1, y + 1, ITEM_WIDTH - 2, ITEM_HEIGHT - 2);
			
			final int innerArrowSize = arrowSize - 1;
			final int innerArrowOffset = (ITEM_HEIGHT - innerArrowSize * 2) / 2;
			GraphicsUtil.drawArrow(g, x + ITEM_WIDTH - innerArrowSize - innerArrowOffset, y + ITEM_HEIGHT / 2, innerArrowSize, false, true, false);
			GraphicsUtil.drawArrow(g, x + innerArrowSize + innerArrowOffset, y + ITEM_HEIGHT / 2, innerArrowSize, false, false, false);
		}
	}
	
	public String toString() {
		return options[index];
	}
}
