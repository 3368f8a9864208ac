package app.account;

import ui.SoftKeys;

import javax.microedition.lcdui.Command;

/**
 * Provides commonly used commands.
 */
public final class Commands extends SoftKeys {
    /** OK command. */
    public static final Command okCommand = createCommand("OK", Icons.okIcon, 1);
    /** Back command. */
    public static final Command backCommand = createCommand("Back", Icons.backIcon, 5);
    /** Cancel command. */
    public static final Command cancelCommand = createCommand("Cancel", Icons.backIcon, 5);
    /** Exit command. */
    public static final Command exitCommand = createCommand("Exit", Icons.exitIcon, 5);
    /** Exit command. */
    public static final Command exitNowCommand = createCommand("Exit", Icons.exitIcon, 1);

    /** Private constructor. */
    private Commands() {
        // no-op
    }
}
