/*
 * Shows a horizontal strip of images along the bottom of the screen with one of them selected;
 * subclasses supply the images, the labels and the action for a chosen index. handleKeys moves the
 * selection one step with wraparound and stamps the move time. paintCarousel then draws the strip,
 * and when the strip is wider than the track it scrolls it, steering the selected item toward
 * screen centre through dragOffset and dragVelocity, which persist between paints. The label pops
 * up only between 500 and 2000 ms after the last move, and fire or the OK command passes the
 * selected index to onIndexChanged.
 */
package ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.account.Commands;
import app.account.Icons;
import app.core.TickScheduler;
import app.core.Util;

public abstract class Carousel extends BaseScreen {
	protected static final BitmapFont valueFont = BitmapFont.BOLD_BLACK;
	protected static final BitmapFont labelFont = BitmapFont.PLAIN;
	protected static final int textOffset = valueFont.height + 1;
	/**
	 * Field initializers call the abstract getImages while the base class is being built, before
	 * subclass fields are set, so it must not depend on subclass instance state and must return at
	 * least one image; each cell is the first image's size plus 4 px padding per side.
	 */
	private final int itemWidth = getImages()[0].getWidth() + 8;
	private final int trackWidth = MainCanvas.SCREEN_WIDTH - Icons.backIcon.getWidth() * 2 - 8 - 7;
	private final int itemHeight = getImages()[0].getHeight() + 8;
	private final int bottomY = MainCanvas.SCREEN_HEIGHT - itemHeight - 4 - 1;
	private final int labelY = bottomY - textOffset;
	/**
	 * Starts in the middle: with 5 images the selection is index 2.
	 */
	private int selectedIndex = getImages().length / 2;
	private int dragOffset;
	private int dragVelocity;
	/**
	 * Index the scrolling strip is laid out from; it is re-anchored to the selection whenever the
	 * selected item scrolls out of view.
	 */
	private int lastSelected;
	/**
	 * Set by a key press so the next paint outlines the selection in red for that one frame, then
	 * cleared.
	 */
	private boolean redraw = false;
	private long lastMoveTime;
	
	public Carousel() {
		addCommand(Commands.backCommand);
		addCommand(Commands.okCommand);
	}

	protected void onCommand(Command c) {
		if (c == Commands.okCommand)
			onIndexChanged(selectedIndex);
	}
	
	protected abstract Image[] getImages();
	protected abstract String[] getLabels();
	protected abstract void onIndexChanged(int index);
	
	protected final String getLabel(int i) {
		return getLabels()[i];
	}
	
	protected final void paintCarousel(Graphics g, int offsetX) {
	
		// Example: 6 images 16 px wide give 24 px cells and a 144 px strip; with a 100 px track it
		// scrolls and the panel is 104 px wide, the extra 4 for its border.
		int totalWidth = getImages().length * itemWidth;
		boolean isScrolling = totalWidth > trackWidth;
		int trackPieceWidth = isScrolling ? trackWidth : totalWidth;
		trackPieceWidth += 4;
		int x = offsetX + (MainCanvas.SCREEN_WIDTH - trackPieceWidth) / 2;
		GraphicsUtil.fillPanel(g, x, bottomY - 2, trackPieceWidth, itemHeight + 4 - 1, 0xDFF7FB);
		g.setColor(0xFFFFFF);
		int selectionColor = redraw ? 0xFF0000 : 0x0;
		redraw = false;
		int x1 = x + 2;
		int firstVisibleIndex = 0;
		if (isScrolling) {
			firstVisibleIndex = lastSelected;
			g.setClip(x + 2, bottomY - 2, trackPieceWidth - 4, itemHeight + 4 - 1);
			// The strip is shifted by dragOffset, then the loops below step whole cells so the
			// first drawn cell starts between x - itemWidth and x, moving the starting index with
			// wraparound; at x + 10 one step left gives x + 10 - itemWidth and the previous index.
			x1 += dragOffset;
			dragOffset = Util.easeTowards(dragOffset, dragVelocity);
			while (x1 > x) {
				x1 -= itemWidth;
				firstVisibleIndex = Util.modulo(firstVisibleIndex - 1, getImages().length);
			}

			while (x1 < x - itemWidth) {
				x1 += itemWidth;
				firstVisibleIndex = Util.modulo(firstVisibleIndex + 1, getImages().length);
			}
		}
		int targetX = (MainCanvas.SCREEN_WIDTH - itemWidth) / 2;
		boolean foundSelectedItem = false;
		int labelCenterX = x1;
		// When scrolling, i runs past the last image and wraps so the track is always filled;
		// otherwise the loop stops after the last image.
		for (int i = firstVisibleIndex; x1 < x + trackPieceWidth && (isScrolling || i < getImages().length); x1 += itemWidth, ++i) {
			int imageIndex = Util.modulo(i, getImages().length);
			if (imageIndex == selectedIndex) {
				foundSelectedItem = true;
				labelCenterX = x1 + itemWidth / 2;
				g.fillRect(x1 + 1, bottomY + 1, itemWidth - 1, itemHeight - 2);
				g.setColor(selectionColor);
				g.drawRect(x1, bottomY, itemWidth, itemHeight - 1);
				if (isScrolling) {
					// Velocity is nudged by a third of the distance to centre, so a cell 40 px
					// left of target adds 13.
					if (x1 < targetX)
						dragVelocity += (targetX - x1) / 3;
					else if (x1 > targetX)
						dragVelocity -= (x1 - targetX) / 3;
				}
			}
			g.drawImage(getImages()[imageIndex], x1 + 4, bottomY + 4, Graphics.TOP | Graphics.LEFT);
		}
		// If the selection lies outside the drawn range, the strip is re-anchored on it and motion
		// is cleared, so the next paint draws it first.
		if (isScrolling && !foundSelectedItem) {
			lastSelected = selectedIndex;
			dragVelocity = 0;
			dragOffset = 0;
		}
		
		// Draw the label
		final long elapsed = TickScheduler.lastTickTime - lastMoveTime;
		if (elapsed > 500 && elapsed < 2000) {
			MainCanvas.getInstance().clipToScreen(g);
			drawLabel(g, getLabels()[selectedIndex], offsetX, labelCenterX, labelY, labelFont);
		}
	}
	
	/**
	 * Width is clamped to the screen less 4, centred on centerX, pulled back 4 px from the right
	 * edge or to 0 on the left, and the text is inset 2 px but never less than 4 px from the left.
	 */
	protected final void drawLabel(Graphics g, String label, int offsetX, int centerX, int top, BitmapFont font) {
		int labelWidth = font.measureWidth(label) + 4;
		if (labelWidth > MainCanvas.SCREEN_WIDTH - 4)
			labelWidth = MainCanvas.SCREEN_WIDTH - 4;
		int labelX = centerX - labelWidth / 2;
		if (labelX + labelWidth > MainCanvas.SCREEN_WIDTH)
			labelX = MainCanvas.SCREEN_WIDTH - labelWidth - 4;
		if (labelX < 0)
			labelX = 0;
		GraphicsUtil.drawPanel(g, offsetX + labelX, top, labelWidth, font.height);
		labelX += 2;
		if (labelX < 4)
			labelX = 4;
		font.drawText(g, label, offsetX + labelX, top);
	}
	
	protected void setSelectedIndex(int i) {
		selectedIndex = i = Util.modulo(i, getImages().length);
	}
	
	private final void moveBy(int n) {
		lastMoveTime = TickScheduler.lastTickTime;
		selectedIndex = Util.modulo(selectedIndex + n, getImages().length);
	}

	/**
	 * Left and down step back, right and up step forward; only one branch runs per call, in that
	 * order of priority.
	 */
	protected final void handleKeys() {
		if (leftHeld || downHeld) {
			redraw = true;
			moveBy(-1);
		} else if (rightHeld || upHeld) {
			redraw = true;
			moveBy(1);
		} else if (fireHeld) {
			redraw = true;
			onIndexChanged(selectedIndex);
		}
	}
}
