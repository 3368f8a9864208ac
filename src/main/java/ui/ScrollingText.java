/*
 * Draws one line of BitmapFont text within a width. Text that fits is drawn as is. Wider text is
 * stored as "text - text" and drawn either statically, truncated with "...", or, while scrolling
 * is requested and no canvas slide is running, as a suffix that advances one character per draw
 * and wraps after scrollPad.
 */
package ui;

import javax.microedition.lcdui.Graphics;

/**
 * Utility class for scrolling marquee-like text
 */
public final class ScrollingText {

	private BitmapFont font;
	private String text;
	private String displayText;
	private boolean scrolling;
	private int scrollPad;
	private int scrollOffset;

	private String fullText;
	private int maxWidth;

	public ScrollingText(String text, BitmapFont font, int width) {
		this.font = font;
		setText(text, width);
	}

	public void setFont(BitmapFont font) {
		this.font = font;
		setText(this.fullText, this.maxWidth);
	}

	public BitmapFont getFont() {
		return font;
	}

	public void setText(String fullText, int maxWidth) {

		if (fullText == null) {
			fullText = "";
		}

		this.fullText = fullText;
		this.maxWidth = maxWidth;

		scrolling = (font.measureWidth(fullText) > maxWidth);
		if (scrolling) {
			// For example, "Hello" gives scrollPad 8 and "Hello - Hello"; offset 8 shows "Hello"
			// again before resetting to 0.
			scrollPad = fullText.length() + 3;
			fullText = fullText + " - " + fullText;

			String overflowIndicator = "...";
			this.displayText = truncate(font, fullText, maxWidth - font.measureWidth(overflowIndicator)) + overflowIndicator;
		}else{
			scrollPad = 0;
			this.displayText = fullText;
		}
		scrollOffset = 0;
		this.text = fullText;
	}

	public String getText() {
		return text;
	}

	private String truncate(BitmapFont font, String str, int width) {
		int len;

		// Returns the longest prefix within width; if no prefix up to length - 2 overflows, the
		// whole string is returned.
		for(len = 1;len < str.length() - 1;len++) {
			if(font.measureWidth(str.substring(0, len)) > width) {
				return str.substring(0, len - 1);
			}
		}

		return str;
	}

	public void draw(Graphics g, int x, int y, boolean shouldScroll) {

		String text;

		text = displayText;

		if (scrolling && shouldScroll && !MainCanvas.getInstance().isTransitioning()) {

			text = this.text.substring(scrollOffset);
			if (scrollOffset < scrollPad) {
				scrollOffset++;
			} else {
				scrollOffset = 0;
			}
		} else {
			// Scrolling restarts from the first character whenever it stops.
			scrollOffset = 0;
		}

		font.drawText(g, text, x, y);
	}

	public int getFontHeight() {
		return font.height;
	}
}
