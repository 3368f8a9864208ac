package app.account;

/**
 * Provides the texts shown by the screens.
 */
public final class Texts {
    /** Shown when the server reports a newer client. */
    public static final String newVersionMessage = "A new version of Wauwwee is available. Do you want to download it now?";
    /** Shown when a request fails. */
    public static final String[] networkError = { "Unable to reach the Wauwwee server.", "Please check your connection and try again." };
    /** Shown above the Login / Sign up choice. */
    public static final String[] MENU_ITEMS = { "You need to log in to use this feature.", "No account yet? Sign up, it is free!" };
    /** The search modes: nickname or photo caption. */
    public static final String[] searchByOptions = { "Nickname", "Caption" };
    /** Asks before sending a friend request. */
    public static final String[] addFriendPrompt = { "Do you want to add", "${username}", "to your friends?" };
    /** Asks before removing a friend. */
    public static final String[] removeFriendPrompt = { "Do you want to remove", "${username}", "from your friends?" };
    /** Shown after a friend request was sent. */
    public static final String[] friendRequestSent = { "Your friend request has been sent to", "${username}." };
    /** The terms and conditions of the sign up. */
    public static final String[] termsLines = { "By signing up you agree to the Wauwwee terms and conditions:", "Upload only photos you own, respect the other members and do not send spam." };
    /** Shown after the sign up. */
    public static final String[] congratsOptions = { "Your account has been created.", "Now upload your first photo!" };

    /** Private constructor. */
    private Texts() {
        // no-op
    }
}
