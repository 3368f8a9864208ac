package app.account;

import ui.BaseScreen;
import ui.ChoiceItem;
import ui.MainCanvas;
import ui.LabelItem;
import ui.MessageBox;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.Widget;

import app.core.Callback;
import app.core.GameMidlet;
import app.core.SmsSender;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * User interface for sharing by SMS. The user can either enter a phone
 * number, or browse their phone book by tapping contacts.
 */
public final class SmsShareForm extends SelectionList implements Callback {
    private static final SmsShareForm instance = new SmsShareForm();
    private final ChoiceItem contactList;
    private final TextFieldItem phoneField;
    /**
     * submitSms appends the sender name to this text.
     */
    private final String defaultText = "Hi, check my photo widget: http://my.widgets.example/";
    private final TextFieldItem smsField;

    private final boolean canPickContacts;

    /**
     * Returns the single instance of this class.
     * @return the SmsShareForm instance.
     */
    protected static final SmsShareForm getInstance() {
        return instance;
    }

    /** Constructor. */
    private SmsShareForm() {
        super(Icons.phoneIcon, "Share by SMS");
        contactList = new ChoiceItem(Icons.browseIcon, null, "Select from list", this);
        // Constraint 3 is TextField.PHONENUMBER; at most 32 characters.
        phoneField = new TextFieldItem(Icons.phoneIcon, "Phone number", "", 32, 3, this);
        smsField = new TextFieldItem(Icons.emailIcon, "SMS Text", defaultText, 256, TextField.ANY, this);
        MIDlet midlet = (MIDlet)GameMidlet.getInstance();
        // checkPermission returns 0 only when denied, so both 1 (allowed) and -1 (unknown, the
        // user may be asked) enable contact picking.
        canPickContacts = (midlet.checkPermission("javax.microedition.pim.ContactList.read") != 0);
        buildForm(canPickContacts);
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    /**
     * Populates the form.
     * @param showContacts whether to show option to browse phone book.
     */
    private void buildForm(boolean showContacts) {
        // Clears first so the form can be rebuilt without the phone-book rows when no contacts
        // come back.
        clearItems();
        if (showContacts) {
            append(new LabelItem("Browse my Phone book"));
            append(contactList);
        }
        append(new LabelItem("Phone number"));
        append(phoneField);
        append(new LabelItem("SMS Text"));
        append(smsField);
    }

    /**
     * Displays the form, and begins browsing the user's phone book if
     * allowed.
     */
    protected BaseScreen submitSms() {
        // The SMS text is reset on every share, discarding earlier edits.
        smsField.setText(defaultText + RequestQueue.getInstance().getSenderName());
        boolean pickingContacts = false;
        // Contacts are requested only once, while the list is empty. On success the caller shows
        // the returned wait screen and ContactPicker's callback brings this form back.
        if (canPickContacts && contactList.getList().size() == 0) {
            pickingContacts = ContactPicker.getInstance().requestContacts(this, false);
            if (pickingContacts) {
                WaitScreen.getInstance().show(this, Icons.phoneIcon, "Share by SMS");
                return WaitScreen.getInstance();
            }
        }
        return this;
    }

    /**
     * Responds to the user selecting a command.
     * @param command the command selected.
     */
    protected void onCommand(Command command) {
        if (command == Commands.okCommand) {
            if (phoneField.getText().trim().length() > 0 &&
                    smsField.getText().trim().length() > 0) {
                // Keeps "+" and digits only, so "+1 (555) 010-2030" becomes "+15550102030".
                String phone = digitsOnly(phoneField.getText());
                // The wait screen is shown only if send accepted the message; the outcome arrives
                // in callBack with SmsSender as the source.
                if (SmsSender.getInstance().send(phone, smsField.getText(), this)) {
                    WaitScreen.getInstance().show(this, Icons.phoneIcon, "Share by SMS");
                    MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
                }
            }
        } else {
            MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 0);
        }
    }

    /**
     * Removes all non-digit characters from the string.
     * @param s the string to be modified.
     * @return the digits-only version of the string.
     */
    private String digitsOnly(final String s) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (("+0123456789").indexOf(c) > -1) {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Gets the selected contact's phone number.
     * @return the phone number.
     */
    private String extractPhone() {
        String contact = contactList.getText();
        // Entries are expected as "name | number": "Ann | +123" yields "+123".
        int start = contact.indexOf(" | ");
        int end = contact.length();
        return contact.substring(start + 3, end);
    }

    /**
     * Responds to the user activating a UI component.
     * @param item the component.
     */
    protected void onItemActivated(Widget item) {
        if (item == contactList) {
            MainCanvas.getInstance().pushScreen(contactList.getList(), 1);
        } else if (item == phoneField) {
            MainCanvas.getInstance().show(phoneField.getEditor());
        } else if (item == smsField) {
            MainCanvas.getInstance().show(smsField.getEditor());
        }
    }

    /**
     * Responds to notification events. This form is added to a
     * service queue to listen for the completion of events such as
     * sending an SMS message, or getting the user's contacts.
     * @param source the source of the event.
     * @param data the data associated with the event.
     */
    public void callBack(final Object source, final Object data) {
        if (source == ContactPicker.getInstance()) {
            String[] contacts = (String[])(String[])data;
            // An empty contact list rebuilds the form without the phone-book section.
            if (contacts.length == 0) {
                buildForm(false);
            } else {
                contactList.setItems(contacts);
            }
            MainCanvas.getInstance().pushScreen(this, 1);
        } else if (source == MainCanvas.getInstance().getErrorBox()) {
            MessageBox box = (MessageBox)source;
            // A box titled "Share by SMS", the success dialog's title, leads home; any other box,
            // such as the send error, returns to the form so the user can retry.
            if (box.getTitle() == "Share by SMS") {
                MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 1);
            } else {
                MainCanvas.getInstance().pushScreen(this, 0);
            }
        } else if (source == SmsSender.getInstance()) {
            // data is a Boolean, and false means the send failed.
            if (data.equals(new Boolean(false))) {
                MainCanvas.getInstance().showError("Unable to send SMS!", SmsSender.getInstance().getError(), this);
            } else {
                String sentText = "Your message has been successfully sent to";
                MainCanvas.getInstance().showDialog(Icons.phoneIcon, "Share by SMS", new String[] {sentText, phoneField.getText()}, this, Commands.okCommand);
            }
        }
    }

    /**
     * Responds to the read-only contact list being edited, or
     * the phone number field being updated by the user.
     * @param item the item which was edited.
     */
    protected void onItemChanged(final Widget item) {
        super.onItemChanged(item);
        // Picking a contact fills the number, and typing a number resets the picker label, so the
        // picker does not show a stale contact.
        if (item == contactList) {
            phoneField.setText(extractPhone());
        } else if (item == phoneField) {
            contactList.setText("Select from list");
        }
    }
}
