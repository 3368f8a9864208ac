/*
 * Holds an image that starts as a small wait picture and is swapped for the cached image of a URL,
 * or fetched through the request queue, whose reply arrives in callBack. While the wait picture
 * shows, each paint draws one spinner dot and checks the cache again. A failed or undecodable
 * download falls back to the chatroom icon.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.account.Icons;
import app.account.RequestQueue;
import app.core.Callback;
import app.core.ImageCache;
import app.core.Util;

public final class LazyImage implements Callback {
	public static final Image waitImage = ImageCache.load("wait_small");
	public static final int[][] spinnerPoints = {
		{ 7, 2 }, { 11, 3 }, { 12, 7 }, { 11, 11 }, { 7, 12 }, { 3, 11 }, { 2, 7 }, { 3, 3 },
	};	
	private Image image = waitImage;
	private String url = "";
	/**
	 * Starts at a random index from 0 to 7.
	 */
	private int spinnerFrame = Util.randomInt(spinnerPoints.length);

	public LazyImage() {
	}
	
	public LazyImage(Image image) {
		if (image == null)
			image = waitImage;
		this.image = image;
	}
	
	public void load(String url) {
		this.url = url;
		if(ImageCache.isCached(url)) {
			image = ImageCache.getCached(url);
		} else {
			RequestQueue.getInstance().enqueue(20, url, this, false);
		}
	}
	
	public void paint(Graphics g, int x, int y) {
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			if (image == waitImage) {
				spinnerFrame = drawSpinnerFrame(g, x, y, spinnerFrame);
				if (ImageCache.isCached(url))
					image = ImageCache.getCached(url);
			}
		}
	}

	/**
	 * Draws one point of the eight-point ring and returns the next frame, wrapping from 7 back to
	 * 0.
	 */
	public static int drawSpinnerFrame(Graphics g, int x, int y, int spinnerFrame) {
		g.setColor(0);
		int px = x + spinnerPoints[spinnerFrame][0];
		int py = y + spinnerPoints[spinnerFrame][1];
		g.drawLine(px, py, px, py);
		
		++spinnerFrame;
		if (spinnerFrame >= spinnerPoints.length)
			spinnerFrame = 0;
		
		return spinnerFrame;
	}

	public void callBack(Object sender, Object o) {
		// Bytes come from the queue, not from o, and null counts as a failed request.
		byte[] bytes = RequestQueue.getInstance().takeResponseBytes();
		if(bytes == null) {
			image = Icons.chatroomIcon;
		} else {
			try {
				image = Image.createImage(bytes, 0, bytes.length);
				ImageCache.cacheImage(url, image);
			} catch(Throwable t) {
				image = Icons.chatroomIcon;
			}
		}
	}
	
	public int getWidth() {
		return image.getWidth();
	}
	
	public int getHeight() {
		return image.getHeight();
	}
	
	public Image getImage() {
		return image;
	}
}
