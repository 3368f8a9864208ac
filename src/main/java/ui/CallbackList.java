/*
 * A SpriteList screen that shows back and OK commands and sends every command to a single
 * Callback, with the list itself as the sender.
 */
package ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.account.Commands;
import app.core.Callback;

public final class CallbackList extends SpriteList {
	private final Callback callback;

	public CallbackList(Image icon, String title, Callback callback) {
		this(icon, title, null, callback);
	}
	
	public CallbackList(Image icon, String title, Sprite sprite, Callback callback) {
		super(icon, title, sprite);
		this.callback = callback;
		addCommand(Commands.backCommand);
		addCommand(Commands.okCommand);
	}
	
	/**
	 * Confirming a selection goes through the same path as pressing OK, so the callback handles
	 * both the same way.
	 */
	protected void onConfirm() {
		onCommand(Commands.okCommand);
	}

	protected void onCommand(Command c) {
		callback.callBack(this, c);
	}
}
