/*
 * A single shared two-row menu for sharing. The e-mail row opens the e-mail form, and the other
 * row pushes whatever screen SmsShareForm.submitSms returns. Back returns to the home menu.
 */
package app.account;

import ui.MainCanvas;
import ui.IconTextItem;
import ui.SpriteList;

import javax.microedition.lcdui.Command;

/**
 * The Share menu: by e-mail or by SMS.
 */
public final class ShareScreen extends SpriteList {
    private static final ShareScreen instance = new ShareScreen();
    private final IconTextItem emailItem = new IconTextItem(Icons.emailIcon, "Share by Email");
    private final IconTextItem smsItem = new IconTextItem(Icons.phoneIcon, "Share by SMS");

    protected static final ShareScreen getInstance() {
        return instance;
    }

    private ShareScreen() {
        super(Icons.emailIcon, "Share");
        append(emailItem);
        append(smsItem);
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    protected void onCommand(Command c) {
        if (c == Commands.okCommand) {
            onConfirm();
        } else {
            MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 0);
        }
    }

    protected void onConfirm() {
        if (getSelectedItem() == emailItem) {
            MainCanvas.getInstance().pushScreen(ShareByEmailScreen.getInstance(), 1);
        } else {
            // Every row except the e-mail one takes this branch, so a row added later would also
            // go to SMS.
            MainCanvas.getInstance().pushScreen(SmsShareForm.getInstance().submitSms(), 1);
        }
    }
}
