/*
 * Holds a fixed set of icons as shared images, each fetched once through the inherited load method
 * from a resource key given as a string. Every field is a static final initialized in declaration
 * order the first time any member of the class is touched. All of the images are therefore
 * requested together at that moment, not when each is first drawn. The one sprite wraps a sheet of
 * 16 by 16 frames, and callers read the fields directly.
 */
package app.account;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.core.ImageCache;

/**
 * Extending the cache class lets the field initializers call load without qualification; the class
 * adds no behavior of its own.
 */
public final class Icons extends ImageCache {

    /**
     * The private constructor keeps the class from being instantiated, so the icons are reached
     * only through the static fields.
     */
    private Icons() {
    }

    /**
     * Each initializer runs once during class initialization. If a load call throws, the whole
     * class fails to initialize, and later reads of any field throw NoClassDefFoundError. The
     * trailing marker tells string-externalization tooling that the key is not text to translate.
     */
    public static final Image backIcon = load("back");//$NON-NLS-1$
    public static final Image okIcon = load("ok");//$NON-NLS-1$
    public static final Image uploadIcon = load("upload");//$NON-NLS-1$
    public static final Image signupIcon = load("signup");//$NON-NLS-1$
    public static final Image captionIcon = load("caption");//$NON-NLS-1$
    public static final Image exitIcon = load("exit");//$NON-NLS-1$
    public static final Image logoutIcon = load("logout");//$NON-NLS-1$
    public static final Image myPhotosIcon = load("myPhotos");//$NON-NLS-1$
    public static final Image messagesIcon = load("messages");//$NON-NLS-1$
    public static final Image chatroomIcon = load("chatroom");//$NON-NLS-1$
    public static final Image refreshIcon = load("refresh");//$NON-NLS-1$
    public static final Image imageIcon = load("image");//$NON-NLS-1$
    public static final Image folderIcon = load("folder");//$NON-NLS-1$
    public static final Image phoneIcon = load("phone");//$NON-NLS-1$
    public static final Image emailIcon = load("email");//$NON-NLS-1$
    public static final Image rotateRightIcon = load("rotateRight");//$NON-NLS-1$
    public static final Image rotateLeftIcon = load("rotateLeft");//$NON-NLS-1$
    public static final Image browseIcon = load("browse");//$NON-NLS-1$
    public static final Image setasIcon = load("setas");//$NON-NLS-1$
    public static final Image homeIcon = load("home");//$NON-NLS-1$
    public static final Image supportIcon = load("support");//$NON-NLS-1$
    public static final Image photoPrevIcon = load("photoPrev");//$NON-NLS-1$
    public static final Image photoNextIcon = load("photoNext");//$NON-NLS-1$
    /**
     * Resource keys need not match field names, as here and below, so find an image by the string
     * passed to load rather than by the field name.
     */
    public static final Image newMessageIcon = load("icon_new_message");//$NON-NLS-1$
    public static final Image newMessageSmallIcon = load("icon_new_message_small");//$NON-NLS-1$
    public static final Image unknownIcon = load("unknown");//$NON-NLS-1$
    public static final Image logoIcon = load("wauwee");//$NON-NLS-1$
    public static final Image mostRecentIcon = load("most_recent");//$NON-NLS-1$
    public static final Image mostRecentWidgetIcon = load("most_recent_widget");//$NON-NLS-1$
    public static final Image mostActiveWidgetIcon = load("most_active_widget");//$NON-NLS-1$
    public static final Image mostPopularWidgetIcon = load("most_popular_widget");//$NON-NLS-1$
    public static final Image countryIcon = load("country");//$NON-NLS-1$
    public static final Image settingsIcon = load("settings");//$NON-NLS-1$
    public static final Image favoritesIcon = load("favorites");//$NON-NLS-1$
    public static final Image friendIcon = load("friend");//$NON-NLS-1$
    public static final Image addFriendIcon = load("add_friend");//$NON-NLS-1$
    public static final Image removeFriendIcon = load("remove_friend");//$NON-NLS-1$
    public static final Image waitIcon = load("wait");//$NON-NLS-1$
    /**
     * The Sprite constructor cuts the loaded sheet into 16 by 16 frames, numbered left to right
     * and then top to bottom. A sheet whose width or height is not a multiple of 16 makes it throw
     * IllegalArgumentException, which fails class initialization. For example, a 64 by 32 sheet
     * gives eight frames, numbered 0 to 7. The sprite holds mutable state such as its current
     * frame and position, so every caller shares and alters the same instance.
     */
    public static final Sprite moodsSprite = new Sprite(load("moods"), 16, 16);//$NON-NLS-1$

    public static final Image commentsIcon = load("comments");//$NON-NLS-1$
    public static final Image prvmsgIcon = load("prvmsg");//$NON-NLS-1$
    public static final Image passwordIcon = load("password");//$NON-NLS-1$
    public static final Image picsIcon = load("pics");//$NON-NLS-1$
    public static final Image visitsIcon = load("visits");//$NON-NLS-1$
    public static final Image ranksIcon = load("ranks");//$NON-NLS-1$
    public static final Image errorIcon = load("error");//$NON-NLS-1$
    public static final Image avatarUnknownIcon = load("avatar_unknown");//$NON-NLS-1$
    public static final Image avatarEditorIcon = load("avatar_editor");//$NON-NLS-1$
    public static final Image avatarFaceIcon = load("avatar_face");//$NON-NLS-1$
    public static final Image avatarEyeIcon = load("avatar_eye");//$NON-NLS-1$
    public static final Image avatarHairIcon = load("avatar_hair");//$NON-NLS-1$
    public static final Image avatarMouthIcon = load("avatar_mouth");//$NON-NLS-1$
    public static final Image avatarNoseIcon = load("avatar_nose");//$NON-NLS-1$
    public static final Image colorIcon = load("color_icon");//$NON-NLS-1$
    public static final Image colorRedIcon = load("color_icon_red");//$NON-NLS-1$
    public static final Image colorGreenIcon = load("color_icon_green");//$NON-NLS-1$
    public static final Image colorBlueIcon = load("color_icon_blue");//$NON-NLS-1$
    public static final Image deleteIcon = load("delete");//$NON-NLS-1$
    public static final Image blockIcon = load("block");//$NON-NLS-1$
    public static final Image unblockIcon = load("unblock");//$NON-NLS-1$
    public static final Image onlineIcon = load("online");//$NON-NLS-1$
    public static final Image findIcon = load("find");//$NON-NLS-1$
    public static final Image reportIcon = load("report");//$NON-NLS-1$
    /**
     * A new icon is added as one more static final field, and its image is loaded with all the
     * others when the class initializes.
     */
    public static final Image cameraIcon = load("camera");//$NON-NLS-1$
}
