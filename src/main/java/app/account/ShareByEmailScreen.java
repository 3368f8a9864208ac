package app.account;

import app.core.Callback;
import javax.microedition.lcdui.Command;
import ui.MainCanvas;
import ui.LabelItem;
import ui.MessageBox;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.Widget;

/**
 * Collects an email address and asks RequestQueue to share with it. OK validates the address and
 * either sends operation 15 behind a wait screen or shows the validation error; back returns to
 * ShareScreen. callBack handles the request's reply, then the success or error dialog that
 * follows, and tells them apart by sender and dialog title.
 */
public final class ShareByEmailScreen extends SelectionList implements Callback {
    private static final ShareByEmailScreen instance = new ShareByEmailScreen();
    private final String defaultEmail;
    private final TextFieldItem emailField;

    protected static final ShareByEmailScreen getInstance() {
        return instance;
    }

    private ShareByEmailScreen() {
        super(Icons.emailIcon, "Share by Email");
        this.defaultEmail = "";
        // Address field limited to 256 characters, with this form as its owner.
        this.emailField = new TextFieldItem(Icons.emailIcon, "Email address", "", 256, 1, this);
        buildForm();
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    /**
     * Clears the list before appending so the form holds exactly one label and one field.
     */
    private void buildForm() {
        clearItems();
        append(new LabelItem("Email address"));
        append(this.emailField);
    }

    protected void onCommand(Command c) {
        if (c == Commands.okCommand) {
            // validateEmail returns null for an acceptable address and otherwise an error text,
            // which is shown below the entered address.
            String error = RequestQueue.getInstance().validateEmail(this.emailField.getText());
            if (error == null) {
                WaitScreen.getInstance().show(this, Icons.emailIcon, "Share by Email");
                MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
                RequestQueue.getInstance().enqueue(15, this.emailField.getText(), this, true);
                return;
            }
            MainCanvas.getInstance().showError("Invalid Email address", new String[]{this.emailField.getText(), error}, this);
            return;
        }
        MainCanvas.getInstance().pushScreen(ShareScreen.getInstance(), 0);
    }

    protected void onItemActivated(Widget item) {
        if (item == this.emailField) {
            MainCanvas.getInstance().show(this.emailField.getEditor());
        }
    }

    /**
     * Three sources reach here: the RequestQueue reply, the success dialog, and the error box from
     * onCommand.
     */
    public void callBack(Object sender, Object payload) {
        if (sender == RequestQueue.getInstance()) {
            String response = (String) payload;
            // Success requires a non-null reply starting with "ok: "; anything else, including a
            // null reply, shows HomeMenu's network-error dialog, which returns to this form on
            // back.
            if (response != null && response.startsWith("ok: ")) {
                MainCanvas.getInstance().showDialog(Icons.emailIcon, "Share by Email", new String[]{"Your message has been successfully sent to", this.emailField.getText()}, this, Commands.okCommand);
            } else {
                HomeMenu.getInstance().showNetworkError(this);
            }
        } else if (((MessageBox) sender).getTitle() == "Share by Email") {
            MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 1);
        } else {
            MainCanvas.getInstance().pushScreen(this, 0);
        }
    }
}
