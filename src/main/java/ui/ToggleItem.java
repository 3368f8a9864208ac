package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget with one or two buttons. If there is only one, just the left
 * button is shown. Otherwise the currently selected side is drawn
 * highlighted while this item has focus.
 */
public final class ToggleItem extends Widget {

	private final String leftText;
	private final String rightText;

	private final Image leftIcon;
	private final Image rightIcon;

	private static final BitmapFont plainFont = BitmapFont.PLAIN;
	private static final BitmapFont highlightFont = BitmapFont.BOLD_BLACK;

	private boolean leftSelected = true;

	private final int itemWidth;

	private boolean dual = true;

	/**
	 * Constructor
	 */
	public ToggleItem(Image lIcon, String lString, Image rIcon, String rString) {
		int width;
		int rightWidth;

		leftText = lString;
		rightText = rString;

		// On small screens the icons are dropped before widths are measured.
		if (MainCanvas.IS_SMALL) {
			lIcon = null;
			rIcon = null;
		}

		leftIcon = lIcon;
		rightIcon = rIcon;

		// Widths are measured in the bold font so that a highlighted button never outgrows its
		// box. The 4 + 4 is padding.
		width = 4 + 4 + highlightFont.measureWidth(lString);
		if(leftIcon != null)
			width+=leftIcon.getWidth();

		rightWidth = 4 + 4 + highlightFont.measureWidth(rString);
		if(rightIcon != null)
			rightWidth+=rightIcon.getWidth();

		// both buttons share the width of the wider one
		itemWidth = Math.max(width, rightWidth);
	}

	protected BitmapFont getFont() {
		return highlightFont;
	}

	protected boolean isFocusable() {
		return true;
	}

	/**
	 * Draws the left button and, when dual, the right one in the other half.
	 */
	protected void paintAt(Graphics g, int x, int y) {
		int left;
		int height;

		MainCanvas.getInstance().clipToScreen(g);

		y += (getItemHeight() - ITEM_HEIGHT) / 2;

		// Each button is centred in its half of the screen. For example, with HALF_WIDTH 88 and
		// itemWidth 60, the left button is at 14 and the right one at 102.
		left = (MainCanvas.HALF_WIDTH - itemWidth) / 2;

		height = ITEM_HEIGHT - 1;

		GraphicsUtil.drawButton(g, leftIcon, leftText,
			(selected && leftSelected) ? highlightFont : plainFont, x + left, y,
			itemWidth, height, selected && leftSelected, false);

		if(dual) {
			left += MainCanvas.HALF_WIDTH;

			GraphicsUtil.drawButton(g, rightIcon, rightText,
				(selected && !leftSelected) ? highlightFont : plainFont,
				x + left, y, itemWidth, height, selected && !leftSelected,
				true);
		}
	}

	/**
	 * In single mode the left side always stays selected.
	 */
	public void toggle() {
		if(dual) {
			leftSelected = !leftSelected;
		} else {
			leftSelected = true;
		}
	}

	public String getValue() {
		if(dual) {
			return leftSelected ? leftText : rightText;
		} else {
			return leftText;
		}
	}

	public void setDual(boolean d) {
		dual = d;
		if(!dual) {
			leftSelected = true;
		}
	}

	protected int getItemHeight() {
		// The row is 6 px taller than the bold font.
		return getFont().height + 6;
	}
}
