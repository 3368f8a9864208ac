/*
 * A focusable slider row for an integer kept between minValue and maxValue. decrease and increase
 * move it by step, clamp at the bounds and notify the listener's onItemChanged only when the value
 * actually changes. Painting fills the bar in proportion to the value and shows an arrow as
 * pressed while the row is selected and the listener's matching key is held.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SliderItem extends Widget {
	private final Image icon;
	private final int maxValue;
	private final int minValue;
	private final int step;
	private int value;
	private final SelectionList listener;
	private int fillColor = 0x508FFC;

	public SliderItem(Image icon, int minValue, int maxValue, int value, int step, SelectionList listener) {
		this.icon = icon;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = value;
		this.step = step;
		this.listener = listener;
	}

	public void decrease() {
		if (value > minValue) {
			int newValue = value - step;
			if (newValue < minValue)
				newValue = minValue;
			value = newValue;
			listener.onItemChanged(this);
		}
	}

	public void increase() {
		if (value < maxValue) {
			int newValue = value + step;
			if (newValue > maxValue)
				newValue = maxValue;
			value = newValue;
			listener.onItemChanged(this);
		}
	}

	public int getValue() {
		return value;
	}

	protected boolean isFocusable() {
		return true;
	}

	protected BitmapFont getFont() {
		return BitmapFont.BOLD_BLACK;
	}

	public void setFillColor(int i) {
		fillColor = i;
	}

	protected void paintAt(Graphics g, int x, int y) {
		int x2 = x + 2;

		if (icon != null) {
			MainCanvas.getInstance().clipToScreen(g);
			int y2 = y + (getItemHeight() - icon.getHeight()) / 2;
			g.drawImage(icon, x2, y2, Graphics.TOP | Graphics.LEFT);
			x2 += icon.getWidth() + 2;
		}

		if (selected)
			g.setColor(0xDFF7FB);
		else
			g.setColor(0xFFFFFF);

		int y2 = y + (getItemHeight() - ITEM_HEIGHT) / 2;
		g.fillRect(x2, y2, ITEM_WIDTH, ITEM_HEIGHT);

		final int sliderMargin = 5;

		// Equal bounds show a full bar; otherwise, e.g. min 0, max 10, value 3 gives 30.
		final int percent = maxValue == minValue ? 100 : (value - minValue) * 100 / (maxValue - minValue);
		final int innerMargin = 4;
		// The fill excludes the arrow areas: a 100 px box gives 100 - 24 - 10 = 66 px, so 30
		// percent fills 19 px starting 17 px in.
		int fillSize = ((ITEM_WIDTH - innerMargin * 6 - sliderMargin * 2) * percent) / 100;
		g.setColor(fillColor);
		g.fillRect(x2 + sliderMargin + innerMargin * 3, y2 + innerMargin, fillSize, ITEM_HEIGHT - innerMargin * 2);

		GraphicsUtil.drawArrow(g, x2+ innerMargin + sliderMargin, y2 + ITEM_HEIGHT / 2 - 1, sliderMargin, false, false, selected && listener.leftHeld);
		GraphicsUtil.drawArrow(g, x2 + ITEM_WIDTH - innerMargin - sliderMargin, y2 + ITEM_HEIGHT / 2 - 1, sliderMargin, false, true, selected && listener.rightHeld);
		
		GraphicsUtil.drawSunkenFrame(g, x2, y2, ITEM_WIDTH, ITEM_HEIGHT - 1, true);
		
		if (selected) {
			g.setColor(0x508FFC);
			g.drawRect(x2 + 1, y2 + 1, ITEM_WIDTH - 2, ITEM_HEIGHT - 3);
		}
	}
}
