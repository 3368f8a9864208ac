/*
 * Singleton list screen that turns a vector of XML photo entries into ContactRow items. Item 0 is
 * the ResultsScreen widget, entry i is item i+1, and the pager may come last. Previews are fetched
 * one at a time: load requests the preview of the first entry (code 20), and each preview reply in
 * callBack sets that row's avatar and requests the next one. After the last preview, banner images
 * not yet cached are requested (code 34) and set as the badge on every row that uses them.
 * Confirming a row either fetches its photo (code 6, with code 21 as a fallback) and opens
 * WidgetPage, or asks whether to send an invitation (code 54). Paging rewrites queryArgs and
 * enqueues listType with BrowseScreen as the receiver.
 */
package app.account;

import app.core.Callback;
import app.core.ImageCache;
import app.core.Log;
import app.core.Util;
import app.net.Codec;
import storage.KeyValueStore;
import ui.BaseScreen;
import ui.MainCanvas;
import ui.MessageBox;
import ui.SpriteList;
import ui.ToggleItem;
import ui.Widget;
import xml.XmlElement;
import xml.XmlUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * List of photo entries loaded from the server, with paging.
 */
public final class PhotoList extends SpriteList implements Callback {
    /**
     * Static pager item that switches between a Previous value and a Next value. onConfirm reads
     * that value to decide which page to load.
     */
    private static final ToggleItem pager = new ToggleItem(Icons.photoPrevIcon,
            "Previous", Icons.photoNextIcon, "Next");

    private static final PhotoList instance = new PhotoList();

    protected static final PhotoList getInstance() {
        return instance;
    }

    private PhotoList() {
        super(Icons.browseIcon, "Browse");

        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    /**
     * List of loaded photos descriptions, each one is represented by Xml element.
     */
    private Vector entries;

    /**
     * Setting entries to null also tells callBack to ignore replies that arrive after the list was
     * reset.
     */
    protected void reset() {
        clearItems();

        if (entries != null) {
            entries.removeAllElements();
            entries = null;
        }

        queryArgs = null;

        loadingMode = 1;
    }

    /**
     * Loads screen from the list of photo descriptions.
     */
    protected boolean load(Image icon, final String screenTitle, Vector entries, BaseScreen backScreen,
            int requestCode, String[] queryArgs) {
        // step records how far loading got, so the error log can show where it failed. Any
        // Throwable, including a bad queryArgs array or a mood value that cannot be parsed, makes
        // load return false.
        reset();

        listTitle = screenTitle;
        setIconAndTitle(icon, listTitle);

        int step = 0;

        try {
            // The caller's vector is kept as it is. onConfirm, showPhoto and callBack all read
            // entries by index from it.
            this.entries = entries;

            this.backScreen = backScreen;

            this.listType = requestCode;
            this.queryArgs = queryArgs;

            // add page widget
            ResultsScreen.getInstance().clearResults();
            append(ResultsScreen.getInstance());

            step = 3;

            // add all loaded widgets
            final int count = entries.size();

            for (int i = 0; i < count; i++) {
                step = 4;

                final XmlElement element = (XmlElement)entries.elementAt(i);

                // read item attributes from XML element
                String name = XmlUtils.getInstance().getValueOrDefault(
                        element, "owner", "");

                String info = XmlUtils.getInstance().getValueOrDefault(element, "caption", "");

                step = 5;

                String uploads = XmlUtils.getInstance().getValueOrDefault(element, "uploads", "0");

                String messages = XmlUtils.getInstance().getValueOrDefault(
                        element, "messages", "0");

                // banner image, if already cached
                step = 6;

                Image avatar = null;

                String url = getBannerUrl(element);

                // Only a banner that is already cached is used here, and it goes into the row's
                // badge slot while the wait icon stands in as the avatar. Banners that are not
                // cached are requested after the last preview arrives.
                if (ImageCache.isCached(url)) {
                    avatar = ImageCache.getCached(url);
                }

                step = 7;

                String viewers = XmlUtils.getInstance().getValueOrDefault(element, "viewers", "0");

                String moodId = XmlUtils.getInstance().getValue(element, "moodid");

                // With no moodid, the user's own entry (id equal to the widget id) gets the mood
                // stored under the key in KeyValueStore, defaulting to "0". Every other entry gets
                // "0".
                if (null == moodId) {
                    step = 8;

                    String id = XmlUtils.getInstance().getValue(element, "id");

                    if (id != null && id.equals(RequestQueue.getInstance().getWidgetId())) {
                        // use default mood for self
                        int defaultIndex = Integer.parseInt(KeyValueStore.getInstance()
                                .getOrDefault("mood_ID_Wauwwee_27", "0"));

                        moodId = SettingsScreen.getInstance().getMoodId(defaultIndex);
                    }
                    else {
                        moodId = "0";
                    }
                }
                step = 9;
                final int moodIndex = SettingsScreen.getInstance().findMoodIndex(moodId);

                step = 10;

                String points = XmlUtils.getInstance().getValueOrDefault(element, "points", "0");

                // A missing rankid or one that is not a number gives rank 0. The constructor then
                // clamps the value into range.
                final int rankIndex = Util.parseIntOr(XmlUtils.getInstance().getValue(element, "rankid"), 0, null);

                String online = XmlUtils.getInstance().getValueOrDefault(element, "isonline", "false");
                // Compared after toLowerCase, so "TRUE" also counts as online, while a missing
                // attribute counts as offline.
                final boolean isOnline = online.toLowerCase().equals("true");

                // call the constructor
                append(new ContactRow(Icons.waitIcon,
                        avatar, name, info, moodIndex, uploads, messages, viewers,
                        rankIndex, points, isOnline));

                step = 11;

                // request the first preview; the others follow one by one
                if (i == 0) {
                    step = 12;
                    // The URL built here must match the one callBack rebuilds from the same
                    // element and index, because that match is how a reply is tied to its row.
                    final String request = getPreviewUrl(element, i);

                    step = 13;
                    RequestQueue.getInstance().enqueue(20, request, this, false);
                }

                step = 14;
            }

            step = 12;
            // queryArgs[2] holds the page number counted from zero. Page 1 shows " # 2" in the
            // title.
            pageIndex = Integer.parseInt(queryArgs[2]);

            step = 121;

            if (pageIndex > 0) {
                step = 122;

                // append page number to title
                setIconAndTitle(getIcon(), getTitle() + " # " + (pageIndex + 1));
            }

            // pager item
            step = 123;

            // Lists loaded with request code 56 get no pager.
            if (requestCode != 56) {
                updatePager(count);
            }
        }
        catch (Throwable ex) {
            Log.errorWithTrace(this, "WidgetList.init(): " + step, ex);
            return false;
        }

        step = 13;

        // list is initialized successfully
        return true;
    }

    /**
     * Appends the pager item to the list.
     */
    private void updatePager(final int count) {
        // An empty page shows a one-sided pager only from the second page on, so an empty first
        // page has no pager. A page with entries gets the two-sided pager.
        if (count < 1) {
            if (pageIndex >= 1) {
                pager.setDual(false);
                append(pager);
            }
        }
        else {
            pager.setDual(true);

            append(pager);
        }
    }

    private String listTitle;

    private String[] queryArgs;

    private BaseScreen backScreen;

    private int pageIndex;

    /**
     * Request code used to load further pages.
     */
    private int listType;

    /**
     * Looks up preview URL for given XML element.
     */
    private String getPreviewUrl(final XmlElement element, final int index) {
        // Adds "&format=2&i=<index>" and then decodes the ampersands. For example, "p?id=5" at
        // index 3 becomes "p?id=5&format=2&i=3".
        String url = XmlUtils.getInstance().getValueOrDefault(element,
                "preview", "");

        url = url + "&format=2";
        url = url + "&i=" + index;

        return Codec.getInstance().decodeAmpersands(url);
    }

    /**
     * Item 0 opens ResultsScreen. A ContactRow at item n uses entry n-1. Anything else is the
     * pager: Next loads the following page, and Previous goes back a page, or leaves the list when
     * already on the first page.
     */
    protected void onConfirm() {
        final int index = getSelectedIndex();
        final Widget w = getSelectedItem();

        if (index == 0) {
            ResultsScreen.getInstance().open(this);
        }
        else if (w instanceof ContactRow) {
            final ContactRow row = (ContactRow)w;
            final XmlElement element = (XmlElement)entries.elementAt(index - 1);

            if (null == XmlUtils.getInstance().getChild(element, "notregisteredcontact")) {
                // The login is cut from the entry's photo URL, between "login=" and the next "&".
                // The request with code 6 is answered in callBack.
                final String request = XmlUtils.getInstance().getValue(element, "photo");

                final String login = XmlUtils.getInstance().substringBetween(request, "login=", "&");

                WaitScreen.getInstance().show(this, Icons.picsIcon, row.getName());

                MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(),
                        1);

                RequestQueue.getInstance().enqueue(6, new Object[] { login, new Integer(1) },
                        this, true);
            }
            else {
                // Unregistered contact: a confirmation box is shown with this list as its
                // listener. Its Back result and its confirm result both come back through
                // callBack.
                final String from = XmlUtils.getInstance().getValue(element, "owner");
                final String[] msg = {"Do you really", "want to send", "an invitation to", from + "?"};
                MessageBox box = new MessageBox(Icons.addFriendIcon,
                        "Add friend", msg, this, Commands.backCommand, Commands.okCommand);

                MainCanvas.getInstance().pushScreen(box, 1);
            }
        }
        else if (pager.getValue() == "Next") {
            loadPage(listTitle, pageIndex + 1, 1);
        }
        else if (pageIndex > 0) {
            loadPage(listTitle, pageIndex - 1, 0);
        }
        else {
            onCommand(Commands.backCommand);
        }
    }

    /**
     * queryArgs is changed in place. For page 2, queryArgs[1] becomes "30" and queryArgs[2]
     * becomes "2". The reply goes to BrowseScreen rather than to this list, and the wait screen
     * title gets " # 3".
     */
    private void loadPage(String screenTitle, final int pageIndex, final int transition) {
        loadingMode = transition;

        // update query parameters
        queryArgs[1] = Integer.toString(10 * (pageIndex + 1));
        queryArgs[2] = Integer.toString(pageIndex);

        // set wait screen title
        if (pageIndex > 0) {
            screenTitle = screenTitle + " # " + (pageIndex + 1);
        }

        WaitScreen.getInstance().show(this, getIcon(), screenTitle);
        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), loadingMode);

        RequestQueue.getInstance().enqueue(listType, queryArgs,
                BrowseScreen.getInstance(), true);
    }

    protected int getMode() {
        return loadingMode;
    }

    /**
     * Transition mode passed to pushScreen. This code uses 1 to move forward and 0 to go back.
     */
    private int loadingMode = 1;

    protected void onCommand(Command c) {
        if (c == Commands.okCommand) {
            onConfirm();
        }
        else if (c == Commands.backCommand) {
            MainCanvas.getInstance().pushScreen(backScreen,
                    0);
        }
    }

    public void callBack(Object caller, Object results) {
        // Three kinds of call arrive here: request replies from RequestQueue, the Back result of
        // the confirmation box, and any other result, which is treated as confirming the
        // invitation.
        if (caller == RequestQueue.getInstance()) {
            if (entries == null) {
                // screen is disposed
                return;
            }

            // The operation code says which request this reply belongs to. The same code also
            // chooses the branch that handles it.
            final int reqcode = RequestQueue.getInstance().getOperation();

            if (reqcode == 20) {
                // photo preview is loaded
                int step = 0;
                try {
                    step = 1;
                    // If there are no bytes, or the image cannot be decoded, the row gets
                    // unknownIcon instead.
                    byte[] bytes = RequestQueue.getInstance().takeResponseBytes();

                    step = 2;
                    Image photo = Icons.unknownIcon;
                    if (bytes != null) {
                        try {
                            photo = Image.createImage(bytes, 0, bytes.length);
                            bytes = null;
                        }
                        catch (Throwable e) {
                            // keep the placeholder image
                        }
                        finally {
                            bytes = null;
                        }
                    }

                    step = 3;
                    boolean allPreviewsLoaded = false;

                    // For code 20 the request argument is the preview URL string. It is compared
                    // with the URL rebuilt for each entry.
                    final String requestArg = (String)RequestQueue.getInstance().getArgs();

                    // initialize thumbnail
                    step = 5;
                    // The search is bounded by both the entry count and the item count, so a list
                    // that was cleared or shortened does not index past its items.
                    for (int i = 0; entries != null && i < entries.size() && i < size(); i++) {
                        step = 6;
                        final XmlElement element = (XmlElement)entries.elementAt(i);

                        step = 7;
                        // set widget preview
                        final String request = getPreviewUrl(element, i);
                        step = 8;
                        if (request.equals(requestArg)) {
                            // populate widget with preview
                            step = 9;
                            final Widget w = getItem(i + 1); // pager at index 0
                            step = 10;
                            // Returning here stops the preview chain, because no further request
                            // is enqueued.
                            if (w == pager) { // handle unexpected index shift
                                return;
                            }
                            step = 11;
                            final ContactRow row = (ContactRow)w;

                            step = 12;
                            row.setAvatar(photo);

                            step = 13;
                            // Chains the next preview request. After the last entry it marks the
                            // page complete, and only then are banners requested.
                            if (i < entries.size() - 1) {
                                // load next picture preview
                                step = 14;
                                final XmlElement nextElement = (XmlElement)entries.elementAt(i + 1);
                                step = 15;
                                final String nextRequest = getPreviewUrl(nextElement, i + 1);

                                step = 16;
                                RequestQueue.getInstance().enqueue(20, nextRequest, this, false);
                                step = 17;
                            }
                            else {
                                // all previews from this page are loaded
                                step = 18;
                                allPreviewsLoaded = true;
                            }

                            step = 19;
                            break;
                        }

                        step = 20;
                    }

                    // request the banner images that are not cached yet
                    step = 21;
                    if (allPreviewsLoaded) {
                        step = 22;
                        final Vector loaded = new Vector(entries.size()); // list of sent requests (avoid duplicates)

                        step = 23;
                        for (int i = 0; entries != null && i < entries.size(); i++) {
                            step = 24;
                            final XmlElement entry = (XmlElement)entries.elementAt(i);

                            step = 25;
                            final String bannerUrl = getBannerUrl(entry);

                            step = 26;
                            if (bannerUrl.startsWith("http://")) {
                                step = 27;
                                if (!loaded.contains(bannerUrl)) {
                                    step = 28;
                                    if (!ImageCache.isCached(bannerUrl)) {
                                        step = 29;
                                        RequestQueue.getInstance().enqueue(34, bannerUrl, this, false);

                                        step = 30;
                                        loaded.addElement(bannerUrl);
                                        step = 31;
                                    }

                                    step = 32;
                                }

                                step = 33;
                            }

                            step = 34;
                        }

                        step = 35;
                    }

                    step = 36;
                }
                catch (java.lang.Exception e) {
                    Log.errorWithTrace(this, "error during receiving preview: " + step, e);
                }
            }
            else if (reqcode == 34) {
                // load banner image
                Image photo = null;
                // If the bytes are missing or cannot be decoded, photo stays null and no row
                // changes.
                byte[] b = RequestQueue.getInstance().takeResponseBytes();

                if (b != null) {
                    try {
                        photo = Image.createImage(b, 0, b.length);
                        b = null;
                    }
                    catch (Throwable e) {
                        // image stays null
                    }
                    finally {
                        b = null;
                    }
                }

                // set loaded banner for all entries using it
                if (photo != null) {
                    final String bannerUrl = (String)RequestQueue.getInstance().getArgs();
                    // The banner is cached and then set on every row that uses the same URL. For
                    // example, three entries sharing one banner need one request and get three
                    // badges.
                    ImageCache.cacheImage(bannerUrl, photo);

                    for (int i = 0; entries != null && i < entries.size(); i++) {
                        final XmlElement element = (XmlElement)entries.elementAt(i);
                        String url = getBannerUrl(element);

                        if (bannerUrl.equals(url)) {
                            final Widget w = getItem(i + 1); // pager at index 0

                            if (w != pager && i < size()) {
                                final ContactRow row = (ContactRow)w;
                                row.setBadge(photo);
                            }
                        }
                    }
                }
            }
            else if (reqcode == 6) {
                byte[] b = RequestQueue.getInstance().takeResponseBytes();

                // If the photo request returned nothing, a fixed placeholder image is requested
                // with code 21. That reply is also passed to showPhoto.
                if (null == b) {
                    // load placeholder
                    RequestQueue.getInstance().enqueue(21, "http://www.photoshare.example/w/v140/images/utc.gif", this, true);
                }
                else {
                    showPhoto(b);
                }
            }
            else if (reqcode == 21) {
                byte[] b = RequestQueue.getInstance().takeResponseBytes();
                showPhoto(b);
            }
            else if (reqcode == 54) {
                // Code 54 means the invitation request has finished, so the list is shown again.
                MainCanvas.getInstance().pushScreen(this, 1);
            }
        }
        else if (results == Commands.backCommand) {
            MainCanvas.getInstance().pushScreen(this, 0);
        }
        else {
            // invitation confirmed: send it to the selected contact
            final int index = getSelectedIndex();

            final XmlElement element = (XmlElement)entries.elementAt(index - 1);
            final String from = XmlUtils.getInstance().getValue(element, "owner");

            final String[] contact = FriendFinderScreen.getInstance().findContactEntry(from);

            if (contact == null) {
                Log.error(this, "contact not found: " + from);
                MainCanvas.getInstance().pushScreen(this, 0);
                return;
            }

            final String to = contact[1];

            String rs = "";

            if (contact.length > 2) {
                rs = contact[2];
            }

            if (rs.length() < 1) {
                rs = to;
            }

            if (rs.length() < 1) {
                Log.error(this, "no recipient for contact: " + from);
                MainCanvas.getInstance().pushScreen(this, 0);
                return;
            }

            WaitScreen.getInstance().show(this, Icons.addFriendIcon,
                    "Add friend");

            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), loadingMode);

            RequestQueue.getInstance().enqueue(54, rs, this, true);
        }
    }

    /**
     * Shows the profile page of the selected entry.
     */
    private void showPhoto(byte[] b) {
        // No bytes means a network error. Otherwise the selected entry fills WidgetPage.
        if (b == null) {
            HomeMenu.getInstance().showNetworkError(this);
            return;
        }

        int step = 1;

        try {
            step = 2;
            // Items are shifted by one because of the results widget. With no row selected,
            // WidgetPage is shown without being filled. An index past the end uses the last entry.
            int index = getSelectedIndex() - 1;

            step = 21;
            if (index < 0) {
                MainCanvas.getInstance().pushScreen(WidgetPage.getInstance(), 0);
                return;
            }

            step = 22;
            if (index >= entries.size()) {
                // fall back to the last entry
                step = 23;
                index = entries.size() - 1;
            }

            final XmlElement element = (XmlElement)entries.elementAt(index);

            step = 3;
            final String request = XmlUtils.getInstance().getValue(element, "photo");

            final String login = XmlUtils.getInstance().substringBetween(request, "login=",
                    "&");

            final String userId = XmlUtils.getInstance().getValue(element, "id");
            final String owner = XmlUtils.getInstance().getValue(element, "owner");
            final String caption = XmlUtils.getInstance().getValue(element, "caption");

            String moodId = XmlUtils.getInstance().getValue(element, "moodid");

            step = 4;

            // fallback to default mood
            if (null == moodId) {
                // The mood fallback matches the one in load: the user's own entry uses the stored
                // default mood, and every other entry uses "0".
                moodId = "0";

                if (userId != null && userId.equals(RequestQueue.getInstance().getWidgetId())) {
                    // use default mood for self
                    int defaultIndex = Integer.parseInt(KeyValueStore.getInstance()
                            .getOrDefault("mood_ID_Wauwwee_27", moodId));

                    moodId = SettingsScreen.getInstance().getMoodId(defaultIndex);
                }
            }

            step = 5;
            final int moodIndex = SettingsScreen.getInstance().findMoodIndex(moodId);

            step = 6;
            final String bannerUrl = getBannerUrl(element);

            step = 7;
            final String wid = XmlUtils.getInstance().getValue(element, "userid");

            step = 8;
            String txt = XmlUtils.getInstance().getValue(element, "isonline");

            if (null == txt) {
                txt = "false";
            }

            step = 9;
            final boolean isOnline = txt.trim().toLowerCase().equals("true");

            step = 10;
            // The favourite flag comes only from whether the screen title starts with "Favorites".
            boolean isFavorite = getTitle().startsWith("Favorites");

            step = 11;
            String rid = XmlUtils.getInstance().getValueOrDefault(element, "requestid", "");

            // populate view
            step = 12;
            // If populate returns false, a network error is shown instead of the profile page.
            boolean contactsPopulated = WidgetPage.getInstance().populate(this,
                    login, userId, wid, owner, caption, b, moodIndex, isFavorite, bannerUrl, isOnline,
                    rid);

            b = null;

            step = 13;

            // push profile page
            if (contactsPopulated) {
                MainCanvas.getInstance().pushScreen(WidgetPage.getInstance(), 1);
            }
            else {
                HomeMenu.getInstance().showNetworkError(this);
            }
        }
        catch (Exception ex) {
            Log.errorWithTrace(this, "WidgetList.showPhoto: " + step, ex);
            HomeMenu.getInstance().showNetworkError(this);
        }
    }

    /**
     * Returns the banner image URL of the given element.
     */
    private String getBannerUrl(final XmlElement element) {
        String url = XmlUtils.getInstance().getValue(element, "bannerlocation");

        if (url == null) {
            return "";
        }
        else {
            return url.trim();
        }
    }

    protected final void handleKeys() {
        super.handleKeys();

        // Holding left or right while the pager is selected switches its value. onConfirm then
        // pages in the direction it shows.
        if (leftHeld || rightHeld) {
            if (getSelectedItem() == pager) {
                // turn the page
                pager.toggle();
            }
        }
    }
}
