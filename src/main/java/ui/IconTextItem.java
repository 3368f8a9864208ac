/*
 * A focusable list row showing either a sprite frame or an icon, optionally blinking, followed by
 * text held in a ScrollingText. The text width is reduced by the width of the leading graphic, so
 * sprite and icon must be set before setText runs. Painting draws the selection frame, the graphic
 * centred vertically, then the text in bold when selected and plain otherwise.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import app.core.TickScheduler;

public final class IconTextItem extends Widget {
	private LazyImage icon;
	private final Sprite sprite;
	private String text;
	private final ScrollingText wrappedText = new ScrollingText("", getFont(), ScrollList.itemWidth);
	private int frame;

	/**
	 * -1 means no blinking; only a positive interval toggles visibility.
	 */
	private long blinkInterval = -1;
	private long lastBlinkTime;
	private boolean blinkVisible = true;
	
	public IconTextItem(String text) {
		this(null, null, text, -1);
	}

	public IconTextItem(Image icon, String text) {
		this(icon, null, text, -1);
	}

	public IconTextItem(String url, String text) {
		this.icon = new LazyImage();
		icon.load(url);
		setText(text);
		this.sprite = null;
	}

	public IconTextItem(Sprite sprite, String text, int frame) {
		this(null, sprite, text, frame);
	}

	/**
	 * Sprite is assigned before setText because the wrap width depends on it.
	 */
	public IconTextItem(Image icon, Sprite sprite, String text, int frame) {
		this.icon = new LazyImage(icon);
		this.sprite = sprite;
		setText(text);
		setFrame(frame);
	}
	
	public Image getIcon() {
		return icon.getImage();
	}

	public void setIconBlink(Image icon, long blinkInterval) {
		this.icon = new LazyImage(icon);
		this.blinkInterval = blinkInterval;
		// Turning blinking off forces the icon visible so it cannot stay hidden from a previous
		// toggle.
		if (blinkInterval == -1)
			blinkVisible = true;
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void setText(String text) {
		this.text = text;
		
		// Example: a 238 px item with a 16 px sprite leaves 220 px for text.
		int textWidth = ScrollList.itemWidth;
		if (sprite != null)
			textWidth -= sprite.getWidth() + 2;
		else if (icon != null)
			textWidth -= icon.getWidth() + 2;
		
		wrappedText.setText(text, textWidth);
	}

	protected boolean isFocusable() {
		return true;
	}

	protected BitmapFont getFont() {
		return BitmapFont.BOLD_BLACK;
	}
	
	protected void paintAt(Graphics g, int x, int y) {
		if (selected)
			MainCanvas.getInstance().drawFrame(g, x, y, MainCanvas.SCREEN_WIDTH, getItemHeight());
		
		x += 2;
		
		if (sprite != null) {
			MainCanvas.getInstance().clipToScreen(g);
			sprite.setFrame(frame);
			((Layer) sprite).setPosition(x, y + (getItemHeight() - ((Layer) sprite).getHeight()) / 2);
			sprite.paint(g);
			x += ((Layer) sprite).getWidth() + 2;
		} else if (icon != null) {
			MainCanvas.getInstance().clipToScreen(g);
			// Visibility flips at paint time once more than the interval has passed since the last
			// flip, so the blink rate cannot exceed the paint rate.
			if (blinkInterval > 0 && TickScheduler.lastTickTime - lastBlinkTime > blinkInterval) {
				lastBlinkTime = TickScheduler.lastTickTime;
				blinkVisible = !blinkVisible;
			}
			if (blinkVisible) {
				int y2 = y + (getItemHeight() - icon.getHeight()) / 2;
				icon.paint(g, x, y2);
			}
			x += icon.getWidth() + 2;
		}

		BitmapFont textFont = BitmapFont.PLAIN;
		if (selected)
			textFont = BitmapFont.BOLD_BLACK;
		if (wrappedText.getFont() != textFont)
			wrappedText.setFont(textFont);
		// Vertical centring uses the bold font's height whichever font is drawn.
		wrappedText.draw(g, x, y + (getItemHeight() - getFont().height) / 2, selected);
	}

	protected int getItemHeight() {
		return getFont().height + 4;
	}
	
	public String toString() {
		return text;
	}

	public String getText() {
		return text;
	}
}
