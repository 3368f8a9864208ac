/*
 * Shows a paged list of messages about one photo, and lets the user write and send a message,
 * check for new messages, and open a sender's photo. loadPage stores the photo context (icon,
 * title, id, back screen, page), shows a wait screen and queues a page request. callBack then
 * dispatches on the operation that RequestQueue reports as finished. A page reply rebuilds the
 * list from XML and queues one picture request per distinct sender; each picture reply can queue a
 * flag image request, and flag images are shared through ImageCache and the seenUrls list.
 * Sending, refreshing and paging all reuse the context saved by the last loadPage call, so that
 * call must come first.
 */
package app.account;

import ui.BaseScreen;
import ui.CheckItem;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.MessageBox;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.ToggleItem;
import ui.Widget;

import app.core.Callback;
import app.core.CallbackQueue;
import app.core.ImageCache;
import app.core.Log;
import app.core.TickScheduler;
import app.core.Util;
import app.net.Codec;
import app.net.HttpClient;

import xml.XmlDocument;
import xml.XmlElement;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * User interface screen for viewing and leaving messages on a photo.
 */
public final class MessagesForm extends SelectionList implements Callback {
    /** Singleton instance of this class. */
    private static final MessagesForm instance = new MessagesForm();

    /** The maximum number of characters to send. */
    private final int maxLength = 256;
    /** For entering and sending messages. */
    private final TextFieldItem messageField;
    /** For toggling private message mode. */
    private final CheckItem sendPrivate;
    /** For fetching messages again */
    private final IconTextItem checkButton;
    /** The paging widget. */
    private final ToggleItem pager;

    /** The current photo id. */
    private String photoId;
    /** The screen to return to once done. */
    private BaseScreen backScreen;
    /** The current page number. */
    private int page = 0;
    /** Cache of flag image URLs already requested. */
    private final Vector seenUrls = new Vector();

    /** The icon for the photo to which these messages pertain. */
    private Image image;
    /** The title for the photo to which these messages pertain. */
    private String photoTitle;
    /** Whether the prompt in the text box has been cleared by the user */
    private boolean promptCleared = false;

    /**
     * Returns the single instance of this class.
     * @return the MessagesForm instance.
     */
    protected static final MessagesForm getInstance() {
        return instance;
    }

    /** Constructor. */
    private MessagesForm() {
        super(Icons.messagesIcon, "Messages");
        // The field starts out holding the same text as its label, which serves as a prompt;
        // promptCleared records whether that prompt has been wiped yet.
        messageField = new TextFieldItem(Icons.messagesIcon, "Your message", "Your message", maxLength, TextField.ANY, this);
        // The check item reports back to this form, and callBack treats that event as the request
        // to send the message.
        sendPrivate = new CheckItem(Icons.prvmsgIcon, "Private", Icons.photoNextIcon, "Send", this);
        checkButton = new IconTextItem(Icons.refreshIcon, "Check new messages");
        // Added to the list only by updatePager, after a page's messages have been appended.
        pager = new ToggleItem(Icons.photoPrevIcon, "Previous", Icons.photoNextIcon, "Next");
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    /**
     * Responds to the user selecting a command.
     * @param command the command selected.
     */
    protected void onCommand(final Command command) {
        // OK goes to the same per-widget action as activating an item. Any other command returns
        // to the screen given to the last loadPage call.
        if (command == Commands.okCommand) {
            handleCommand();
        } else {
            MainCanvas.getInstance().pushScreen(backScreen, 0);
        }
    }

    /**
     * Responds to the user pressing keys.
     * @param keyCode the key code of the key pressed.
     */
    protected void onKeyPressed(final int keyCode) {
        super.onKeyPressed(keyCode);
        // Star reloads the results only while the results widget is selected, and the key has
        // already been passed to the superclass.
        if (keyCode == GameCanvas.KEY_STAR) {
            if (getSelectedItem() == ResultsScreen.getInstance()) {
                ResultsScreen.getInstance().reload();
            }
        }
    }

    /**
     * Initiates loading a particular page of messages.
     * @param image the photo icon.
     * @param title the photo title.
     * @param photoId the photo identifier.
     * @param backScreen the screen to return to.
     * @param page the page number.
     */
    protected void loadPage(Image image, String title, String photoId, BaseScreen backScreen, int page) {
        // The icon and title are stored before the request goes out, so the reply handler and
        // pageTitle can rebuild the header from them.
        this.image = image;
        this.photoTitle = title;
        HomeMenu.getInstance().setMessageBadge(false);
        WaitScreen.getInstance().show(backScreen, image, pageTitle(page));
        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
        // The id, back screen and page are kept for later refreshes, paging and sending, all of
        // which call loadPage again with these values.
        this.photoId = photoId;
        this.backScreen = backScreen;
        this.page = page;
        // Each page spans ten messages. For example, page 2 sends start 20 and end 30.
        final int start = 10 * page;
        final int end = start + 10;
        String[] args = new String[] { photoId, Integer.toString(start), Integer.toString(end) };
        // The reply arrives in callBack as operation 4.
        RequestQueue.getInstance().enqueue(4, args, this, true);
    }

    /**
     * Returns the title for a particular page.
     * @param page the page number.
     * @return the page title.
     */
    private String pageTitle(int page) {
        String title = this.photoTitle;
        // Page 0 shows the bare title. Later pages get a number counted from one, so page 2 is
        // shown as "title # 3".
        if (page > 0) {
            title = this.photoTitle + " # " + (page + 1);
        }
        return title;
    }

    /**
     * Removes all messages from the form.
     */
    protected void clearMessages() {
        clearItems();
        // Resetting the URL list lets flag images be requested again for the rows of the next
        // page.
        seenUrls.removeAllElements();
    }

    /**
     * Responds to the user activating a UI component.
     * @param item the component.
     */
    protected void onItemActivated(final Widget item) {
        handleCommand();
    }

    /**
     * Prompts the user to enter a message.
     */
    private void promptMessage() {
        // Only the first edit wipes the prompt text. Later edits reopen the editor with the user's
        // draft intact.
        if (!promptCleared) {
            promptCleared = true;
            messageField.setText("");
        }
        MainCanvas.getInstance().show(messageField.getEditor());
    }

    /**
     * Performs the context-sensitive action corresponding to the component
     * active at the time.
     */
    private final void handleCommand() {
        Widget item = getSelectedItem();
        if (item == messageField) {
            promptMessage();
        } else if (item == sendPrivate) {
            sendPrivate.activate();
        } else if (item == checkButton) {
            loadPage(this.image, this.photoTitle, this.photoId, this.backScreen, 0);
        } else if (item == ResultsScreen.getInstance()) {
            ResultsScreen.getInstance().open(this);
        } else if (item instanceof MessageRow) {
            MessageRow row = (MessageRow)item;
            // Field 3 holds the sender id. Ids of three characters or fewer are treated as having
            // no photo, the same test the page handler uses.
            String id = row.getField(3);
            if (id.length() > 3) {
                WaitScreen.getInstance().show(this, Icons.picsIcon, row.getField(2));
                MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
                // The reply comes back as operation 6, whose handler opens the photo through
                // sendPhoto.
                RequestQueue.getInstance().enqueue(6, new Object[] { id, new Integer(1) } , this, true);
            }
        } else if (item == pager) {
            // Next loads the following page. Previous on page 0 leaves the form instead of asking
            // for page -1.
            if (pager.getValue() == "Next") {
                loadPage(this.image, this.photoTitle, this.photoId, this.backScreen, this.page + 1);
            } else {
                if (page > 0) {
                    loadPage(this.image, this.photoTitle, this.photoId, this.backScreen, this.page - 1);
                } else {
                    MainCanvas.getInstance().pushScreen(this.backScreen, 0);
                }
            }
        } else {
            Log.warning(this, "Invalid component at (" + getSelectedIndex() + "): " + Log.describeObject(item));
        }
    }

    /**
     * Responds to notification events. This form is added to a
     * service queue to listen for the completion of events such as
     * sending a message or retrieving a list of messages
     * @param source the source of the event.
     * @param data the data associated with the event.
     */
    public void callBack(Object source, Object data) {
        if (source == RequestQueue.getInstance()) {
            // The operation code and the HTTP URL both belong to the request that has just
            // finished, and they are read before any new request is queued.
            int code = RequestQueue.getInstance().getOperation();
            String url = HttpClient.getInstance().getUrl();
            if (code == 5) {
                String response = (String)data;
                if (response == null) {
                    response = "false";
                }
                // The send reply counts as success only when its trimmed body equals "true",
                // ignoring case. A null body counts as failure. On success page 0 is reloaded so
                // the new message shows.
                boolean ok = response.trim().toLowerCase().equals("true");
                if (ok) {
                    loadPage(this.image, this.photoTitle, this.photoId, this.backScreen, 0);
                } else {
                    MainCanvas.getInstance().pushScreen(this, 0);
                }
            } else if (code == 4) {
                // A missing reply or missing body bytes sends the user to the network error
                // screen, which returns to the saved back screen.
                if (data == null) {
                    HomeMenu.getInstance().showNetworkError(this.backScreen);
                    return;
                }
                byte[] bytes = RequestQueue.getInstance().takeResponseBytes();
                if (bytes == null) {
                    HomeMenu.getInstance().showNetworkError(this.backScreen);
                    return;
                }
                String raw = Codec.getInstance().decodeBytes(bytes);
                String[] fields = { "", "", "Ads from GetJar.com", "", "", "", "1600", "", "", "True", "False" };
                XmlDocument xmlDocument = new XmlDocument();
                // A parse failure shows an error box, and callBack's MessageBox branch handles
                // what happens next.
                final boolean success = xmlDocument.parseString(raw, HttpClient.getInstance().getUrl());
                if (!success) {
                    MainCanvas.getInstance().showError("Error!", "Communication error!", this);
                    return;
                }
                // The form is rebuilt in a fixed order: message field, private check, refresh
                // button and results widget, then one row per message, then the pager.
                setIconAndTitle(this.image, pageTitle(this.page));
                clearMessages();
                messageField.setText("");
                append(messageField);
                append(sendPrivate);
                append(checkButton);
                ResultsScreen.getInstance().clearResults();
                append(ResultsScreen.getInstance());
                // The form is pushed before the rows are appended, and the loop below pauses 100
                // ms after each row.
                MainCanvas.getInstance().pushScreen(this, 1);
                XmlElement element = xmlDocument.getRoot();
                // The total comes from the root's "debug" attribute, with 0 passed as the
                // fallback.
                int total = Util.parseIntOr((String)element.getAttributes().get("debug"), 0, null);
                ResultsScreen.getInstance().setTotal(total);
                Vector msgs = element.getChildren();
                Vector seen = new Vector();
                // The number of children received is what updatePager uses to decide which
                // directions to offer.
                int count = msgs.size();
                for (int i = 0; i < msgs.size(); i++) {
                    element = (XmlElement)msgs.elementAt(i);
                    Vector elementFields = element.getChildren();
                    // Fields are reset to eleven empty strings for each message, so missing child
                    // elements or null text leave "" rather than null for the length checks below.
                    fields = new String[] { "", "", "", "", "", "", "", "", "", "", "" };
                    for (int j = 0; j < fields.length; j++) {
                        if (j < elementFields.size()) {
                            XmlElement sub = (XmlElement)elementFields.elementAt(j);
                            String text = sub.getText();
                            if (text != null) {
                                fields[j] = text;
                            }
                        }
                    }
                    if (fields[8].length() > 0) {
                        fields[8] = "http://www.widgets.example/site/img/countries/" + fields[8] + ".png";
                    }
                    // Rows start with the wait icon, and the picture handler replaces the icon
                    // only on rows that still show it.
                    MessageRow row = new MessageRow(Icons.waitIcon, fields, false);
                    append(row);
                    String id = row.getField(3);
                    // Ids longer than three characters trigger at most one picture request per
                    // distinct id on this page, through the local seen list. Several messages from
                    // one sender share that single reply. One fixed id gets the logo icon with no
                    // request.
                    if (id.length() > 3) {
                        if (id.equals("ser200000000034262")) {
                            row.setIcon(Icons.logoIcon);
                        } else if (!seen.contains(id)) {
                            String[] args = { id, "50x50" };
                            RequestQueue.getInstance().enqueue(33, args, this, false);
                            seen.addElement(id);
                        }
                    } else if (row.getField(2).equals("Wauwee")) {
                        row.setIcon(Icons.logoIcon);
                    } else {
                        row.setIcon(Icons.unknownIcon);
                    }
                    TickScheduler.sleepMillis(100L);
                }
                updatePager(count);
            } else if (code == 33) {
                // args[0] is the id the picture was requested for. If there are no bytes or
                // decoding fails, the unknown icon is used instead.
                String[] args = (String[])RequestQueue.getInstance().getArgs();
                Image image = Icons.unknownIcon;
                byte[] bytes = RequestQueue.getInstance().takeResponseBytes();
                if (bytes != null) {
                    try {
                        image = Image.createImage(bytes, 0, bytes.length);
                        bytes = null;
                    } catch (Throwable t) {
                        bytes = null;
                    }
                }
                // Every row from that sender that is still waiting gets the picture. Its flag then
                // comes from the cache, or is requested once per URL as tracked by seenUrls.
                for (int i = 0; i < size(); i++) {
                    if (getItem(i) instanceof MessageRow) {
                        MessageRow row = (MessageRow)getItem(i);
                        if (row.getField(3).equals(args[0])) {
                            if (row.getIcon() == Icons.waitIcon) {
                                row.setIcon(image);
                                String flagUrl = getImageUrl(row);
                                if (flagUrl != null) {
                                    if (ImageCache.isCached(flagUrl)) {
                                        row.setPhoto(ImageCache.getCached(flagUrl));
                                    } else if (!seenUrls.contains(flagUrl)) {
                                        seenUrls.addElement(flagUrl);
                                        RequestQueue.getInstance().enqueue(34, flagUrl, this, false);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (code == 34) {
                // A flag that fails to decode is logged, and the rows are left without a photo.
                Image flagImage = null;
                byte[] bytes = RequestQueue.getInstance().takeResponseBytes();
                if (bytes != null) {
                    try {
                        flagImage = Image.createImage(bytes, 0, bytes.length);
                        bytes = null;
                    } catch (Throwable t) {
                        Log.errorWithTrace(this, "Unable to create image (flag) from: " + HttpClient.getInstance().getUrl(), t);
                        bytes = null;
                    }
                }
                if (flagImage != null) {
                    // The flag is cached under the finished request's URL and then set on every
                    // row whose flag URL matches, so rows that share a flag get it from one
                    // download.
                    ImageCache.cacheImage(url, flagImage);
                    for (int i = 0; i < size(); i++) {
                        if (getItem(i) instanceof MessageRow) {
                            MessageRow row = (MessageRow)getItem(i);
                            String flagUrl = getImageUrl(row);
                            if (flagUrl != null) {
                                if (url.equals(flagUrl)) {
                                    row.setPhoto(flagImage);
                                }
                            }
                        }
                    }
                }
            } else if (code == 6) {
                byte[] bytes = RequestQueue.getInstance().takeResponseBytes();
                // With no photo bytes, a fixed image is requested instead as operation 20, behind
                // a wait screen.
                if (bytes == null) {
                    WaitScreen.getInstance().show(this, Icons.picsIcon, "Photos");
                    MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
                    RequestQueue.getInstance().enqueue(20, "http://www.widgetcdn.example/w/v140/images/utc.gif", this, true);
                } else {
                    sendPhoto(bytes, url);
                }
            } else if (code == 20) {
                byte[] bytes = RequestQueue.getInstance().takeResponseBytes();
                // For operation 20 the URL is the fixed image's, so sendPhoto usually falls back
                // to the selected row. The photo is only shown if the form still has items.
                if (size() > 0) {
                    sendPhoto(bytes, url);
                }
            }
        } else if (source == sendPrivate) {
            String text = messageField.getText().trim();
            // If the prompt was never cleared or the text is blank, the editor opens instead of
            // sending.
            if (!promptCleared || text.length() < 1) {
                promptMessage();
            } else {
                sendMessage();
            }
        } else if (source instanceof MessageBox) {
            // Fewer than three items means no page has been built since the list was cleared, so
            // the user is sent back rather than shown an empty form.
            if (size() < 3) {
                MainCanvas.getInstance().pushScreen(this.backScreen, 0);
            } else {
                MainCanvas.getInstance().pushScreen(this, 0);
            }
        } else if (source == CallbackQueue.getInstance()) {
            // Walks the items with a pause of at least 500 ms plus a random extra before each one,
            // setting every message row's icon to the unknown icon. An interrupt ends the walk,
            // and a failed getItem just skips that index.
            for (int i = 0; i < size(); i++) {
                try {
                    Thread.sleep(500 + Util.randomInt(500));
                } catch (InterruptedException ex) {
                    return;
                }
                Widget item = null;
                try {
                    item = getItem(i);
                } catch (Exception ex) {
                    item = null;
                }
                if (item instanceof MessageRow) {
                    ((MessageRow)item).setIcon(Icons.unknownIcon);
                }
            }
        }
    }

    /**
     * Displays the toggle pager appropriately.
     * @param count how many messages were retrieved in this page.
     */
    private void updatePager(int count) {
        // An empty first page gets no pager. An empty later page gets a one-sided pager. Any page
        // with messages gets both directions, even if it holds fewer than ten.
        if (count < 1) {
            if (page >= 1) {
                pager.setDual(false);
                append(pager);
            }
        } else {
            pager.setDual(true);
            append(pager);
        }
    }

    /**
     * Shows a photo in the widget page, using the message row matching the URL.
     * @param bytes the photo data.
     * @param url the photo URL.
     */
    private void sendPhoto(byte[] bytes, final String url) {
        // Looks for the row whose id appears in the URL. If none matches, it falls back to the
        // selected row, or does nothing when the selection is not a message row.
        MessageRow source = findPhotoItem(url);
        if (source == null) {
            if (getSelectedItem() instanceof MessageRow) {
                source = (MessageRow)getSelectedItem();
            } else {
                return;
            }
        }
        final String photoId = source.getField(3);
        final String title = source.getField(4);
        final String tags = source.getField(5);
        final String sender = source.getField(2);
        final String moodName = source.getField(6);
        // The mood name from field 6 is turned into an index through the settings screen.
        int mood = SettingsScreen.getInstance().findMoodIndex(moodName);
        String flagUrl = getImageUrl(source);
        // Field 9 marks the message private only when its trimmed text equals "true", ignoring
        // case.
        String privateStr = source.getField(9);
        if (privateStr == null) {
            privateStr = "false";
        }
        boolean privated = privateStr.trim().toLowerCase().equals("true");
        // If the widget page reports that it could not be filled, the network error screen is
        // shown and returns to this form.
        boolean shown = WidgetPage.getInstance().populate(
                this, photoId, title, tags, sender, null, bytes, mood, false,
                flagUrl, privated, "");
        if (shown) {
            MainCanvas.getInstance().pushScreen(WidgetPage.getInstance(), 1);
        } else {
            HomeMenu.getInstance().showNetworkError(this);
        }
    }

    /**
     * Returns the MessageRow matching the URL.
     * @param url the photo URL.
     * @return the matching MessageRow, or null if not found.
     */
    private MessageRow findPhotoItem(String url) {
        int size = size();
        for (int i = 0; i < size; i++) {
            if (getItem(i) instanceof MessageRow) {
                MessageRow row = (MessageRow)getItem(i);
                String id = row.getField(3);
                if (id.length() > 3) {
                    // The test is "> 0", so an id found at the very start of the URL does not
                    // count as a match.
                    if (url.indexOf(id) > 0) {
                        return row;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends the message.
     */
    protected void sendMessage() {
        // Without a login, the login screen is shown with the saved back screen and this form's
        // icon and title.
        if (RequestQueue.getInstance().hasLogin()) {
            WaitScreen.getInstance().show(this, Icons.messagesIcon, "Messages");
            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
            String text = messageField.getText().trim();
            // The private flag is sent as the text "true" or "false".
            String[] args = new String[] { photoId, text, "" + sendPrivate.isChecked() };
            RequestQueue.getInstance().enqueue(5, args, this, true);
        } else {
            LoginScreen.getInstance().showLogin(this.backScreen, 7, Icons.messagesIcon, "Messages");
        }
    }

    /**
     * Returns the URL of the flag image specified by the message.
     * @param row the MessageRow of interest.
     * @return the URL of the flag image, or null if not specified.
     */
    private String getImageUrl(MessageRow row) {
        String flagUrl = row.getField(8);
        if (flagUrl == null) {
            return null;
        }
        flagUrl = flagUrl.trim();
        if (!flagUrl.startsWith("http://")) {
            return null;
        }
        return flagUrl;
    }

    /**
     * Handles the state change of a held key.
     */
    protected final void handleKeys() {
        super.handleKeys();
        // Holding left or right toggles the private item or the pager when one of them is
        // selected. Other items ignore held keys here.
        if (leftHeld || rightHeld) {
            if (getSelectedItem() == sendPrivate) {
                sendPrivate.toggleEditable();
            } else if (getSelectedItem() == pager) {
                pager.toggle();
            }
        }
    }
}
