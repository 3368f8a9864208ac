/*
 * Finds the key codes of the two soft keys by scanning the canvas's key names, falling back to -6
 * and -7 when none match. It also keeps a static table from each Command created with an icon to
 * that icon. BaseScreen reads this table when drawing soft keys and falls back to text labels when
 * it finds no entry.
 */
package ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class SoftKeys {

    private static final SoftKeys INSTANCE = new SoftKeys();

    public static final int LEFT_KEY = findSoftKey("left", "1", -6);
    public static final int RIGHT_KEY = findSoftKey("right", "2", -7);

    private static final Hashtable iconsByCommand = new Hashtable();

    protected SoftKeys() {
    }

    private static final int findSoftKey(String keyName1, String keyName2, int def) {
        String k;

        // Scans codes from 128 down to -128 and returns the first name that contains "soft" or
        // "selection" together with the side's word or digit.
        for (int i = 128; i >= -128; i--) {
            k = null;
            try {
                k = ((Canvas) MainCanvas.getInstance()).getKeyName(i).toLowerCase();
            } catch (Exception e) {
                // key code without a usable name
            }
            if (k == null) {
                continue;
            }
            if (k.indexOf("soft") >= 0 || k.indexOf("selection") >= 0) {
                if (k.indexOf(keyName1) >= 0 || k.indexOf(keyName2) >= 0) {
                    return i;
                }
            }
        }
        return def;
    }

    protected static Image getIcon(Command c) {
        return (Image)iconsByCommand.get(c);
    }

    protected static Command createCommand(String label, Image icon, int type) {
        int i;

        i = 0;
        // HELP commands get priority 1 and all others priority 0.
        if (type == Command.HELP) {
            i = 1;
        }

        Command ret = new Command(label, type, i);

        if (icon != null) {
            // Only commands with an icon are stored, so getIcon returns null for the rest.
            iconsByCommand.put(ret, icon);
        }
        return ret;
    }
}
