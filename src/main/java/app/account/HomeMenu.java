/*
 * Builds and drives the app's home menu, a single shared list screen whose entries depend on
 * whether the user is logged in, has a stored email only, or is a guest. buildMenu fills the list
 * from RequestQueue's login state and a pending friend-request count, and onConfirm sends each
 * entry to its screen or fires a RequestQueue operation. Most actions go to LoginScreen first when
 * there is no login. Responses come back through callBack and are told apart by RequestQueue's
 * current operation code. After the menu has been shown, run waits more than three seconds of tick
 * time and then frees cached images and page data once.
 */
package app.account;

import app.core.Callback;
import app.core.GameMidlet;
import app.core.ImageCache;
import app.core.TickScheduler;
import app.core.Util;
import app.net.HttpClient;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import storage.KeyValueStore;
import ui.BaseScreen;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.SpriteList;
import xml.XmlDocument;

public final class HomeMenu extends SpriteList implements Callback {
    private final IconTextItem photosItem;
    private final IconTextItem messagesItem;
    private final IconTextItem friendsItem;
    private final IconTextItem friendFinderItem;
    private final IconTextItem friendRequestsItem;
    private final IconTextItem favoritesItem;
    private final IconTextItem browseItem;
    private final IconTextItem moodItem;
    private final IconTextItem settingsItem;
    private final IconTextItem shareItem;
    private final IconTextItem logoutItem;
    private final IconTextItem loginItem;
    private final IconTextItem signUpItem;
    private final IconTextItem exitItem;
    private final IconTextItem supportItem;
    private final IconTextItem websiteItem;
    private final IconTextItem chatItem;
    /**
     * Created eagerly when the class loads, so the constructor's buildMenu(0) reads RequestQueue
     * and KeyValueStore state at that moment.
     */
    private static final HomeMenu instance = new HomeMenu();
    /**
     * Set by onConfirm just before openSettings and passed to SettingsScreen.loadSettings; true
     * when the mood entry, rather than Settings, was chosen.
     */
    private boolean moodMode;
    /**
     * Screen to return to when the network-error dialog's back command is used; set only by
     * showNetworkError.
     */
    private BaseScreen returnScreen;
    /**
     * Armed by onShow and cleared by run after one cache purge, so each showing purges at most
     * once.
     */
    private boolean refreshPending;
    /**
     * Tick time recorded in onShow; run measures the three-second delay before clearCaches from
     * this value.
     */
    private long lastActive;

    public static final HomeMenu getInstance() {
        return instance;
    }

    /**
     * Every item is built once and reused; buildMenu only clears the list and re-appends these
     * same objects, so text or blink state set on an item persists until it is set again.
     */
    private HomeMenu() {
        super(Icons.homeIcon, "Home");
        this.photosItem = new IconTextItem(Icons.picsIcon, "Photos");
        this.messagesItem = new IconTextItem(Icons.messagesIcon, "Messages");
        this.friendsItem = new IconTextItem(Icons.friendIcon, "Friends");
        this.friendFinderItem = new IconTextItem(Icons.findIcon, "Friend finder");
        this.friendRequestsItem = new IconTextItem(Icons.addFriendIcon, "Friend requests");
        this.favoritesItem = new IconTextItem(Icons.favoritesIcon, "Favorites");
        this.moodItem = new IconTextItem(Icons.moodsSprite, "", 0);
        this.browseItem = new IconTextItem(Icons.browseIcon, "Browse");
        this.settingsItem = new IconTextItem(Icons.settingsIcon, "Settings");
        this.shareItem = new IconTextItem(Icons.emailIcon, "Share");
        this.logoutItem = new IconTextItem(Icons.logoutIcon, "Logout");
        this.loginItem = new IconTextItem(Icons.countryIcon, "Login");
        this.signUpItem = new IconTextItem(Icons.signupIcon, "Sign up");
        this.exitItem = new IconTextItem(Icons.logoutIcon, "Exit");
        this.supportItem = new IconTextItem(Icons.supportIcon, "Support");
        this.websiteItem = new IconTextItem(Icons.countryIcon, "www.photoapp.example");
        this.chatItem = new IconTextItem(Icons.chatroomIcon, "Chat");
        buildMenu(0);
        addCommand(Commands.okCommand);
    }

    /**
     * Picks one of three layouts: a logged-in user gets the personal entries plus Logout, a user
     * with only a stored email gets the same entries ending in Exit with mood 0, and a guest gets
     * Chat, Browse, Login, Sign up, Support, website and Exit.
     */
    protected void buildMenu(int pendingCount) {
        clearItems();
        if (RequestQueue.getInstance().hasLogin()) {
            setIconAndTitle(Icons.homeIcon, RequestQueue.getInstance().getSenderName());
            this.logoutItem.setText("Logout " + RequestQueue.getInstance().getSenderName());
            append(this.photosItem);
            append(this.chatItem);
            append(this.messagesItem);
            // A positive count replaces the Friends entry with a blinking Friend requests entry;
            // for example a count of 3 shows "Friend requests (3)" with the icon blinking every
            // 500 ms, while 0 shows plain Friends.
            if (pendingCount > 0) {
                this.friendRequestsItem.setText("Friend requests (" + pendingCount + ")");
                this.friendRequestsItem.setIconBlink(Icons.addFriendIcon, 500L);
                append(this.friendRequestsItem);
            } else {
                append(this.friendsItem);
            }
            append(this.friendFinderItem);
            append(this.favoritesItem);
            // The stored mood must parse as an int, because Integer.parseInt throws on any other
            // text; a missing key falls back to mood 0.
            setMood(Integer.parseInt(KeyValueStore.getInstance().getOrDefault("mood_ID_Wauwwee_27", "0")));
            append(this.moodItem);
            append(this.browseItem);
            append(this.settingsItem);
            append(this.shareItem);
            append(this.supportItem);
            append(this.websiteItem);
            append(this.logoutItem);
            return;
        }
        // Entries shown here are the same as for a logged-in user, but each open method still
        // checks hasLogin, so choosing them leads to LoginScreen.
        if (RequestQueue.getInstance().hasStoredEmail()) {
            append(this.photosItem);
            append(this.chatItem);
            append(this.messagesItem);
            append(this.friendsItem);
            append(this.friendFinderItem);
            append(this.favoritesItem);
            setMood(0);
            append(this.moodItem);
            append(this.browseItem);
            append(this.settingsItem);
            append(this.shareItem);
            append(this.supportItem);
            append(this.websiteItem);
            append(this.exitItem);
            return;
        }
        append(this.chatItem);
        append(this.browseItem);
        append(this.loginItem);
        append(this.signUpItem);
        append(this.supportItem);
        append(this.websiteItem);
        append(this.exitItem);
    }

    /**
     * When enabled, the messages entry blinks a new-message icon every 500 ms and a shared blink
     * image is set on BaseScreen for all screens; when disabled, the plain icon returns with
     * interval -1 and the shared image is cleared.
     */
    protected void setMessageBadge(boolean enabled) {
        if (enabled) {
            this.messagesItem.setIconBlink(Icons.newMessageSmallIcon, 500L);
            BaseScreen.setBlinkImage(Icons.newMessageIcon);
        } else {
            this.messagesItem.setIconBlink(Icons.messagesIcon, -1L);
            BaseScreen.setBlinkImage(null);
        }
    }

    /**
     * The same index selects both the mood name from SettingsScreen and the frame of the mood
     * sprite, so it has to be valid for both.
     */
    protected void setMood(int moodIndex) {
        String moodName = SettingsScreen.getInstance().getMoodName(moodIndex);
        this.moodItem.setText("Mood: " + moodName);
        this.moodItem.setFrame(moodIndex);
    }

    /**
     * Any command is treated as confirming the selected entry; the constructor adds only
     * okCommand.
     */
    protected void onCommand(Command c) {
        onConfirm();
    }

    /**
     * Dispatches by identity of the selected item, so an entry's text can change without affecting
     * which branch runs.
     */
    protected void onConfirm() {
        IconTextItem item = (IconTextItem) getSelectedItem();
        if (item == this.photosItem) {
            if (RequestQueue.getInstance().hasLogin()) {
                PhotoScreen.getInstance().showDefaultPhoto();
                return;
            }
            LoginScreen.getInstance().showLogin(this, 0, Icons.picsIcon, "Photos");
        } else if (item == this.chatItem) {
            openChat();
        } else if (item == this.messagesItem) {
            openMessages();
        } else if (item == this.supportItem) {
            MessagesForm.getInstance().loadPage(this.supportItem.getIcon(), this.supportItem.getText(), "132401", this, 0);
        } else if (item == this.friendRequestsItem) {
            openFriends(51);
        } else if (item == this.friendsItem) {
            openFriends(46);
        } else if (item == this.friendFinderItem) {
            openFriendFinder();
        } else if (item == this.favoritesItem) {
            openFavorites();
        } else if (item == this.moodItem) {
            // Mood and Settings open the same screen; only this flag tells loadSettings which view
            // to prepare.
            this.moodMode = true;
            openSettings();
        } else if (item == this.settingsItem) {
            this.moodMode = false;
            openSettings();
        } else if (item == this.browseItem) {
            BrowseScreen.getInstance().setReturnScreen(this);
            MainCanvas.getInstance().pushScreen(BrowseScreen.getInstance(), 1);
        } else if (item == this.shareItem) {
            openShare();
        } else if (item == this.websiteItem) {
            WaitScreen.getInstance().show(this, this.websiteItem.getIcon(), this.websiteItem.getText());
            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
            // A logged-in user's login name is appended to the widget page address; otherwise the
            // plain login page is requested. The reply to operation 43 is handled in callBack.
            String url = RequestQueue.getInstance().hasLogin() ? "http://www.photoapp.example/w/v140/myphotowidget.asp?login=" + RequestQueue.getInstance().getLogin() : "http://www.photoapp.example/w/v140/login.asp";
            RequestQueue.getInstance().enqueue(43, url, this, true);
        } else if (item == this.logoutItem) {
            // Logout hands LoginScreen a null return screen and uses push mode 0, unlike Login
            // below, which returns to this menu with push mode 1.
            LoginScreen.getInstance().initState(null, 1, Icons.countryIcon, "Login");
            MainCanvas.getInstance().pushScreen(LoginScreen.getInstance(), 0);
        } else if (item == this.loginItem) {
            LoginScreen.getInstance().initState(this, 1, Icons.countryIcon, "Login");
            MainCanvas.getInstance().pushScreen(LoginScreen.getInstance(), 1);
        } else if (item == this.signUpItem) {
            SignUpScreen.getInstance().setReturnScreen(this);
            MainCanvas.getInstance().pushScreen(SignUpScreen.getInstance(), 1);
        } else if (item == this.exitItem) {
            GameMidlet.getInstance().exit();
        }
    }

    /**
     * Each open method follows the same pattern: with a login it opens or loads the target, and
     * without one it shows LoginScreen with this menu, a per-feature code, and the entry's icon
     * and title.
     */
    protected void openChat() {
        if (RequestQueue.getInstance().hasLogin()) {
            ChatListScreen.getInstance().load();
        } else {
            LoginScreen.getInstance().showLogin(this, 10, Icons.chatroomIcon, "Chat");
        }
    }

    protected void openMessages() {
        if (RequestQueue.getInstance().hasLogin()) {
            MessagesForm.getInstance().loadPage(Icons.messagesIcon, "Messages", RequestQueue.getInstance().getWidgetId(), this, 0);
        } else {
            LoginScreen.getInstance().showLogin(this, 3, Icons.messagesIcon, "Messages");
        }
    }

    protected void openShare() {
        if (RequestQueue.getInstance().hasLogin()) {
            MainCanvas.getInstance().pushScreen(ShareScreen.getInstance(), 1);
        } else {
            LoginScreen.getInstance().showLogin(this, 6, Icons.emailIcon, "Share");
        }
    }

    protected void openSettings() {
        if (RequestQueue.getInstance().hasLogin()) {
            SettingsScreen.getInstance().loadSettings(this.moodMode);
            MainCanvas.getInstance().pushScreen(SettingsScreen.getInstance(), 1);
        } else {
            LoginScreen.getInstance().showLogin(this, 5, Icons.settingsIcon, "Settings");
        }
    }

    protected void openFriends(int operation) {
        if (RequestQueue.getInstance().hasLogin()) {
            Image icon = Icons.friendIcon;
            String title = "Friends";
            if (operation == 51) {
                icon = Icons.addFriendIcon;
                title = "Friend requests";
            }
            WaitScreen.getInstance().show(this, icon, title);
            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
            // The first parameter is the screen title; the same three-part shape, with "10" and
            // "0" after the first value, is used by openFavorites and SearchScreen.
            String[] params = {title, "10", "0"};
            PhotoList.getInstance().reset();
            // Results go straight to BrowseScreen, not to this menu; PhotoList is reset first so
            // the new result list starts empty.
            RequestQueue.getInstance().enqueue(operation, params, BrowseScreen.getInstance(), true);
        } else {
            LoginScreen.getInstance().showLogin(this, 8, Icons.friendIcon, "Friends");
        }
    }

    protected void openFriendFinder() {
        if (RequestQueue.getInstance().hasLogin()) {
            // When requestContacts returns true, a wait screen covers the contact lookup;
            // otherwise the menu is pushed again.
            if (ContactPicker.getInstance().requestContacts(FriendFinderScreen.getInstance(), true)) {
                WaitScreen.getInstance().show(this, this.friendFinderItem.getIcon(), this.friendFinderItem.getText());
                MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
            } else {
                MainCanvas.getInstance().pushScreen(this, 1);
            }
        } else {
            LoginScreen.getInstance().showLogin(this, 9, Icons.findIcon, "Friend finder");
        }
    }

    protected void openFavorites() {
        if (RequestQueue.getInstance().hasLogin()) {
            WaitScreen.getInstance().show(this, Icons.favoritesIcon, "Favorites");
            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
            String[] params = {"Favorites", "10", "0"};
            PhotoList.getInstance().reset();
            // Unlike openFriends, this menu is the callback here; callBack then forwards the
            // operation 26 result to BrowseScreen.showResults with the favorites icon and title.
            RequestQueue.getInstance().enqueue(26, params, this, true);
            return;
        }
        LoginScreen.getInstance().showLogin(this, 4, Icons.favoritesIcon, "Favorites");
    }

    /**
     * The dialog's callback is this menu: its back command returns to returnTo, and any other
     * payload reaches the final branch of callBack, which exits the app.
     */
    protected void showNetworkError(BaseScreen returnTo) {
        this.returnScreen = returnTo;
        MainCanvas.getInstance().showDialog(Icons.errorIcon, "Network error!", Texts.networkError, this, Commands.backCommand, Commands.exitNowCommand);
    }

    /**
     * RequestQueue responses are told apart by the operation just completed; any other sender is
     * the network-error dialog.
     */
    public void callBack(Object sender, Object payload) {
        if (sender == RequestQueue.getInstance()) {
            int op = RequestQueue.getInstance().getOperation();
            if (op == 26) {
                BrowseScreen.getInstance().showResults(Icons.favoritesIcon, "Favorites", payload, this);
            } else if (op == 50) {
                handleCountResponse(payload);
            } else if (op == 43) {
                String result = (String) payload;
                // Only the exact text "true" in the operation 43 reply exits the app; any other
                // reply returns to the menu.
                if (result.equals("true")) {
                    GameMidlet.getInstance().exit();
                } else {
                    MainCanvas.getInstance().pushScreen(this, 0);
                }
            }
        } else if (payload == Commands.backCommand) {
            MainCanvas.getInstance().pushScreen(this.returnScreen, 0);
        } else {
            GameMidlet.getInstance().exit();
        }
    }

    /**
     * Turns an operation 50 reply into a count and rebuilds the menu with it. A null payload, a
     * parse failure or a non-numeric value gives 0, and a missing result element counts as "0".
     * For example, a result value of " 2 " is trimmed to "2", so the menu shows "Friend requests
     * (2)" and the method returns true; WidgetPage uses that return value to choose between the
     * friend-request list and the plain friends list.
     */
    protected boolean handleCountResponse(Object payload) {
        int count = 0;
        if (payload != null) {
            XmlDocument doc = new XmlDocument();
            if (doc.parseString((String) payload, HttpClient.getInstance().getUrl())) {
                String result = XmlDocument.getValue(doc.getRoot(), "result");
                if (result == null) {
                    result = "0";
                }
                count = Util.parseIntOr(result.trim(), 0, null);
            }
        }
        buildMenu(count);
        return count > 0;
    }

    /**
     * Runs every tick; for example, if the menu was shown at tick time 10000, the first run after
     * 13000 clears the caches and disarms the flag.
     */
    public void run() {
        super.run();
        if (this.refreshPending && TickScheduler.lastTickTime - this.lastActive > 3000) {
            this.refreshPending = false;
            clearCaches();
        }
    }

    public void onShow() {
        super.onShow();
        this.lastActive = TickScheduler.lastTickTime;
        this.refreshPending = true;
    }

    /**
     * Drops avatar, image cache, messages, current photo browser state, photo, upload bytes, photo
     * list and widget image, then asks the VM to collect, which frees memory held by screens that
     * are no longer shown.
     */
    public void clearCaches() {
        AvatarEditor.getInstance().clearAvatar();
        ImageCache.getInstance().clearCache();
        MessagesForm.getInstance().clearMessages();
        if (PhotoBrowser.getCurrent() != null) {
            PhotoBrowser.getCurrent().reset();
        }
        PhotoScreen.getInstance().clearPhoto();
        PhotoUploader.getInstance().clearBytes();
        PhotoList.getInstance().reset();
        WidgetPage.getInstance().clearImage();
        System.gc();
    }
}
