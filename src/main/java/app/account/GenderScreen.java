/*
 * A two-row menu that stores "M" for the first row and "F" for the other, saves the store at once
 * and then asks the avatar editor for that gender's avatar. It has a protected constructor and no
 * shared instance, so each caller builds its own. Back returns to the settings screen.
 */
package app.account;

import storage.KeyValueStore;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.SpriteList;

import javax.microedition.lcdui.Command;

/**
 * Asks for the gender before the avatar editor opens.
 */
public final class GenderScreen extends SpriteList {

    protected GenderScreen() {
        super(Icons.avatarEditorIcon, "Gender");
        append(new IconTextItem(Icons.avatarUnknownIcon, "Male"));
        append(new IconTextItem(Icons.avatarUnknownIcon, "Female"));
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    protected void onCommand(Command c) {
        if (c == Commands.okCommand) {
            onConfirm();
        } else {
            MainCanvas.getInstance().pushScreen(SettingsScreen.getInstance(), 0);
        }
    }

    protected void onConfirm() {
        String gender = getSelectedIndex() == 0 ? "M" : "F";
        // save runs right after put, so the choice is written to storage before the avatar request
        // starts.
        KeyValueStore.getInstance().put("gender_Wauwwee_27", gender);
        KeyValueStore.getInstance().save();
        AvatarEditor.getInstance().requestAvatar(gender);
    }
}
