/*
 * Provides the common base for menu screens that the shared canvas draws and ticks. The canvas
 * calls drawTitleBar with a horizontal offset for each visible screen. That method draws the title
 * image, the centred icon and title, the subclass content, the soft-key labels or icons and a
 * shared blinking indicator. Key events pass through onKeyPressed or onKeyReleased into
 * setKeyState, which sets the held-direction flags and, on a press only, calls markActive and then
 * the subclass hook handleKeys. On each tick, run calls markActive again once more than 300 ms
 * have passed since the last activity, and then repaints. onShow and onHide clear the key state.
 */
package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.account.Icons;
import app.core.ImageCache;
import app.core.TickScheduler;

/**
 * Extend this class to build a new menu screen.
 */
public abstract class BaseScreen implements Runnable {
	private String title;
	private Image icon;
	/**
	 * Set and cleared by setKeyState from game actions or the number keys 4, 6, 2, 8 and 5;
	 * resetState clears all of them.
	 */
	protected boolean upHeld, downHeld, leftHeld, rightHeld, fireHeld;

	protected static final BitmapFont menuFont = BitmapFont.BOLD_BLACK;
	private static final BitmapFont largeFont = BitmapFont.BOLD_BLACK;

	public static final int PADDING = 2;
	/**
	 * X of the right edge for the right soft key, before the screen's horizontal offset is added.
	 */
	private static final int RIGHT_EDGE = MainCanvas.SCREEN_WIDTH - PADDING;

	protected static final int TITLE_HEIGHT = Icons.okIcon.getHeight();

	/**
	 * Y at which soft-key labels without an icon are drawn.
	 */
	protected static final int CONTENT_HEIGHT = MainCanvas.SCREEN_HEIGHT - TITLE_HEIGHT;

	private static final int BOTTOM_Y = MainCanvas.SCREEN_HEIGHT - PADDING;
	protected static final int LINE_HEIGHT = menuFont.height;

	protected static final Image TITLE_IMAGE = ImageCache.load("title");
	private static final int TITLE_WIDTH = TITLE_IMAGE.getWidth();
	private static final int TITLE_IMAGE_HEIGHT = TITLE_IMAGE.getHeight();

	/** Currently the same as TITLE_IMAGE_HEIGHT. */
	protected static final int TOP_Y = 0 + TITLE_IMAGE_HEIGHT;

	/**
	 * Centres the title image; it is drawn at this x without adding the screen's offset.
	 */
	private static final int TITLE_X = (MainCanvas.SCREEN_WIDTH - TITLE_WIDTH) / 2;

	/**
	 * Shared by every screen, so only one blink indicator and one blink phase exist at a time.
	 */
	private static Image blinkImage;
	private static boolean blinkOn;
	private static long lastBlink;

	/** Last key pressed */
	protected int lastKey;

	/** Time of the last activity update */
	private long lastActivity;

	private Command leftCommand, rightCommand;

	public BaseScreen() {

	}

	public final void setIconAndTitle(Image icon, String title) {
		this.icon = icon;
		this.title = title;
	}

	public final Image getIcon() {
		return icon;
	}

	public final String getTitle() {
		return title;
	}

	protected final void resetState() {
		upHeld = downHeld = leftHeld = rightHeld = fireHeld = false;
		// Integer.MIN_VALUE marks that no key is currently held.
		lastKey = Integer.MIN_VALUE;
	}

	public static void setBlinkImage(Image image) {
		blinkImage = image;
	}

	/**
	 * left is the screen's horizontal position during a slide, for example 0 when settled or
	 * offset + SCREEN_WIDTH for the incoming screen.
	 */
	protected final void drawTitleBar(Graphics g, int left) {
		String title;
		int x;
		int y = TOP_Y;

		g.setClip(left, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
		g.drawImage(TITLE_IMAGE, TITLE_X, 0, Graphics.LEFT | Graphics.TOP);

		title = this.title;

		if(title != null) {
			// Centres the icon, the padding and the title together. For example, with width 176,
			// title width 60 and icon width 16: 176 - 60 = 116, then 116 - 18 = 98, then 98 / 2 =
			// 49. The icon goes at 49 and the text at 67.
			x = (MainCanvas.SCREEN_WIDTH - menuFont.measureWidth(title));

			if(icon != null)
				x-= PADDING + icon.getWidth();

			x/=2;

			if(icon != null) {
				g.drawImage(icon, left + x, y, Graphics.LEFT | Graphics.TOP);
				x += PADDING + icon.getWidth();
			}

			menuFont.drawText(g, title, left + x, y);
			// Content starts below the title line, or directly at TOP_Y when there is no title.
			y += LINE_HEIGHT;
		}

		// The earlier clip started at left, so the full screen is restored before the subclass
		// draws.
		MainCanvas.getInstance().clipToScreen(g);

		// Draw content
		drawContent(g, left, y);

		if((leftCommand != null) || (rightCommand != null)) {
			Image icon;
			icon = null;

			// Draw softkey icons

			if(leftCommand != null) {
				icon = SoftKeys.getIcon(leftCommand);
				if (icon == null) {
					// Labels are drawn from CONTENT_HEIGHT downward, while icons are aligned by
					// their bottom to BOTTOM_Y.
					largeFont.drawText(g, leftCommand.getLabel(), left + PADDING, CONTENT_HEIGHT);
				} else {
					MainCanvas.getInstance().clipToScreen(g);
					g.drawImage(icon, left + PADDING, BOTTOM_Y,
							Graphics.LEFT | Graphics.BOTTOM);
				}
			}

			if(rightCommand != null) {
				icon = SoftKeys.getIcon(rightCommand);
				if (icon == null) {
					// Right-aligns the label: x = left + RIGHT_EDGE - label width.
					x = largeFont.measureWidth(rightCommand.getLabel());

					x = left + RIGHT_EDGE - x;

					largeFont.drawText(g, rightCommand.getLabel(), x, CONTENT_HEIGHT);
				}else{
					MainCanvas.getInstance().clipToScreen(g);
					g.drawImage(icon, left + RIGHT_EDGE, BOTTOM_Y,
							Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
		}

		// Draw "currently active" blinking icon

		if (blinkImage != null) {
			// The flip is checked only while drawing, so it happens at most once per repaint,
			// after more than 500 ms of tick time.
			if(TickScheduler.lastTickTime - lastBlink > 500) {
				lastBlink = TickScheduler.lastTickTime;
				blinkOn=!blinkOn;
			}

			if(blinkOn) {
				MainCanvas.getInstance().clipToScreen(g);
				g.drawImage(blinkImage, MainCanvas.SCREEN_WIDTH - 5, 3,
						Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Subclass hook for the screen body; top is the y just below the title line.
	 */
	public void drawContent(Graphics g, int left, int top) {
	}

	protected void onKeyPressed(int key) {
		lastKey = key;
		setKeyState(key, MainCanvas.getInstance().getGameAction(key), true);
	}

	protected final void onKeyReleased(int key) {
		lastKey = Integer.MIN_VALUE;
		setKeyState(key, MainCanvas.getInstance().getGameAction(key), false);
	}

	/**
	 * The action is tested before the digit, and only the first matching direction changes per
	 * event. Only presses call markActive, so a release never triggers handleKeys.
	 */
	protected final void setKeyState(int key, int action, boolean state) {

		// Game actions, with the number keys as a fallback
		if (action == Canvas.LEFT || key == '4') {
			leftHeld = state;
		} else if (action == Canvas.RIGHT || key == '6') {
			rightHeld = state;
		} else if (action == Canvas.UP || key == '2') {
			upHeld = state;
		} else if (action == Canvas.DOWN || key == '8') {
			downHeld = state;
		} else if (action == Canvas.FIRE || key == '5') {
			fireHeld = state;
		}

		if(state) {
			markActive();
		}
	}

	/**
	 * Called by TickScheduler while this is the current task
	 */
	public void run() {
		// Keeps calling handleKeys while nothing happens, so a held flag keeps acting about every
		// 300 ms; the canvas is repainted on every tick.
		if (TickScheduler.lastTickTime - lastActivity > 300) {
			markActive();
		}
		refreshCanvas();
	}

	/**
	 * Synchronized on this screen, so handleKeys calls from key events and from run never overlap.
	 */
	private synchronized final void markActive() {
		lastActivity = TickScheduler.lastTickTime;
		handleKeys();
	}

	protected void handleKeys() {
	}

	protected void onCommand(Command c) {
	}

	protected final Command getLeftCommand() {
		return leftCommand;
	}

	protected final void setLeftCommand(Command leftCommand) {
		this.leftCommand = leftCommand;
	}

	protected final Command getRightCommand() {
		return rightCommand;
	}

	protected final void setRightCommand(Command rightCommand) {
		this.rightCommand = rightCommand;
	}

	public final void addCommand(Command c) {
		if(c == null) {
			return;
		}

		// SCREEN commands take the right soft key and every other type takes the left; a later
		// command replaces the earlier one on that side.
		if(c.getCommandType() == Command.SCREEN) {
			setRightCommand(c);
		}else{
			setLeftCommand(c);
		}
	}

	protected final void refreshCanvas() {
		MainCanvas.getInstance().refresh();
	}

	public void onShow() {
		resetState();
	}

	public void onHide() {
		resetState();
	}

	protected void drawDirectionArrows(Graphics g, int left, int top,
			boolean vertical, boolean horizontal) {
		// Nothing is drawn when neither axis applies.
		if (!vertical && !horizontal) {
			return;
		}

		// Draws a 30×15 frame centred horizontally, 5 px below top. The first arrow is placed 7 px
		// inside the frame and the second 15 px to its right.
		int width = 30;
		int height = 15;

		left += (MainCanvas.SCREEN_WIDTH - width) / 2;
		top += 5;

		MainCanvas.getInstance().drawFrame(g, left, top, width, height);
		MainCanvas.getInstance().clipToScreen(g);
		left += 7;
		top += 7;
		if (vertical) {
			GraphicsUtil.drawArrow(g, left, top, 5, true, true, upHeld);
		}
		left += 15;
		if (horizontal) {
			GraphicsUtil.drawArrow(g, left, top, 5, true, false, downHeld);
		}
	}
}
