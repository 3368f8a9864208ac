/*
 * A single shared reader that goes through the phone book on a background thread using the PIM API
 * and passes the results to a callback as a String array. The thread field also serves as the busy
 * flag: requestContacts refuses to start while it is set. run clears the field in finally, before
 * the callback is made, so the callback may start another read. A failed read still delivers
 * whatever was collected, which may be an empty array.
 */
package app.account;

import app.core.Callback;
import app.core.Log;
import app.core.TickScheduler;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Reads the phone book on its own thread: "name | phone" entries, with " | email"
 * appended when asked.
 */
public final class ContactPicker implements Runnable {
    private static final ContactPicker instance = new ContactPicker();
    private Thread thread;
    private Callback listener;
    private boolean withEmail;

    protected static final ContactPicker getInstance() {
        return instance;
    }

    private ContactPicker() {
    }

    /** Answers false when busy; the contacts go to listener.callBack. */
    protected boolean requestContacts(Callback listener, boolean withEmail) {
        if (thread != null) {
            return false;
        }
        this.listener = listener;
        this.withEmail = withEmail;
        thread = new Thread(this);
        thread.start();
        return true;
    }

    public void run() {
        // the caller shows its wait screen first, as for SmsSender
        TickScheduler.sleepMillis(1000);
        Vector found = new Vector();
        ContactList list = null;
        try {
            list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            for (Enumeration e = list.items(); e.hasMoreElements();) {
                Contact c = (Contact) e.nextElement();
                // A missing field becomes an empty string, so a contact with no phone number gives
                // "Name | ".
                String entry = value(c, Contact.FORMATTED_NAME) + " | " + value(c, Contact.TEL);
                if (withEmail) {
                    entry += " | " + value(c, Contact.EMAIL);
                }
                found.addElement(entry);
            }
        } catch (Throwable t) {
            Log.warningWithTrace(this, "Unable to read contacts", t);
        } finally {
            try {
                if (list != null) {
                    list.close();
                }
            } catch (Throwable t) {
                Log.warningWithTrace(this, "Unable to close contacts", t);
            }
            thread = null;
        }
        String[] contacts = new String[found.size()];
        found.copyInto(contacts);
        listener.callBack(this, contacts);
    }

    private String value(Contact c, int field) {
        // Only the first value of a field that holds several, such as TEL, is used.
        return c.countValues(field) > 0 ? c.getString(field, 0) : "";
    }
}
