package app.account;

import ui.GameCanvas2;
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
        append2(emailItem);
        append2(smsItem);
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    protected void onCommand(Command c) {
        if (c == Commands.okCommand) {
            onConfirm();
        } else {
            GameCanvas2.getInstance().pushScreen(HomeMenu.getInstance(), 0);
        }
    }

    protected void onConfirm() {
        if (getSelectedItem() == emailItem) {
            GameCanvas2.getInstance().pushScreen(ShareByEmailScreen.getInstance(), 1);
        } else {
            GameCanvas2.getInstance().pushScreen(SmsShareForm.getInstance().submitSms(), 1);
        }
    }
}
