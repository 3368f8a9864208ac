/*
 * Runs numbered network requests on a single background worker thread and hands each result to the
 * entry's Callback, if it has one. enqueue() stores an Object[] entry and starts a worker if none
 * is running. run() takes entries from the front, waits out any MainCanvas screen transition,
 * calls operate() and passes the response text to the callback, with this queue as sender.
 * operate() maps each operation number to an HTTP request built with UrlBuilder and sent through
 * HttpClient; text results are returned, while binary results are left in responseBytes for the
 * callback to take. Account values such as login, viewerId, widgetId, phone and senderName are set
 * from outside and read by the operations that need them, and the class also holds the email,
 * nickname and password checks.
 */
package app.account;

import app.core.Callback;
import app.core.GameMidlet;
import app.core.Log;
import app.core.TickScheduler;
import app.core.Util;
import app.net.Codec;
import app.net.HttpClient;
import app.net.HttpConnectionWrapper;
import app.net.UrlBuilder;
import app.store.TagCounts;
import app.store.TagService;
import storage.KeyValueStore;
import ui.MainCanvas;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Singleton with one queue and at most one worker thread at a time; it is also a Callback whose
 * callBack() returns to the home menu.
 */
public final class RequestQueue implements Runnable, Callback {

    /**
     * Created eagerly, so getInstance() needs no locking.
     */
    private static final RequestQueue instance = new RequestQueue();
    /**
     * Set by cancelAll() and cleared at the start of each run(); the worker checks it before and
     * after each operation and after each callback, and stops as soon as it sees it.
     */
    private boolean cancelled;
    /**
     * Null whenever no worker is running; enqueue() and the finally block in run() change it only
     * while holding this object's lock.
     */
    private Thread worker;
    /**
     * Tick time of the last login or SetOnline request (operations 16 and 40); run() queues a
     * keep-alive once it is more than 60000 ms old.
     */
    private long lastOnlineTime;
    /** Holds Object[] entries - see enqueue() */
    private final Vector queue = new Vector();
    /**
     * Binary body of the last download-type operation (4, 6, 20, 21, 33, 34, 57, 58); discarded by
     * takeResponseBytes() at the start of the next loop pass, so the callback must take it during
     * its callBack().
     */
    private byte[] responseBytes;
    /**
     * Number of the operation being run, or -1 while the next entry is being read; callbacks read
     * it through getOperation(), and the error logs include it.
     */
    private int operation;
    /**
     * Arguments of the current entry; their type depends on the operation (String, String[],
     * Object[], Integer or TagCounts).
     */
    private Object args;
    /**
     * Callback of the current entry; when null, the response is dropped.
     */
    private Callback callback;
    /**
     * Tick time of the last enqueue(); the next enqueue compares the clock with it to decide
     * whether to drop stale entries.
     */
    private long lastRequestTime;
    /**
     * Account serial, sent as login, Login, strSerial or phone by most account operations;
     * hasLogin() tests it for null.
     */
    private String login;
    /**
     * Sent as SenderID by most friend operations; operations 4 and 5 substitute "1" and "0" when
     * it is null.
     */
    private String viewerId;
    /**
     * Sent as widgetid by operations 15 and 59.
     */
    private String widgetId;
    private String userEmail;
    private String senderName;
    private String phone;
    /**
     * Returns the single shared instance.
     */
    public static final RequestQueue getInstance() {
        return instance;
    }

    private RequestQueue() {}

    protected void setWidgetId(String value) {
        widgetId = value;
    }

    protected String getWidgetId() {
        return widgetId;
    }

    protected final String getViewerId() {
        return viewerId;
    }

    protected final void setViewerId(String id) {
        viewerId = id;
    }

    /**
     * Setting a non-null login enables the keep-alive in run(), which requires hasLogin().
     */
    protected void setLogin(String l) {
        login = l;
    }

    protected String getLogin() {
        return login;
    }

    protected boolean hasLogin() {
        return login != null;
    }

    /**
     * Sent as the phone parameter by operations 9, 10 and 15; the uploads (7 and 8) send login
     * under that name instead.
     */
    protected void setPhone(String p) {
        phone = p;
    }

    /**
     * True when KeyValueStore holds any value under this fixed key; the value itself is not read.
     */
    protected boolean hasStoredEmail() {
        return KeyValueStore.getInstance().get("email_Wauwwee_27") != null;
    }

    /**
     * Used as the sender by operation 15 and in the report subject of operation 22.
     */
    protected void setSenderName(String value) {
        senderName = value;
    }

    protected String getSenderName() {
        return senderName;
    }

    /**
     * Operation 16 also overwrites this with the email used to log in.
     */
    public void setUserEmail(String email) {
        userEmail = email;
    }

    protected String getUserEmail() {
        return userEmail;
    }

    /**
     * Adds one request and makes sure a worker will run it. With high set, the entry goes to the
     * front (queue [A, B] plus high C gives [C, A, B]); otherwise it goes to the back. The method
     * is synchronized so that the worker check and thread start cannot interleave with the finally
     * block of run().
     */
    public synchronized void enqueue(int operation, Object args, Callback callback, boolean high) {
        if (worker != null) {
            // Compared only while a worker exists.
            long delta = TickScheduler.lastTickTime - lastRequestTime;
            // cancelAll() also sets cancelled, so the running worker returns after its current
            // step; its finally block then starts a new thread for the entry added below.
            if (delta > 60000) {
                // Drop all pending requests when the previous one was queued over a minute ago.
                cancelAll(1);
            }
        }
        // Recorded on every call, so the next call measures from this one.
        lastRequestTime = TickScheduler.lastTickTime;
        // Entry layout read by run(): [0] the operation number as an Integer, [1] the arguments,
        // [2] the callback, which cancelAll() may null.
        Object[] entry = {new Integer(operation), args, callback};
        if (high) {
            queue.insertElementAt(entry, 0);
        } else {
            queue.addElement(entry);
        }

        // A running worker picks up the new entry on its next loop pass, so a thread is started
        // only when none exists.
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Returns false and does nothing when no worker exists. Otherwise it flags the running worker
     * to stop, sets the wait screen's progress to full and empties the queue.
     */
    public boolean cancelAll(int ignoredReason) {
        if (worker == null) {
            return false;
        }
        // The worker reads this flag after the transition wait, after operate() and after the
        // callback. An operation already being sent still finishes, but its result is not
        // delivered.
        cancelled = true;

        WaitScreen.getInstance().setProgress(100, 100);

        // Only entries still waiting are here; run() has already removed the one in progress, so
        // the cancelled checks are what keep its callback from being called.
        while (queue.size() > 0) {
            Object[] entry = (Object[]) queue.firstElement();
            // Prevent the callBack() to be called after cancel():
            entry[2] = null;  // Callback
            queue.removeElement(entry);
        }
        queue.removeAllElements();

        return true;
    }

    /** Cancels what is queued, when the MIDlet ends. */
    public void shutdown() {
        cancelAll(0);
    }

    /**
     * Worker loop: runs the queued operations one by one until the queue is
     * empty or the queue gets cancelled.
     */
    public void run() {
        // Cleared here because cancelAll() leaves it set; otherwise a worker started after a
        // cancel would stop before its first entry.
        cancelled = false;
        // Progress marker written before each step and included in the error log, so a caught
        // Throwable shows how far the loop got. For example, 21 means the entry was read but not
        // yet removed.
        int debug = 0;
        try {
            while (!cancelled && !queue.isEmpty()) {
                // Throw away the previous response, to make room for the new one:
                takeResponseBytes();
                debug = 1;
                // -1 marks that no entry has been read yet in this pass, so an error log shows -1
                // rather than the previous operation.
                operation = -1;
                debug = 2;
                // The front holds high-priority entries. removeElement() then removes the first
                // element equal to this same array.
                Object[] entry = (Object[]) queue.firstElement();
                debug = 21;
                queue.removeElement(entry);
                debug = 3;
                // Auto-unboxes the Integer stored by enqueue().
                operation = (Integer) entry[0];
                debug = 4;
                args = entry[1];
                debug = 5;
                callback = (Callback) entry[2];
                debug = 6;
                // Polls every 100 ms while MainCanvas reports a screen transition, so no operation
                // starts during one.
                while (MainCanvas.getInstance().isTransitioning()) {
                    TickScheduler.sleepMillis(100L);
                }
                // A cancel during the wait ends the worker before any request is sent; the finally
                // block still runs.
                if (cancelled) {
                    return;
                }
                debug = 7;
                // operate() catches its own errors and returns the response gathered so far, which
                // starts as "".
                String response = operate();
                debug = 8;
                // If a cancel arrived during the request, the response is dropped and the callback
                // is not called.
                if (cancelled) {
                    return;
                }
                debug = 9;
                // The callback gets this queue as sender, so it can call getOperation(), getArgs()
                // and takeResponseBytes() for the entry just run.
                if (callback != null) {
                    try {
                        callback.callBack(this, response);
                    } catch (Throwable ex) {
                        String where = "WauwConnection.run() error in " + Log.describeObject(callback) + ".callBack(" + operation + ")";
                        Log.errorWithTrace(this, where, ex);
                        HomeMenu.getInstance().showNetworkError(HomeMenu.getInstance());
                    }
                }
                debug = 10;
                // Requests a collection after every operation, because responses and images can be
                // large.
                System.gc();

                if (cancelled) {
                    return;
                }
                // Keep-alive: once the queue has drained, a login is set and the last login or
                // SetOnline is over 60000 ms old, queues 40 (SetOnline, no callback) and 50
                // (pending friend requests, answered to HomeMenu). If the last enqueue() was also
                // over a minute ago, the first call cancels, this loop exits, and the finally
                // block starts a new worker for both entries.
                if (queue.isEmpty() && hasLogin() && TickScheduler.lastTickTime - lastOnlineTime > 60000L) {
                    enqueue(40, null, null, false);
                    enqueue(50, null, HomeMenu.getInstance(), false);
                }
            }
        } catch (Throwable ex) {
            if (!cancelled) {
                String where = "WauwConnection.run(" + operation + "): " + debug;
                Log.errorWithTrace(this, where, ex);
                HomeMenu.getInstance().showNetworkError(HomeMenu.getInstance());
            }
        } finally {
            // Under the same lock as enqueue(), so an enqueue() either runs before this block,
            // sees a worker and leaves the start to this block, or runs after it, sees null and
            // starts a worker itself.
            synchronized (this) {
                // a request queued while this worker was ending, or after a cancel, gets a new worker
                worker = null;
                if (!queue.isEmpty()) {
                    worker = new Thread(this);
                    worker.start();
                }
            }
        }
    }

    /** Runs the current operation and returns its response text. */
    private String operate() {
        // Returned unchanged when the operation number matches no case, or when a step throws
        // before assigning it.
        String response = "";
        // Progress marker for the log in the catch below, as in run().
        int debug = 0;
        try {
            // Response conventions: text services return the decoded body, or HttpClient's error
            // message when fetch() gives null. Binary downloads store the bytes in responseBytes
            // and return "ok: " plus the byte count. Status-only calls return the number from
            // fetchStatus() as text.
            switch (operation) {

                // Operation 0: args is the nickname to check; returns the decoded reply.
                case 0: {
                    String nick = (String) args;
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/registration/registrationwebservice.asmx/IsUniqueNickName");
                    url.addParam("strNickname", nick);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operation 1: the same check for an email address passed as a String.
                case 1: {
                    String email = (String) args;
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/registration/registrationwebservice.asmx/IsUniqueEmail");
                    url.addParam("strEmail", email);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operation 2: registration; args is {nickname, email, password}.
                case 2: {
                    String[] p = (String[]) args;
                    String referral;
                    // Read from the application descriptor property; a missing or blank value
                    // falls back to the fixed default.
                    referral = ((MIDlet) GameMidlet.getInstance()).getAppProperty("ReferalID");
                    if (referral == null || referral.trim().length() < 1) {
                        referral = "472";
                    }
                    String nickname = p[0];
                    String email = p[1];
                    String password = p[2];
                    final String BRAND_ID = "9999";
                    final String BRAND_DESCRIPTION = "";
                    final String TYPE_ID = "0";
                    final String TYPE_DESCRIPTION = "";
                    final String IP = "";
                    final String LANGUAGE = "en";

                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/registration/registrationwebservice.asmx/RegisterJava");
                    url.addParam("strNickname", nickname);
                    url.addParam("strEmail", email);
                    url.addParam("strPassword", password);
                    url.addParam("strBrandID", BRAND_ID);
                    url.addParam("strBrandDescription", BRAND_DESCRIPTION);
                    url.addParam("strTypeID", TYPE_ID);
                    url.addParam("strTypeDescription", TYPE_DESCRIPTION);
                    url.addParam("strReferalID", referral);
                    url.addParam("strIP", IP);
                    url.addParam("strLanguage", LANGUAGE);
                    url.addParam("source", "8");
                    // Sent through postForm(), so these parameters, the password among them, go in
                    // the request body rather than the URL.
                    byte[] rawBytes = postForm(url);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operation 4: args is {widgetId, from, to}; the reply is kept as raw bytes.
                case 4: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/JavaViewMessages180.asp");
                    String[] p = (String[]) args;
                    url.addParam("widgetid", p[0]); // widgetId
                    String vId = viewerId;
                    // Without a viewer id, the request is made as viewer "1".
                    if (vId == null) {
                        vId = "1";
                    }
                    url.addParam("viewerid", vId);
                    url.addParam("from", p[1]);
                    url.addParam("to", p[2]);

                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    if (rawBytes != null) {
                        responseBytes = rawBytes;
                        response = "ok: " + rawBytes.length;
                    } else {
                        response = HttpClient.getInstance().getErrorMessage();
                    }
                    break ;
                }

                // Operation 5: posts a message; args is {widgetId, body, priv}, and "0" is sent
                // when there is no viewer id.
                case 5: {
                    String[] p = (String[]) args;
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/JavaSendMessage180.asp");
                    url.addParam("widgetid", p[0]);
                    String vId = viewerId;
                    if (vId == null) {
                        vId = "0";
                    }
                    url.addParam("viewerid", vId);
                    url.addParam("body", p[1]);
                    url.addParam("priv", p[2]);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    if (rawBytes != null) {
                        response = decodeResponse(rawBytes);
                    } else {
                        response = HttpClient.getInstance().getErrorMessage();
                    }
                    break ;
                }

                // Operation 6: downloads a widget image as raw bytes; args is {login or null,
                // Integer page}.
                case 6: {
                    debug = 2;
                    Object[] p = (Object[]) args;
                    debug = 3;
                    int startPage = (Integer) p[1];
                    debug = 4;
                    String login = (String) p[0];
                    // A null login in args means the account's own login; only this local copy
                    // changes below, never the field.
                    if (login == null) {
                        login = this.login;
                    }
                    debug = 5;
                    UrlBuilder url = null;
                    // Page 1 and later pages use different base paths, and later pages add "_" and
                    // the page number to the name. Login "bob" on page 1 yields "bob.jpg" after
                    // the first base; on page 3 it yields "bob_3.jpg" after the second.
                    if (startPage == 1) {
                        url = new UrlBuilder("http://www.mobile.example/upload/widget.");
                    } else {
                        url = new UrlBuilder("http://www.mobile.example/upload/widget/widget.");
                        login += "_" + startPage;
                    }
                    url.append(login + ".jpg");
                    debug = 6;
                    // Images held by the photo, widget and avatar screens are released and
                    // collected before the download, so the new image does not have to fit next to
                    // them.
                    PhotoScreen.getInstance().clearPhoto();
                    WidgetPage.getInstance().clearImage();
                    AvatarEditor.getInstance().clearAvatar();
                    System.gc();
                    debug = 7;
                    byte[] bytes = HttpClient.getInstance().fetch(url, 0, 2);
                    debug = 8;
                    if (bytes != null) {
                        responseBytes = bytes;
                        response = "ok: " + bytes.length;
                    } else {
                        response = HttpClient.getInstance().getErrorMessage();
                    }
                    break ;
                }

                // Operation 8: uploads an in-memory JPEG; args is {byte[] data, String title}.
                case 8: {
                    debug = 1;
                    Object[] entry = (Object[]) args;
                    String[][] otherParams = {
                        {"title", (String) entry[1]},
                        {"phone", login},
                        {"resize", "true"},
                        {"fromwidget", "true"},
                        {"frommobile", "true"},
                        {"source", "8"},
                    };
                    debug = 2;
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/uploadfile.asp");
                    url.addParam("source", "8");
                    byte[] bytes = (byte[]) entry[0];
                    debug = 3;
                    boolean success = HttpClient.getInstance().uploadBytes(url, bytes, otherParams, "image/jpeg", HttpConnectionWrapper.getMode());
                    debug = 4;
                    // One retry: if the upload failed and the wrapper's device flag is set, the
                    // wait screen is touched, the connection mode toggled and the same upload
                    // repeated with the new mode.
                    if (!success && HttpConnectionWrapper.isSony) {
                        debug = 5;
                        WaitScreen.getInstance().touch();
                        HttpConnectionWrapper.toggleMode();
                        // try again:
                        success = HttpClient.getInstance().uploadBytes(url, bytes, otherParams, "image/jpeg", HttpConnectionWrapper.getMode());
                    }
                    debug = 6;
                    if (!success) {
                        response = HttpClient.getInstance().getErrorMessage();
                    } else {
                        response = "ok";
                    }
                    debug = 7;
                    break ;
                }
                // Operation 7: uploads a file from the device; args is {filePath, fileName,
                // title}.
                case 7: {
                    debug = 1;
                    String[] p = (String[]) args;
                    String filePath = p[0];
                    String fileName = p[1];
                    String uploadFilename = p[2];
                    debug = 2;
                    String[][] otherParams = {
                        {"title", uploadFilename},
                        {"phone", login},
                        {"resize", "true"},
                        {"fromwidget", "true"},
                        {"frommobile", "true"},
                        {"source", "8"},
                    };
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/uploadfile.asp");
                    url.addParam("source", "8");
                    debug = 3;
                    boolean success = HttpClient.getInstance().uploadFile(url, filePath, fileName, otherParams, "image/jpeg", HttpConnectionWrapper.getMode());
                    // Error code 0 ends the case here with the error message as the response,
                    // before the retry below is considered.
                    if (!success && HttpClient.getInstance().getErrorCode() == 0) {
                        // Local failure: no retry
                        response = HttpClient.getInstance().getErrorMessage();
                        Log.error(this, "local error in file upload: " + response);
                        break ;
                    }
                    debug = 4;
                    // The same single retry with a toggled mode as in operation 8.
                    if (!success && HttpConnectionWrapper.isSony) {
                        WaitScreen.getInstance().touch();
                        HttpConnectionWrapper.toggleMode();
                        // try again:
                        success = HttpClient.getInstance().uploadFile(url, filePath, fileName, otherParams, "image/jpeg", HttpConnectionWrapper.getMode());
                    }
                    debug = 5;
                    if (!success) {
                        response = HttpClient.getInstance().getErrorMessage();
                    } else {
                        response = "ok";
                    }
                    break ;
                }

                // Operation 9: sets the photo widget title for the account's phone value; args is
                // the title text.
                case 9: {
                    String nick = (String) args;
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/myphotowidget.asp");
                    url.addParam("phone", phone);
                    url.addParam("title", nick);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    if (rawBytes != null) {
                        response = decodeResponse(rawBytes);
                    } else {
                        response = HttpClient.getInstance().getErrorMessage();
                    }
                    break ;
                }

                // Operation 10: rotates the photo; args goes through toString(), so both an
                // Integer and a String work.
                case 10: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/myphotowidget.asp");
                    url.addParam("phone", phone);
                    url.addParam("rotate", args.toString());
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    if (rawBytes != null) {
                        response = decodeResponse(rawBytes);
                    } else {
                        response = HttpClient.getInstance().getErrorMessage();
                    }
                    break ;
                }

                // Operation 13: args is {index, login}.
                case 13: {
                    String[] p = (String[]) args;
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/widget.asp");
                    url.addParam("command", "title");
                    url.addParam("login", p[1]);
                    url.addParam("index", p[0]);
                    // A random number from 1000 to 10000 makes repeated requests for the same
                    // title use different URLs.
                    url.addParam("rnd", Integer.toString(Util.randomRange(1000, 10000)));
                    url.addParam("source", "8");

                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    if (rawBytes != null) {
                        response = decodeResponse(rawBytes);
                    } else {
                        // Unlike most cases, a failure here gives a null response, so the callback
                        // must handle null.
                        response = null;
                    }
                    break ;
                }

                // Operation 15: args is the recipients string; sender, phone and widget id come
                // from the fields.
                case 15: {
                    String recipients = (String) args;
                    UrlBuilder url = new UrlBuilder("http://test.mobile.example/w/v150/sendwidgetmessage.asp");
                    url.addParam("erecipients", recipients);
                    url.addParam("sender", senderName);
                    url.addParam("phone", phone);
                    url.addParam("widgetid", widgetId);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    // With no bytes, decodeResponse() returns the error message; with bytes, the
                    // decoded reply gets an "ok: " prefix.
                    if (rawBytes == null) {
                        response = decodeResponse(rawBytes);
                    } else {
                        response = "ok: " + decodeResponse(rawBytes);
                    }
                    break ;
                }

                // Operation 16: login; args is {email, password}.
                case 16: {
                    String[] p = (String[]) args;
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/registration/mmcgeneralwebservice.asmx/UserLogin");

                    // Stored before the request, so it is kept even if the login fails.
                    userEmail = p[0];
                    url.addParam("strEmail", userEmail);
                    url.addParam("strPassword", p[1]);
                    url.addParam("strLanguage", "en");
                    url.addParam("source", "8");
                    byte[] rawBytes = postForm(url);
                    response = decodeResponse(rawBytes);
                    // Counts as being online, so the keep-alive in run() waits over 60000 ms from
                    // here.
                    lastOnlineTime = TickScheduler.lastTickTime;
                    break ;
                }

                // Operations 17, 18 and 19 page through widget lists in three orders; they read
                // args[1] as the page size and args[2] as the page number.
                case 17: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/GetMostRecentWidgetsByPage");
                    String[] p = (String[]) args;
                    url.addParam("strCount", p[1]);
                    url.addParam("strPageNumber", p[2]);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                case 18: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/GetMostActiveWidgetsByPage");
                    String[] p = (String[]) args;
                    url.addParam("strCount", p[1]);
                    url.addParam("strPageNumber", p[2]);
                    url.addParam("source", "8");
                    debug = 1;
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    debug = 2;
                    response = decodeResponse(rawBytes);
                    debug = 3;
                    break ;
                }

                case 19: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/GetMostPopularWidgetsByPage");
                    String[] p = (String[]) args;
                    url.addParam("strCount", p[1]);
                    url.addParam("strPageNumber", p[2]);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operations 30, 31 and 32 are the per-country forms of 17, 18 and 19; args[3]
                // holds the two-letter country code.
                case 30: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/GetMostRecentWidgetsByCountryPage");
                    String[] p = (String[]) args;
                    url.addParam("strCount", p[1]);
                    url.addParam("strPageNumber", p[2]);
                    url.addParam("strPCountryIso2Code", p[3]);
                    url.addParam("source", "8");
                    debug = 1;
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    debug = 2;
                    response = decodeResponse(rawBytes);
                    debug = 3;
                    break ;
                }

                case 31: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/GetMostActiveWidgetsByCountryPage");
                    String[] p = (String[]) args;
                    url.addParam("strCount", p[1]);
                    url.addParam("strPageNumber", p[2]);
                    url.addParam("strPCountryIso2Code", p[3]);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                case 32: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/GetMostPopularWidgetsByCountryPage");
                    String[] p = (String[]) args;
                    url.addParam("strCount", p[1]);
                    url.addParam("strPageNumber", p[2]);
                    url.addParam("strPCountryIso2Code", p[3]);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operation 26: the favorites page of the logged-in account; only args[2], the
                // page number, is read.
                case 26: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/GetFavoritesOfUserByPage");
                    url.addParam("strSerial", login);
                    String[] p = (String[]) args;
                    url.addParam("strPageNumber", p[2]);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operations 27 and 28 add and remove a favorite; args is the widget id.
                case 27: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/AddToFavorites");
                    url.addParam("strSerial", login);
                    url.addParam("strWidgetID", (String) args);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                case 28: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/RemoveFromFavorites");
                    url.addParam("strSerial", login);
                    url.addParam("strWidgetID", (String) args);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operation 29: requests any given address with source=8 added and returns only
                // the fetchStatus() result as text.
                case 29: {
                    String address = (String) args;
                    UrlBuilder url = new UrlBuilder(address);
                    url.addParam("source", "8");
                    int status = HttpClient.getInstance().fetchStatus(url, 2);
                    response = Integer.toString(status);
                    break ;
                }

                // Operations 36 and 37 search by nickname or by photo caption; args is {search
                // text, count, page}.
                case 36: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/GetWidgetsByNicknamePage");
                    String[] p = (String[]) args;
                    url.addParam("strNickname", p[0]);
                    url.addParam("strCount", p[1]);
                    url.addParam("strPageNumber", p[2]);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                case 37: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/photos/photoswebservice.asmx/GetWidgetsByPhotoCaptionPage");
                    String[] p = (String[]) args;
                    url.addParam("strPhotoCaption", p[0]);
                    url.addParam("strCount", p[1]);
                    url.addParam("strPageNumber", p[2]);
                    url.addParam("source", "8");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operations 38 and 39 block and unblock a user for a widget; args is {widgetId,
                // user id}.
                case 38: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/myaccount.asp");
                    url.addParam("login", login);
                    String[] p = (String[]) args;
                    url.addParam("widgetid", p[0]);
                    url.addParam("blockid", p[1]);
                    response = Integer.toString(HttpClient.getInstance().fetchStatus(url, 2));
                    break ;
                }

                case 39: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/myaccount.asp");
                    url.addParam("login", login);
                    String[] p = (String[]) args;
                    url.addParam("widgetid", p[0]);
                    url.addParam("unblockid", p[1]);
                    response = Integer.toString(HttpClient.getInstance().fetchStatus(url, 2));
                    break ;
                }

                // Operation 25: profile update sent by POST; args has eight entries: nickname,
                // country id, mobile, email, password, sendsms, sendemail, mood.
                case 25: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/Profile.asp");
                    String[] p = (String[]) args;
                    url.addParam("step", "1");
                    url.addParam("login", login);
                    url.addParam("nickname", p[0]);
                    url.addParam("countryid", p[1]);
                    url.addParam("mobile", p[2]);
                    url.addParam("email", p[3]);
                    url.addParam("password", p[4]);
                    // Null flags are left out of the form rather than sent empty.
                    if (p[5] != null) {
                        url.addParam("sendsms", p[5]);
                    }
                    if (p[6] != null) {
                        url.addParam("sendemail", p[6]);
                    }
                    url.addParam("mood", p[7]);
                    url.addParam("OK", "Save");
                    byte[] rawBytes = postForm(url);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operations 20, 21 and 34 download the absolute address given in args into
                // responseBytes.
                case 20:
                case 21:
                case 34: {
                    String url = (String) args;
                    if (url.startsWith("http://")) {
                        UrlBuilder ub = new UrlBuilder(url);
                        byte[] rawBytes = HttpClient.getInstance().fetch(ub, 0, 2);
                        if (rawBytes != null) {
                            responseBytes = rawBytes;
                            response = "ok: " + rawBytes.length;
                        } else {
                            response = HttpClient.getInstance().getErrorMessage();
                        }
                    } else {
                        // Cleared so that a callback reading the bytes gets null rather than stale
                        // data.
                        responseBytes = null;
                        response = "error: invalid url: " + url;
                    }
                    break ;
                }

                // Operation 58: reads a chat room; args is the room id, and the reply is kept as
                // raw bytes.
                case 58: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/chat/ChatRoom.asp");
                    url.addParam("Login", login);
                    String roomId = (String) args;
                    url.addParam("roomid", roomId);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    if (rawBytes != null) {
                        responseBytes = rawBytes;
                        response = "ok: " + rawBytes.length;
                    } else {
                        response = HttpClient.getInstance().getErrorMessage();
                    }
                    break ;
                }

                // Operation 59: posts to a chat room; args is {roomId, body}, and only the status
                // is returned.
                case 59: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/chat/ChatRoom.asp");
                    url.addParam("Login", login);
                    String[] p = (String[]) args;
                    url.addParam("roomid", p[0]);
                    url.addParam("widgetid", widgetId);
                    url.addParam("body", p[1]);
                    url.addParam("OK", "Send");
                    response = Integer.toString(HttpClient.getInstance().fetchStatus(url, 2));
                    break ;
                }

                // Operation 60: reports a widget; args is {widgetId, reason}.
                case 60: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/ReportAbuse.asp");
                    url.addParam("Login", login);
                    String[] p = (String[]) args;
                    url.addParam("reason", p[1]);
                    url.addParam("widgetid", p[0]);
                    url.addParam("agree", "y");
                    response = Integer.toString(HttpClient.getInstance().fetchStatus(url, 2));
                    break ;
                }

                // Operation 57: downloads the chat room list as raw bytes; args is not read.
                case 57: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/JavaChatRooms200.asp");
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    if (rawBytes != null) {
                        responseBytes = rawBytes;
                        response = "ok: " + rawBytes.length;
                    } else {
                        response = HttpClient.getInstance().getErrorMessage();
                    }
                    break ;
                }

                // Operation 33: avatar request; args is {login, data}, and the reply is kept as
                // raw bytes. The debug marker rises from 1 to 8 across the steps.
                case 33: {
                    debug = 1;
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/" + "widget.asp");
                    debug = 2;
                    String[] p = (String[]) args;
                    debug = 3;
                    url.addParam("command", "avatar");
                    debug = 4;
                    url.addParam("login", p[0]);
                    debug = 5;
                    url.addParam("data", p[1]);
                    debug = 6;
                    url.addParam("format", "2");
                    debug = 7;
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    if (rawBytes != null) {
                        responseBytes = rawBytes;
                        response = "ok: " + rawBytes.length;
                    } else {
                        response = HttpClient.getInstance().getErrorMessage();
                    }
                    debug = 8;
                    break ;
                }

                // Operation 40: the SetOnline keep-alive queued by run(); it also refreshes
                // lastOnlineTime.
                case 40: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/registration/mmcgeneralwebservice.asmx/SetOnline");
                    url.addParam("strSerial", login);
                    response = Integer.toString(HttpClient.getInstance().fetchStatus(url, 2));
                    lastOnlineTime = TickScheduler.lastTickTime;
                    break ;
                }

                // Operations 35 and 45 manage the account's photos; args is an Integer index sent
                // both as index and as removeid or profileid.
                case 35: {
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/ManagePhotos.asp");
                    url.addParam("login", login);
                    // Index of the photo to remove
                    Integer laughIndex = (Integer) args;
                    url.addParam("index", laughIndex.toString());
                    url.addParam("removeid", laughIndex.toString());
                    url.addParam("source", "8");
                    response = Integer.toString(HttpClient.getInstance().fetchStatus(url, 2));
                    break ;
                }

                case 45: {
                    // Index of the photo to use as profile photo
                    Integer laughIndex = (Integer) args;
                    UrlBuilder url = new UrlBuilder("http://www.mobile.example/w/v140/ManagePhotos.asp");
                    url.addParam("login", login);
                    url.addParam("index", laughIndex.toString());
                    url.addParam("profileid", laughIndex.toString());
                    response = Integer.toString(HttpClient.getInstance().fetchStatus(url, 2));
                    break ;
                }

                // Operations 46 to 56 use the friend service, and most of them send viewerId as
                // SenderID, so setViewerId() must come first. Operation 46 fetches a page of
                // friends and reads only args[2].
                case 46: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/GetFriendsByPage");
                    url.addParam("SenderID", viewerId);
                    String[] p = (String[]) args;
                    url.addParam("strPageNumber", p[2]);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operation 47 asks whether the nickname in args is a friend; 48 and 49 below send
                // a friend request to that nickname and remove it.
                case 47: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/IsFriend");
                    url.addParam("SenderID", viewerId);
                    String nickname = (String) args;
                    url.addParam("FriendID", nickname);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                case 48: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/AddNewFriendRequest");
                    url.addParam("SenderID", viewerId);
                    String nickname = (String) args;
                    url.addParam("FriendID", nickname);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                case 49: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/RemoveFriend");
                    url.addParam("SenderID", viewerId);
                    String nickname = (String) args;
                    url.addParam("FriendID", nickname);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operation 50: the number of pending friend requests; run()'s keep-alive queues
                // it with HomeMenu as the callback.
                case 50: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/GetNumberOfPendingFriendRequests");
                    url.addParam("SenderID", viewerId);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operation 51: a page of pending requests, sent as strPage from args[2].
                case 51: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/getPendingFriendRequestByPage");
                    url.addParam("SenderID", viewerId);
                    String[] p = (String[]) args;
                    url.addParam("strPage", p[2]);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operations 52 and 53 accept or deny the request whose id is args, and return
                // only the status.
                case 52: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/AcceptFriendRequest");
                    String id = (String) args;
                    url.addParam("RequestID", id);
                    response = ("" + HttpClient.getInstance().fetchStatus(url, 2));
                    break ;
                }

                case 53: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/DenyFriendRequest");
                    String id = (String) args;
                    url.addParam("RequestID", id);
                    response = ("" + HttpClient.getInstance().fetchStatus(url, 2));
                    break ;
                }

                // Operation 54 sends a friend request to a recipient; 55 checks a contact with
                // SenderID "-1"; 56 looks up a user by the serial in args[0].
                case 54: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/AddAFriend");
                    url.addParam("SenderID", viewerId);
                    String nickname = (String) args;
                    url.addParam("Recipient", nickname);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                case 55: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/IsContactFriendOrIsRegistered");
                    url.addParam("SenderID", "-1");
                    String contact = (String) args;
                    url.addParam("strRecipient", contact);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                case 56: {
                    UrlBuilder url = new UrlBuilder("http://www.portal.example/en/friend/friendfinderwebservice.asmx/GetUserBySerial");
                    String[] p = (String[]) args;
                    url.addParam("Serial", p[0]);
                    byte[] rawBytes = HttpClient.getInstance().fetch(url, 0, 2);
                    response = decodeResponse(rawBytes);
                    break ;
                }

                // Operation 43: fills the wait screen in 100 steps of 150 ms, about 15 seconds,
                // then asks the platform to open the address in args. A cancel stops the loop
                // early and skips the request; the response is "true" or "false".
                case 43: {
                    for (int n=0; n<100; n++) {
                        WaitScreen.getInstance().setProgress(100, n);
                        TickScheduler.sleepMillis(150);
                        if (cancelled) {
                            break ;
                        }
                    }
                    String url = (String) args;
                    boolean done = false;
                    if (!cancelled) {
                        try {
                            // Any Throwable from platformRequest() leaves done false, so the
                            // response is "false".
                            done = ((MIDlet) GameMidlet.getInstance()).platformRequest(url);
                        } catch (Throwable ex) {
                        }
                    }
                    response = done + "";
                    break ;
                }

                // Operation 44: TagService checks the HTML text in args; the response is "true" or
                // "false".
                case 44: {
                    String html = (String) args;
                    boolean ok = TagService.getInstance().check(html);
                    response = ok + "";
                    break ;
                }

                // Operation 42: sends the TagCounts in args through TagService; a null result
                // becomes the text "null".
                case 42: {
                    TagCounts counts = (TagCounts) args;
                    String result = TagService.getInstance().send("YOUR_ACCOUNT_ID", "YOUR_SITE_ID", counts);
                    response = "" + result;
                    break ;
                }

                // Operation 22: waits 3 seconds, then sends any report from ErrorReporter through
                // sendMessage(); the subject holds the application version and the sender name.
                case 22: {
                    Thread.sleep(3000);
                    String errorMessage = ErrorReporter.getInstance().buildReport();
                    if (errorMessage == null) {
                        response = "no new message to send";
                    } else {
                        String subject =  "WJC " + ((MIDlet) GameMidlet.getInstance()).getAppProperty("MIDlet-Version") + " QF: " + senderName;
                        response = sendMessage(subject, errorMessage);
                    }
                    break ;
                }

            }
        } catch (Throwable ex) {
            // Errors are logged with the operation and marker and not rethrown, so run() still
            // calls the callback with whatever response was set.
            Log.errorWithTrace(this, "operate(" + operation + "): debug: " + debug, ex);
        }

        return response;
    }

    /**
     * Posts subject and body as a URL-encoded form to a fixed report address and returns "ok" or
     * HttpClient's error message. The body reads "ok=Send&sender=...&to=...&subject=...&body=...",
     * with each value encoded by Codec.
     */
    private String sendMessage(String subject, String body) {
        final String EMAIL = "errors@reports.example";
        String[][] otherParams = {
            {"ok" , "Send"},
            {"sender", EMAIL},
            {"to", EMAIL},
            {"subject", subject},
            {"body", body},
        };
        UrlBuilder url = new UrlBuilder("http://test.mobile.example/w/v150/" + "sendmessage.asp");
        StringBuffer post = new StringBuffer();
        // Each pair adds "name=value&"; the last "&" is cut off below, and the table always has
        // five rows.
        for (int n=0; n<otherParams.length; n++) {
            post.append(otherParams[n][0] + "=" + Codec.getInstance().encodeUrl(otherParams[n][1]) + "&");
        }
        post.setLength(post.length()-1);
        int debug = 1;
        // Success means fetchPost() returned non-null bytes; the reply body itself is not read.
        boolean success = HttpClient.getInstance().fetchPost(url, post.toString().getBytes(), HttpConnectionWrapper.getMode(), false) != null;
        // The same single retry with a toggled connection mode as in the upload operations.
        if (!success && HttpConnectionWrapper.isSony) {
            WaitScreen.getInstance().touch();
            HttpConnectionWrapper.toggleMode();
            // try again:
            success = HttpClient.getInstance().fetchPost(url, post.toString().getBytes(), HttpConnectionWrapper.getMode(), false) != null;
        }
        if (!success) {
            return HttpClient.getInstance().getErrorMessage();
        } else {
            return "ok";
        }
    }

    /** Sends the URL's parameters in a POST body, so that no password travels in a URL. */
    private byte[] postForm(UrlBuilder url) {
        String s = url.toString();
        int query = s.indexOf('?');
        return HttpClient.getInstance().fetchPost(new UrlBuilder(s.substring(0, query)), s.substring(query + 1).getBytes(), 0, true);
    }

    /**
     * Gives every text operation a String even on failure: null bytes become HttpClient's current
     * error message.
     */
    private String decodeResponse(byte[] rawBytes) {
        if (rawBytes == null) {
            return HttpClient.getInstance().getErrorMessage();
        }
        return Codec.getInstance().decodeBytes(rawBytes);
    }

    /**
     * Hands the held bytes to the caller and clears the field, so each body can be taken only
     * once; returns null when nothing is held.
     */
    public byte[] takeResponseBytes() {
        byte[] back = responseBytes;
        responseBytes = null;
        System.gc();
        return back;
    }

    /**
     * Meaningful during callBack(); between entries the value is -1.
     */
    protected int getOperation() {
        return operation;
    }

    /**
     * Lets a callback that serves several requests see the arguments of the one it is answering.
     */
    protected Object getArgs() {
        return args;
    }

    /**
     * Used when this queue is itself the callback: any reply, whatever its content, returns to
     * HomeMenu.
     */
    public void callBack(Object sender, Object data) {
        MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 0);
    }

    /**
     * Returns null when the email is accepted, otherwise a short reason; the email must not be
     * null. Rules: 6 to 128 characters, an '@' that is not first, and a last dot after the '@'
     * with at least one character before it and 2 to 4 after it.
     */
    protected String validateEmail(final String email) {
        if (email.length() < 6) {
            return "Too short";
        }
        if (email.length() > 128) {
            return "Too long";
        }
        int atIndex = email.indexOf('@');
        if (atIndex < 1) {
            return "Invalid format";
        }
        String right = email.substring(atIndex + 1, email.length());
        int dotIndex = right.lastIndexOf('.');
        if (dotIndex < 1) {
            return "Invalid format";
        }
        if (dotIndex > right.length() - 3) {
            return "Invalid format";
        }
        if (dotIndex < right.length() - 5) {
            return "Invalid format";
        }
        return null;
    }

    /**
     * Allows 1 to 24 characters from letters, digits, space, '-', '_' and '.'. Capitals pass
     * because the check runs on the lower-cased text, and a rejected character is reported in
     * lower case.
     */
    protected String validateNickname(String nick) {
        if (nick.length() < 1) {
            return "Too short";
        }
        if (nick.length() > 24) {
            return "Too long";
        }
        final String VALID = "abcdefghijklmnopqrstuvwxyz1234567890 -_.";
        char[] c = nick.toLowerCase().toCharArray();
        for (int n=0; n<c.length; n++) {
            if (VALID.indexOf(c[n]) < 0) {
                return "Invalid character: '" + c[n] + "'";
            }
        }
        return null;
    }

    /**
     * Checks only the length, which must be 6 to 500 characters.
     */
    protected String validatePassword(final String password) {
        if (password.length() < 6) {
            return "Too short";
        }
        if (password.length() > 500) {
            return "Too long";
        }
        return null;
    }

    /**
     * Dots are removed before parsing, so "1.234" gives 1234. Text that still does not parse gives
     * -1, which cannot be told apart from a real -1.
     */
    public int parseIntSafe(String s) {
        s = Util.replaceAll(s, ".", "");
        int back = -1;
        try {
            back = Integer.parseInt(s);
        } catch (RuntimeException ex) {}
        return back;
    }

}
