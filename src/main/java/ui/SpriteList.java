/*
 * A scrolling list whose addItem rows all share one sprite and differ by frame; the fire key calls
 * the onConfirm hook.
 */
package ui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteList extends ScrollList {
	private final Sprite sprite;

	public SpriteList(Image icon, String title) {
		this(icon, title, null);
	}
	
	public SpriteList(Image icon, String title, Sprite sprite) {
		super(icon, title);
		this.sprite = sprite;
	}
		
	protected void addItem(String text, int frame) {		
		super.append(new IconTextItem(sprite, text, frame));
	}	
	
	protected void handleKeys() {
		super.handleKeys();
		if (fireHeld)
			onConfirm();
	}
	
	protected void onConfirm() {
	}
}
