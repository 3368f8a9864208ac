/*
 * A focusable row with an icon, a square checkbox and a label; checked starts true and is changed
 * by toggle or setChecked, and painting reads it along with the selection state.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCheckItem extends Widget {
	private static final BitmapFont labelFont = BitmapFont.PLAIN;
	private final Image icon;
	private final String label;
	private boolean checked = true;

	public boolean getChecked() {
		return checked;
	}

	public ImageCheckItem(Image icon, String label) {
		this.icon = icon;
		this.label = label;
	}

	protected boolean isFocusable() {
		return true;
	}

	protected void paintAt(Graphics g, int x0, int y) {
		MainCanvas.getInstance().clipToScreen(g);

		g.setColor(0xFFFFFF);
		g.fillRect(x0, y, MainCanvas.SCREEN_WIDTH, ITEM_HEIGHT);
		
		int x = x0 + 2;
		int imageY = y + (getItemHeight() - icon.getHeight()) / 2;
		g.drawImage(icon, x, imageY, Graphics.TOP | Graphics.LEFT);
		
		x += icon.getWidth() + 2;
		
		// The box is 4 px smaller than the row, e.g. a 20 px row gives a 16 px box 2 px from the
		// top.
		final int size = getItemHeight() - 4;
		int cy = y + (getItemHeight() - size) / 2;
		GraphicsUtil.drawCheckBox(g, x, cy, size, size, selected, checked);
		x += size + 2;
		int ty = y + (getItemHeight() - labelFont.height) / 2;
		x += labelFont.drawText(g, label, x, ty) + 6;
	}
	
	public void toggle() {
		checked = !checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
