/*
 * Collects distinct error messages while enabled, skipping any that contain an ignored phrase, and
 * queues a request for each new one. Later, buildReport returns a header plus only the messages
 * added since its previous call.
 */
package app.account;

import app.core.Callback;

import java.util.Vector;

/**
 * Sends runtime errors to the server.
 */
public class ErrorReporter implements Callback {
    /**
     * Created eagerly; enabled starts false, so report does nothing until setEnabled(true) is
     * called.
     */
    private static final ErrorReporter instance = new ErrorReporter();

    public static final ErrorReporter getInstance() {
        return instance;
    }

    private ErrorReporter() {
    }

    private boolean enabled;

    protected void setEnabled(boolean value) {
        enabled = value;
    }

    private static final String[] ignoredErrors = {
        "Unable to open connection",
        "wrong preview content",
        "Unable to call URL",
        "Unable to write output",
        "Unable to create image",
        "Unable to list directory",
        "Unable to open file",
        "Permission denied"
    };

    /** Whether the error is none of the ignored ones. */
    private boolean isReportable(String text) {
        for (int i = 0; i < ignoredErrors.length; i++) {
            String template = ignoredErrors[i];

            // Matches substrings, so "Unable to open file: a.txt" is ignored too; text must be
            // non-null.
            if (text.indexOf(template) >= 0) {
                return false;
            }
        }

        return true;
    }

    /** All errors in this list will be sent to server. */
    private final Vector reported = new Vector();

    /** Number of errors sent to server. */
    private int sentCount;

    public void report(String errorMessage) {
        if (!enabled) { // feature disabled
            return;
        }

        // Vector.contains compares with equals, so an identical message is recorded only once for
        // the instance's lifetime.
        if (reported.contains(errorMessage)) { // already known
            return;
        }

        if (!isReportable(errorMessage)) { // typical, ignored error
            return;
        }

        reported.addElement(errorMessage);

        RequestQueue.getInstance().enqueue(22, null, this, false);
    }

    protected String buildReport() {
        final int length = reported.size();

        // sentCount counts messages already put in a report; with 3 reported and sentCount 3 there
        // is nothing new, so null.
        if (length <= sentCount) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();

        buffer.append("nick: " + RequestQueue.getInstance().getSenderName() + "\n");
        buffer.append("email: " + RequestQueue.getInstance().getUserEmail() + "\n");
        buffer.append("phone: " + System.getProperty("microedition.platform") + "\n");

        // Example: 5 reported and sentCount 2 appends entries 2 to 4, then sentCount becomes 5.
        for (int i = sentCount; i < length; i++) {
            String error = (String)reported.elementAt(i);
            buffer.append(error + "\n");
        }

        sentCount = length;

        return buffer.toString();
    }

    /**
     * The queued request's results are not used.
     */
    public void callBack(Object caller, Object results) {
        // do nothing
    }
}
