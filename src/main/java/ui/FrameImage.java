/*
 * Draws one cell of an image sheet split into a grid of equal frames. Each draw first clips the
 * graphics to the part of the frame lying on screen, returning early when the frame is wholly off
 * screen, then places the whole sheet so the chosen cell falls inside that clip. The clip values
 * are static scratch fields shared by every instance and rewritten on each draw.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameImage {
	private final Image image;
	public final int columns;
	public final int rows;
	public final int frameWidth;
	public final int frameHeight;
	
	private static int clipX;
	private static int clipRight;
	private static int clipY;
	private static int clipBottom;
	private static int clipWidth;
	private static int clipHeight;
	
	public FrameImage(Image image, int columns) {
		this(image, columns, 1);
	}

	public FrameImage(Image image, int columns, int rows) {
		this.image = image;
		this.columns = columns;
		this.rows = rows;
		// Integer division: a 100 px sheet with 3 columns gives 33 px frames.
		frameWidth = image.getWidth() / columns;
		frameHeight = image.getHeight() / rows;
	}

	/**
	 * Returns true when the frame lies entirely off screen; otherwise clips to the on-screen part,
	 * e.g. x = -5 with 20 px frames gives clipX 0, clipRight 15 and width 15.
	 */
	private boolean clipToRegion(Graphics g, int x, int y) {
		// If the image is outside the viewport, we don't need to draw it
		clipRight = (x + frameWidth);
		if (clipRight < 0 || x > MainCanvas.SCREEN_WIDTH)
			return true;
					
		clipBottom = (y + frameHeight);
		if (clipBottom < 0 || y > MainCanvas.SCREEN_HEIGHT)
			return true;

		// Determine what part of the image is inside the viewport
		clipX = x;
		if (clipX < 0)
			clipX = 0;
		if (clipRight > MainCanvas.SCREEN_WIDTH)
			clipRight = MainCanvas.SCREEN_WIDTH;
		clipWidth = (clipRight - clipX);

		clipY = y;
		if (clipY < 0)
			clipY = 0;
		if (clipBottom > MainCanvas.SCREEN_HEIGHT)
			clipBottom = MainCanvas.SCREEN_HEIGHT;
		clipHeight = (clipBottom - clipY);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return false;
	}
	
	public void drawFrame(Graphics g, int x, int y, int fx, int fy) {
		if (clipToRegion(g, x, y))
			return;

		// Now, draw the frame
		g.drawImage(image, x - fx * frameWidth, y - fy * frameHeight, Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawFrameClip(Graphics g, int x, int y, int fx) {
		if (clipToRegion(g, x, y))
			return;
		// This replaces the screen-limited clip with the full frame rectangle, and the row is
		// always the first one.
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - fx * frameWidth, y, Graphics.TOP | Graphics.LEFT);
	}
}
