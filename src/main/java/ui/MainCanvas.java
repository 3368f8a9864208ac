/*
 * Provides a singleton full-screen canvas that hosts one BaseScreen at a time and slides between
 * screens horizontally. pushScreen calls switchScreen to set currentScreen, nextScreen, offset and
 * targetOffset, then makes the new screen the tick task. That task's run repaints through refresh.
 * paint draws the background tiles and either one settled screen or both sliding screens, easing
 * offset one step per paint. Key events are dropped mid-slide; otherwise soft keys go to the
 * screen's commands and other keys to the screen. One shared MessageBox serves all dialogs and
 * errors.
 */
package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.account.Commands;
import app.account.Icons;
import app.core.Callback;
import app.core.ImageCache;
import app.core.TickScheduler;
import app.core.Util;

/**
 * Canvas with background graphics, top bars, and alerts
 */
public final class MainCanvas extends Canvas
{
    /**
     * Declared first because static initializers run in textual order and the size constants below
     * read this instance.
     */
    private static final MainCanvas INSTANCE = new MainCanvas();

    public static final int SCREEN_WIDTH = INSTANCE.getScreenWidth();
	public static final int HALF_WIDTH = SCREEN_WIDTH / 2;

	/**
	 * Size classes by width: under 176 is small, 176 to 239 is medium, and 240 or more is large.
	 */
	public static final boolean IS_SMALL  = SCREEN_WIDTH < 176;
	public static final boolean IS_MEDIUM = SCREEN_WIDTH >= 176 && SCREEN_WIDTH < 240;
	public static final boolean IS_LARGE  = SCREEN_WIDTH >= 240;

	public static final int SCREEN_HEIGHT = INSTANCE.getScreenHeight();
	public static final int HALF_HEIGHT = SCREEN_HEIGHT / 2;
    public static final int LAST_ROW = SCREEN_HEIGHT - 1;

	private int offset, targetOffset;
	private BaseScreen currentScreen, nextScreen;

	private final int screenWidth;
	private final int screenHeight;

	private Display display;

	private static final FrameImage bgTiles = new FrameImage(
			ImageCache.load("bg"), 1, 3);

	/**
	 * Tile rows start three frame heights above the bottom edge.
	 */
	private static final int tileStartY=SCREEN_HEIGHT-(3*bgTiles.frameHeight);
	/**
	 * Holds one horizontal scroll position per tile row.
	 */
	private static final int[] tileOffsets=new int[bgTiles.rows];

	/** Position the background tiles move towards */
	private int tileTargetOffset;

	private static final MessageBox errorBox = new MessageBox(
		Icons.errorIcon, "Error!", new String[]{}, null, Commands.backCommand);

	public static MainCanvas getInstance() {
		return INSTANCE;
	}

	private MainCanvas() {
		setFullScreenMode(true);
		// Dimensions are copied from SplashCanvas, whose static fields must already hold them when
		// this class initializes.
		screenWidth = SplashCanvas.screenWidth;
		screenHeight = SplashCanvas.screenHeight;
	}

	private int getScreenWidth() {
		return screenWidth;
	}

	private int getScreenHeight() {
		return screenHeight;
	}

	public void init(MIDlet parent) {
		display = Display.getDisplay(parent);
	}

	public void drawFrame(Graphics g, int x, int y, int width, int height) {
		int right = x + width;
		int bottom = y + height;
		
		// The clip is one pixel wider and taller so the grey right and bottom edge lines fall
		// inside it.
		g.setClip(x, y, width + 1, height + 1);

		// middle
		g.setColor(0xdff7fb);
		g.fillRect(x, y, width, height);

		// outside
		g.setColor(0x000000);
		g.drawRect(x, y, width - 1, height - 1);

		// bottom + right
		g.setColor(0xaaaaaa);
		g.drawLine(x, bottom, right, bottom);
		g.drawLine(right, y, right, bottom);

		getInstance().clipToScreen(g);
	}

	public void show(Displayable d) {

		// Clears the tick task so no screen runs while another displayable is shown.
		TickScheduler.getInstance().setTask(null);

		if(d instanceof Canvas) {
			((Canvas)d).setFullScreenMode(true);
		}

		display.setCurrent(d);

		if(d instanceof Canvas) {
			((Canvas)d).setFullScreenMode(true);
		}
	}

	public void pushScreen(BaseScreen screen, int direction) {
		switchScreen(screen, direction);
		TickScheduler.getInstance().setTask(screen);

		// The display is switched only if this canvas is not already current.
		if(this != display.getCurrent()) {
			setFullScreenMode(true);

			display.setCurrent(this);
			setFullScreenMode(true);
		}
	}

	protected void refresh() {
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {

		clipToScreen(g);

		// Draw/erase background
		g.setColor(0xffffff);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		// Draw scrolling background tiles
		drawBackground(g);

		// Draw menu content + title text

		if(offset != targetOffset) {

			// During a slide, currentScreen is drawn at offset and nextScreen one screen width to
			// its right.
			if (currentScreen != null) {
				currentScreen.drawTitleBar(g, offset);
				clipToScreen(g);
			}

			if (nextScreen != null) {
				nextScreen.drawTitleBar(g, offset + SCREEN_WIDTH);
			}else{
				// Erase next screen
				g.setColor(0xffffff);
				g.fillRect(offset + SCREEN_WIDTH, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			}

			// Easing happens after drawing, so each paint advances the slide by one step and the
			// animation needs repeated repaints.
			offset = Util.easeTowards(offset, targetOffset);
		} else if (offset == 0) {
			currentScreen.drawTitleBar(g, 0);
		} else {
			nextScreen.drawTitleBar(g, 0);
		}
	}

	private void drawBackground(Graphics g) {
		// Draw tiles

		int i, left;
		int spriteWidth=bgTiles.frameWidth;
		int spriteHeight=bgTiles.frameHeight;

		for(i=0; i<bgTiles.rows; i++)
		{
			// Steps back to the first tile-aligned x at or below 0. For example, offset 50 with
			// width 32 gives 18 and then -14, and tiles are drawn from -14 in steps of 32.
			for(left=tileOffsets[i]-spriteWidth;left>0;left-=spriteWidth);

			for(;left<SCREEN_WIDTH;left+=spriteWidth)
			{
				bgTiles.drawFrame(g, left, spriteHeight*i+tileStartY, 0, i);
			}

			// Each row closes a share of its remaining distance, 1/5 for row 0 and 1/11 for row 2,
			// so lower rows move more slowly.
			tileOffsets[i] = Util.moveTowards(tileOffsets[i],
					tileTargetOffset, Math.abs(tileTargetOffset - tileOffsets[i]) / (5 + (i * 3)));
		}

		clipToScreen(g);
	}

	public void keyPressed(int keyCode)
	{
		// No key or command is handled until offset reaches targetOffset.
		if(offset != targetOffset) {
			// Make sure any commands happen while no transition is active.
			return;
		}

		BaseScreen screen=getCurrentScreen();

		Command c;

		c = null;

		// A soft key on a side with no command is passed to onKeyPressed like any other key.
		if (keyCode == SoftKeys.LEFT_KEY) {
			c = screen.getLeftCommand();
		} else if (keyCode == SoftKeys.RIGHT_KEY) {
			c = screen.getRightCommand();
		}

		if (c != null) {
			if(offset == targetOffset) {
				screen.onCommand(c);
			}
		} else {
			screen.onKeyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode)
	{
		if(offset == targetOffset) {
			getCurrentScreen().onKeyReleased(keyCode);
		}
	}

	public int getGameAction(int keyCode)
	{
		int code;
		try{
			code=super.getGameAction(keyCode);
		}catch(Exception e){
			// Integer.MIN_VALUE matches no Canvas game action, so key codes that make the lookup
			// throw set no direction.
			code=Integer.MIN_VALUE;
		}
		return code;
	}

	private void switchScreen(BaseScreen screen, int direction)
	{
		if(screen == null) { return; }

		// Pushing the screen already shown does nothing, including no onHide or onShow.
		if(screen == getCurrentScreen()) { return; }

		BaseScreen oldScreen=getCurrentScreen();
		if (oldScreen != null) { oldScreen.onHide(); }
		screen.onShow();

		switch (direction) {
			case 0:
				// Direction 0 moves from -SCREEN_WIDTH to 0: the new screen enters from the left
				// and pushes the old one out to the right.
				nextScreen = oldScreen;
				currentScreen = screen;
				if (oldScreen == null) {
					setOffset(0, 0);
				}else{
					setOffset(-SCREEN_WIDTH, 0);
				}
				break;
			case 1:
				// Direction 1 moves from 0 to -SCREEN_WIDTH: the old screen leaves to the left and
				// the new one enters from the right.
				currentScreen = oldScreen;
				nextScreen = screen;
				if (oldScreen == null) {
					setOffset(-SCREEN_WIDTH, -SCREEN_WIDTH);
				}else{
					setOffset(0, -SCREEN_WIDTH);
				}
				break;
			default:
				// Any other direction switches at once with no slide, leaving currentScreen
				// unchanged.
				nextScreen = screen;
				setOffset(-SCREEN_WIDTH, -SCREEN_WIDTH);
				break;
		}
	}

	public boolean isTransitioning() {
		return (offset != targetOffset);
	}

	private void setOffset(int o, int t)
	{
		targetOffset=t;
		offset=o;

		// Background tiles shift by half the slide distance. For example, with width 176 a
		// direction-1 slide gives (0 - (-176)) / 2 = 88, so tileTargetOffset drops by 88.
		tileTargetOffset=tileTargetOffset-((offset-targetOffset)/2);
	}

	protected void showNotify()
	{
		super.showNotify();
		BaseScreen currentScreen=getCurrentScreen();
		if(currentScreen!=null)
		{
			currentScreen.onShow();
		}
	}

	public BaseScreen getCurrentScreen()
	{
		// During a slide this returns nextScreen unless offset happens to be 0.
		if(offset==0) return currentScreen;
		return nextScreen;
	}

	protected void hideNotify()
	{
		super.hideNotify();
		BaseScreen currentScreen=getCurrentScreen();
		if(currentScreen!=null)
		{
			currentScreen.onHide();
		}
	}

	public void clipToScreen(Graphics g)
	{
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	public void showError(String title, String[] message, Callback listener) {
		String[] m;
		if (title != null) {
			// The title line comes first, then a blank line, then the message lines.
			m = new String[message.length+2];
			m[0] = title;
			m[1] = " ";
			System.arraycopy(message, 0, m, 2, message.length);
		}else{
			m = message;
		}
		showDialog(Icons.errorIcon, "Error!", m, listener, Commands.backCommand);
	}

	public void showError(String title, String message, Callback listener) {
		showError(title, new String[] { message }, listener);
	}

	public void showDialog(Image icon, String title, String[] message,
						   Callback listener, Command left) {
		showDialog(icon, title, message, listener, left, null);
	}

	public void showDialog(Image icon, String title, String[] message,
						   Callback listener, Command left, Command right) {
		// The shared box is cleared and refilled on every call; addCommand ignores a null right
		// command.
		errorBox.setLeftCommand(null);
		errorBox.setRightCommand(null);
		errorBox.addCommand(left);
		errorBox.addCommand(right);
		errorBox.setIconAndTitle(icon, title);
		errorBox.setLines(message);
		errorBox.setListener(listener);
		// Direction 1 slides the dialog in from the right.
		pushScreen(errorBox, 1);
	}

	public final MessageBox getErrorBox() {
		return errorBox;
	}
}
