/*
 * Shows one user's widget page: a photo with name, caption, mood and an optional banner, and a
 * carousel of actions under it. populate decodes the photo, chooses the action set and starts
 * background requests for the caption and the widget page; the carousel then dispatches on the
 * chosen label. callBack routes every reply by RequestQueue's operation code, chaining requests
 * such as friend-request accept, then a count refresh, then the friends list. Dialogs that confirm
 * adding or removing a friend keep the operation to run in pendingAction until OK is chosen.
 */
package app.account;

import app.core.Callback;
import app.core.CallbackQueue;
import app.core.ImageCache;
import app.core.TickScheduler;
import app.core.Util;
import app.net.HttpClient;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.BaseScreen;
import ui.Carousel;
import ui.MainCanvas;
import ui.MessageBox;
import xml.XmlDocument;

/**
 * The singleton's page and user fields are overwritten on each populate, so only one widget page
 * exists at a time.
 */
public final class WidgetPage extends Carousel implements Callback {
    /**
     * Current photo page, reset to 1 on populate and sent with the profile key in operation 6.
     */
    private int page;
    private Image image;
    private String widgetId;
    private String userLogin;
    private String profileKey;
    private String caption;
    private String displayName;
    private BaseScreen returnScreen;
    private int moodIndex;
    private String bannerUrl;
    private boolean isOnline;
    private String requestId;
    private Image cachedImage;
    /**
     * Operation chosen by showConfirm, 48 to add or 49 to remove a friend, sent with userLogin
     * when the dialog's OK is chosen.
     */
    private int pendingAction;
    private long timestamp;

    /**
     * Menu arrays are static and replaced wholesale by updateMenus; getImages and getLabels return
     * them, so the carousel sees the latest set.
     */
    private static String[] menuLabels;
    private static Image[] menuIcons;

    protected static final WidgetPage getInstance() {
        return instance;
    }

    static {
        menuIcons = new Image[]{Icons.photoPrevIcon};
        menuLabels = new String[]{"Previous"};
    }

    private static final WidgetPage instance = new WidgetPage();

    private WidgetPage() {
        this.page = 1;
    }

    /**
     * Returns false when the image bytes do not decode; the fields assigned before the decode stay
     * updated, while the mood, banner, request id and page keep their earlier values. requestId
     * must not be null, because its length selects the menu set. The caption is requested with
     * operation 13 when none was given, or when the user is a favorite.
     */
    protected boolean populate(BaseScreen returnScreen, String profileKey, String widgetId, String userLogin, String displayName, String caption, byte[] imageBytes, int moodIndex, boolean isFavorite, String bannerUrl, boolean isOnline, String requestId) {
        this.returnScreen = returnScreen;
        this.profileKey = profileKey;
        this.widgetId = widgetId;
        this.userLogin = userLogin;
        this.displayName = displayName;
        this.caption = caption;
        loadImage(imageBytes);
        if (this.image == null) {
            return false;
        }
        this.moodIndex = moodIndex;
        this.cachedImage = null;
        this.bannerUrl = bannerUrl;
        this.requestId = requestId;
        this.page = 1;
        if (caption == null || isFavorite) {
            RequestQueue.getInstance().enqueue(13, new String[]{Integer.toString(this.page), profileKey}, this, true);
        }
        String url = "http://www.photoapp.example/w/v140/mywauwwee.asp?widgetid=" + widgetId;
        RequestQueue.getInstance().enqueue(29, url, this, false);
        // A non-empty requestId means this page answers a friend request, which adds Accept and
        // Deny entries.
        updateMenus(requestId.length() > 0, isFavorite);
        this.isOnline = isOnline;
        return true;
    }

    private void updateMenus(boolean hasRequestId, boolean isFavorite) {
        String favoriteLabel = "Add to favorites";
        if (isFavorite) {
            favoriteLabel = "Remove from favorites";
        }
        if (hasRequestId) {
            menuIcons = new Image[]{Icons.photoPrevIcon, Icons.photoNextIcon, Icons.messagesIcon, Icons.addFriendIcon, Icons.removeFriendIcon, Icons.favoritesIcon, Icons.blockIcon, Icons.unblockIcon, Icons.reportIcon, Icons.browseIcon, Icons.homeIcon};
            menuLabels = new String[]{"Previous", "Next", "Messages", "Accept friend request", "Deny friend request", favoriteLabel, "Block user", "Allow user", "Report abuse", "Browse", "Home"};
            // Index 3 is "Accept friend request" in the eleven-entry set, so the carousel opens on
            // it.
            setSelectedIndex(3);
            return;
        }
        // Without a request id there are ten entries, and index 3 becomes the combined "Add /
        // Remove friend" action.
        menuIcons = new Image[]{Icons.photoPrevIcon, Icons.photoNextIcon, Icons.messagesIcon, Icons.friendIcon, Icons.favoritesIcon, Icons.blockIcon, Icons.unblockIcon, Icons.reportIcon, Icons.browseIcon, Icons.homeIcon};
        menuLabels = new String[]{"Previous", "Next", "Messages", "Add / Remove friend", favoriteLabel, "Block user", "Allow user", "Report abuse", "Browse", "Home"};
    }

    protected void clearImage() {
        this.image = null;
    }

    /**
     * Any failure, including null bytes or undecodable data, is caught and leaves image null;
     * callers test image for null afterwards.
     */
    private void loadImage(byte[] imageBytes) {
        this.image = null;
        try {
            this.image = Image.createImage(imageBytes, 0, imageBytes.length);
        } catch (Throwable th) {
        }
    }

    /**
     * The timestamp is passed to drawPhotoCell. With no image, an entry is queued on
     * CallbackQueue, whose callback waits one second and then returns to the home menu.
     */
    public void onShow() {
        super.onShow();
        this.timestamp = TickScheduler.lastTickTime;
        if (this.image == null) {
            CallbackQueue.getInstance().enqueue(this, null);
        }
    }

    public void drawContent(Graphics g, int x, int y) {
        // The banner is taken from ImageCache once it appears there and kept afterwards; populate
        // clears it so a new user's banner is looked up again.
        if (this.cachedImage == null && this.bannerUrl != null && ImageCache.isCached(this.bannerUrl)) {
            this.cachedImage = ImageCache.getCached(this.bannerUrl);
        }
        PhotoScreen.getInstance().drawPhotoCell(g, this.image, this.cachedImage, this.displayName, this.caption, this.moodIndex, x, y, this.timestamp, this.isOnline);
        paintCarousel(g, x);
    }

    /**
     * The superclass handles the command first. On back, the photo is dropped before returning so
     * its memory can be freed.
     */
    protected void onCommand(Command c) {
        super.onCommand(c);
        if (c == Commands.backCommand) {
            clearImage();
            MainCanvas.getInstance().pushScreen(this.returnScreen, 0);
        }
    }

    protected Image[] getImages() {
        return menuIcons;
    }

    protected String[] getLabels() {
        return menuLabels;
    }

    /**
     * Labels are compared by reference against the same literals that updateMenus stores.
     * "Previous" moves to page + 1 and "Next" to page - 1, so on page 1 "Next" requests page 0,
     * which changePage turns into 10.
     */
    protected void onIndexChanged(int index) {
        String label = getLabel(index);
        if (label == "Previous") {
            changePage(this.page + 1);
        } else if (label == "Next") {
            changePage(this.page - 1);
        } else if (label == "Messages") {
            MessagesForm.getInstance().loadPage(Icons.messagesIcon, "Messages", this.widgetId, this, 0);
        } else if (label == "Add / Remove friend") {
            if (RequestQueue.getInstance().hasLogin()) {
                WaitScreen.getInstance().show(this, Icons.friendIcon, "Add / Remove friend");
                MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
                RequestQueue.getInstance().enqueue(47, this.userLogin, this, true);
            } else {
                LoginScreen.getInstance().showLogin(this, 1, Icons.friendIcon, "Add / Remove friend");
            }
        } else if (label == "Accept friend request") {
            // The icon at the chosen index, the accept or deny icon, is reused with the label as
            // the wait screen's header.
            Image icon = getImages()[index];
            WaitScreen.getInstance().show(this, icon, label);
            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
            RequestQueue.getInstance().enqueue(52, this.requestId, this, true);
        } else if (label == "Deny friend request") {
            Image icon = getImages()[index];
            WaitScreen.getInstance().show(this, icon, label);
            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
            RequestQueue.getInstance().enqueue(53, this.requestId, this, true);
        } else if (label == "Add to favorites" || label == "Remove from favorites") {
            if (RequestQueue.getInstance().hasLogin()) {
                // Operation 27 adds and 28 removes; the reply reopens HomeMenu's favorites list.
                int operation = label == "Add to favorites" ? 27 : 28;
                WaitScreen.getInstance().show(this, Icons.favoritesIcon, "Favorites");
                MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
                RequestQueue.getInstance().enqueue(operation, this.widgetId, this, true);
                return;
            }
            LoginScreen.getInstance().showLogin(this, 4, Icons.favoritesIcon, "Favorites");
        } else if (label == "Report abuse") {
            if (RequestQueue.getInstance().hasLogin()) {
                ReportAbuseScreen.getInstance().setWidgetId(this.widgetId);
                MainCanvas.getInstance().pushScreen(ReportAbuseScreen.getInstance(), 1);
                return;
            }
            LoginScreen.getInstance().showLogin(this, 1, Icons.reportIcon, "Report abuse");
        } else if (label == "Browse") {
            BrowseScreen.getInstance().setReturnScreen(this);
            MainCanvas.getInstance().pushScreen(BrowseScreen.getInstance(), 1);
        } else if (label == "Home") {
            MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 1);
        } else if (label == "Block user") {
            if (RequestQueue.getInstance().hasLogin()) {
                // Block and Allow need a non-blank widget id and login; otherwise the selection
                // does nothing and no screen changes.
                if (this.widgetId != null && this.widgetId.trim().length() > 0 && this.userLogin != null && this.userLogin.trim().length() > 0) {
                    WaitScreen.getInstance().show(this, Icons.blockIcon, "Block user");
                    MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
                    RequestQueue.getInstance().enqueue(38, new String[]{this.widgetId, this.userLogin}, this, true);
                    return;
                }
                return;
            }
            LoginScreen.getInstance().showLogin(this, 1, Icons.blockIcon, "Block user");
        } else if (label == "Allow user") {
            if (RequestQueue.getInstance().hasLogin()) {
                if (this.widgetId != null && this.widgetId.trim().length() > 0 && this.userLogin != null && this.userLogin.trim().length() > 0) {
                    WaitScreen.getInstance().show(this, Icons.unblockIcon, "Allow user");
                    MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
                    RequestQueue.getInstance().enqueue(39, new String[]{this.widgetId, this.userLogin}, this, true);
                    return;
                }
                return;
            }
            LoginScreen.getInstance().showLogin(this, 1, Icons.unblockIcon, "Allow user");
        }
    }

    private void changePage(int newPage) {
        // going below the first page wraps around to page 10
        if (newPage < 1) {
            newPage = 10;
        }
        this.page = newPage;
        WaitScreen.getInstance().show(this, Icons.picsIcon, this.displayName);
        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
        // Operation 6 carries the profile key and the page number; its reply is the photo bytes
        // for that page.
        RequestQueue.getInstance().enqueue(6, new Object[]{this.profileKey, new Integer(this.page)}, this, true);
    }

    /**
     * Checks run in order: the CallbackQueue entry queued by onShow, the error box, any other
     * MessageBox (the friend confirm dialog), and finally RequestQueue replies keyed by operation.
     */
    public void callBack(Object sender, Object payload) {
        if (sender == CallbackQueue.getInstance()) {
            TickScheduler.sleepMillis(1000L);
            MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 0);
        } else if (sender == MainCanvas.getInstance().getErrorBox()) {
            MainCanvas.getInstance().pushScreen(this, 0);
        } else if (sender instanceof MessageBox) {
            if (payload == Commands.backCommand) {
                MainCanvas.getInstance().pushScreen(this, 0);
                return;
            }
            BaseScreen dialog = (MessageBox) sender;
            WaitScreen.getInstance().show(this, dialog.getIcon(), dialog.getTitle());
            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
            // OK on the confirm dialog sends the stored add or remove operation with this user's
            // login.
            RequestQueue.getInstance().enqueue(this.pendingAction, this.userLogin, this, true);
        } else {
            int op = RequestQueue.getInstance().getOperation();
            if (op == 6) {
                byte[] bytes = RequestQueue.getInstance().takeResponseBytes();
                // No bytes for a later page falls back to page 1; no bytes on page 1 loads a fixed
                // fallback image through operation 21.
                if (bytes == null) {
                    if (this.page != 1) {
                        changePage(1);
                    } else {
                        WaitScreen.getInstance().show(this, Icons.picsIcon, this.displayName);
                        RequestQueue.getInstance().enqueue(21, "http://www.photoapp.example/w/v140/images/utc.gif", this, true);
                    }
                } else {
                    onImageLoaded(bytes);
                }
            } else if (op == 21) {
                onImageLoaded(RequestQueue.getInstance().takeResponseBytes());
            } else if (op == 13) {
                // The operation 13 reply becomes the caption directly, and the operation 29 reply
                // is ignored.
                this.caption = (String) payload;
            } else if (op != 29) {
                if (op == 27 || op == 28) {
                    HomeMenu.getInstance().openFavorites();
                } else if (op == 38 || op == 39) {
                    MainCanvas.getInstance().pushScreen(this, 1);
                } else if (op == 47) {
                    String xml = (String) payload;
                    if (xml == null) {
                        HomeMenu.getInstance().showNetworkError(this.returnScreen);
                        return;
                    }
                    boolean isFriend = false;
                    XmlDocument doc = new XmlDocument();
                    if (doc.parseString(xml, HttpClient.getInstance().getUrl())) {
                        String result = doc.getRoot().getText();
                        if (result == null) {
                            result = "false";
                        }
                        // Only a root text equal to "true", ignoring case and surrounding spaces,
                        // counts as already a friend, which offers removal (49); anything else,
                        // including a parse failure, offers adding (48).
                        isFriend = result.trim().toLowerCase().equals("true");
                    }
                    if (isFriend) {
                        showConfirm(Icons.removeFriendIcon, "Remove friend", Texts.removeFriendPrompt, 49);
                    } else {
                        showConfirm(Icons.addFriendIcon, "Add friend", Texts.addFriendPrompt, 48);
                    }
                } else if (op == 48) {
                    String xml = (String) payload;
                    XmlDocument doc = new XmlDocument();
                    if (!doc.parseString(xml, HttpClient.getInstance().getUrl())) {
                        HomeMenu.getInstance().showNetworkError(this.returnScreen);
                        return;
                    }
                    boolean success = false;
                    String result = doc.getRoot().getText();
                    if (result == null) {
                        result = "false";
                    }
                    // Here the text only needs to end in "true" in any case, and no trimming is
                    // done, so trailing spaces count as failure and return to the page.
                    if (result.toLowerCase().endsWith("true")) {
                        success = true;
                    }
                    if (success) {
                        String[] messages = Util.replaceAllInArray(Texts.friendRequestSent, "${username}", this.displayName);
                        MainCanvas.getInstance().showDialog(Icons.addFriendIcon, "Add friend", messages, this, Commands.okCommand);
                        return;
                    }
                    MainCanvas.getInstance().pushScreen(this, 1);
                } else if (op == 49) {
                    MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 1);
                } else if (op == 52) {
                    // Accepting or denying a request both refresh the pending count with operation
                    // 50. Its reply rebuilds the home menu and opens the friend-request list (51)
                    // while requests remain, otherwise the friends list (46).
                    RequestQueue.getInstance().enqueue(50, null, this, true);
                } else if (op == 53) {
                    RequestQueue.getInstance().enqueue(50, null, this, true);
                } else if (op == 50) {
                    HomeMenu.getInstance().openFriends(HomeMenu.getInstance().handleCountResponse(payload) ? 51 : 46);
                } else if (op == 5) {
                    MainCanvas.getInstance().pushScreen(this, 1);
                } else {
                    MainCanvas.getInstance().pushScreen(this, 1);
                }
            }
        }
    }

    /**
     * Shows the page as soon as the photo is decoded, then re-requests a missing or empty caption
     * and the widget page, as populate does.
     */
    private void onImageLoaded(byte[] imageBytes) {
        loadImage(imageBytes);
        MainCanvas.getInstance().pushScreen(this, 1);
        if (this.caption == null || this.caption.length() < 1) {
            RequestQueue.getInstance().enqueue(13, new String[]{Integer.toString(this.page), this.profileKey}, this, true);
        }
        String url = "http://www.photoapp.example/w/v140/mywauwwee.asp?widgetid=" + this.widgetId;
        RequestQueue.getInstance().enqueue(29, url, this, false);
    }

    /**
     * ${username} in each prompt line is replaced with the display name. The dialog's back returns
     * to this page, and OK runs the stored operation through callBack.
     */
    private void showConfirm(Image icon, String title, String[] message, int operation) {
        String[] lines = Util.replaceAllInArray(message, "${username}", this.displayName);
        this.pendingAction = operation;
        MessageBox dialog = new MessageBox(icon, title, lines, this, Commands.backCommand, Commands.okCommand);
        MainCanvas.getInstance().pushScreen(dialog, 1);
    }
}
