/*
 * A text entry screen offering cancel and OK that hands itself and each command it receives to a
 * caller-supplied callback, leaving the caller to act on the input.
 */
package ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import app.account.Commands;
import app.core.Callback;

public final class TextInputBox extends TextBox implements CommandListener {

	private final Callback callback;

	public TextInputBox(String title, String text, int maxSize, int constraints, Callback callback) {
		super(title, text, maxSize, constraints);
		this.callback = callback;
		addCommand(Commands.cancelCommand);
		addCommand(Commands.okCommand);
		// Listening to itself routes both added commands, and any others, through commandAction.
		setCommandListener(this);
	}

	/**
	 * Passes every command on to the callback.
	 */
	public void commandAction(Command c, Displayable d) {
		callback.callBack(this, c);
	}
}
