package app.account;

import ui.Carousel;
import ui.MainCanvas;

import app.core.Callback;
import app.core.CallbackQueue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * User interface for editing the user's avatar.
 */
public final class AvatarEditor extends Carousel implements Callback {
    /** Part images for display in the carousel. */
    private static final Image[] partImages = new Image[] {
        Icons.avatarFaceIcon,
        Icons.avatarEyeIcon,
        Icons.avatarHairIcon,
        Icons.avatarMouthIcon,
        Icons.avatarNoseIcon
    };

    /** Part names for display. */
    private static final String[] partNames = new String[] {
        "Face",
        "Eye",
        "Hair",
        "Mouth",
        "Nose"
    };

    /** Part keys for the part info service. */
    private static final String[] partKeys = new String[] {
        "avatar_faces",
        "avatar_eyes",
        "avatar_hairs",
        "avatar_mouths",
        "avatar_noses"
    };

    /** Part codes for the part info service. */
    private static final int[] partCodes = new int[] {
        100,
        200,
        300,
        400,
        500
    };

    /** Per-part flags passed to the part loader. */
    private static final boolean[] partFlags = new boolean[] {
        true,
        true,
        true,
        false,
        false
    };

    /** The singleton AvatarEditor instance. */
    private static final AvatarEditor instance = new AvatarEditor();

    /** The current gender of the avatar (M/F). */
    private String gender = "M";
    /** The current avatar. */
    private Image avatarImage;

    /**
     * Returns the singleton AvatarEditor instance.
     * @return the AvatarEditor instance.
     */
    protected static final AvatarEditor getInstance() {
        // The instance is declared after the part arrays, so static initialization has filled them
        // before the constructor runs; moving it above them would leave them null during
        // construction.
        return instance;
    }

    /** Constructor. */
    private AvatarEditor() {
        // nothing needed.
    }

    /**
     * Reloads the current avatar.
     */
    protected void reloadAvatar() {
        requestAvatar(gender);
    }

    /**
     * Requests the avatar from the server.
     * @param gender the gender of the avatar.
     */
    protected void requestAvatar(String gender) {
        // Clearing first makes onShow and callBack treat the avatar as missing until a new reply
        // decodes.
        avatarImage = null;
        this.gender = gender;
        WaitScreen.getInstance().show(PhotoScreen.getInstance(), Icons.avatarEditorIcon, "Edit Avatar");
        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
        String[] args = new String[] { RequestQueue.getInstance().getLogin(), "169x201" };
        // The reply reaches callBack and, matching none of its first three sources, is handled by
        // its last branch.
        RequestQueue.getInstance().enqueue(33, args, this, true);
    }

    /**
     * Clears the currently loaded avatar.
     */
    protected void clearAvatar() {
        avatarImage = null;
    }

    /**
     * Responds to the Carousel being shown.
     */
    public void onShow() {
        super.onShow();
        // With no avatar, the reload is deferred through CallbackQueue rather than requested here;
        // the CallbackQueue branch of callBack calls reloadAvatar.
        if (avatarImage == null) {
            CallbackQueue.getInstance().enqueue(this, null);
        }
    }

    /**
     * Handles the back command.
     * @param command the command selected.
     */
    protected void onCommand(Command command) {
        super.onCommand(command);
        if (command == Commands.backCommand) {
            MainCanvas.getInstance().pushScreen(SettingsScreen.getInstance(), 0);
        }
    }

    /**
     * Paints the screen contents to the specified graphics context.
     * @param g the graphics context.
     * @param x the x-offset.
     * @param y the y-offset.
     */
    public void drawContent(Graphics g, int x, int y) {
        PhotoScreen.getInstance().drawPhotoCell(g, avatarImage, null, "Edit Avatar", null, -1, x, y, 0L, false);
        paintCarousel(g, x);
    }

    /**
     * Returns the list of images for the carousel.
     * @return the part images.
     */
    protected Image[] getImages() {
        return partImages;
    }

    /**
     * Returns the list of text labels for the carousel.
     * @return the part labels.
     */
    protected String[] getLabels() {
        return partNames;
    }

    /**
     * Takes a service action in response to the carousel indexing
     * changing to a new image.
     * @param newIndex the new image index.
     */
    protected void onIndexChanged(int newIndex) {
        // Any stored gender other than "F" maps to "male".
        String gender = "male";
        if (this.gender.equals("F")) {
            gender = "female";
        }
        // partImages, partKeys, partCodes and partFlags are parallel: newIndex picks the same slot
        // in each, so all four must keep equal length and the same order.
        AvatarLoader.getInstance().load(getImages()[newIndex], getLabel(newIndex), partKeys[newIndex], gender, partCodes[newIndex], partFlags[newIndex], this, this);
    }

    /**
     * Responds to notification events. The AvatarEditor instance is added
     * to a service queue in order to listen for parts being loaded, or
     * the selected avatar being updated.
     * @param source the source of the event.
     * @param data the data associated with the event.
     */
    public void callBack(Object source, Object data) {
        // Part-load notifications need no action here.
        if (source == AvatarLoader.getInstance()) {
            return;
        }
        if (source == MainCanvas.getInstance().getErrorBox()) {
            PhotoScreen.getInstance().showPhoto(1, 0);
            return;
        }
        if (source == CallbackQueue.getInstance()) {
            reloadAvatar();
            return;
        }
        // Any other source is taken as the avatar request reply, with data a String status.
        String result = (String)data;
        PhotoScreen.getInstance().clearPhoto();
        // Reset so a failed or non-"ok" reply leaves null and falls through to the network error
        // below.
        avatarImage = null;
        final String okCode = "ok";
        if (result.startsWith(okCode)) {
            byte[] imageBytes = RequestQueue.getInstance().takeResponseBytes();
            // Catching Throwable also covers OutOfMemoryError while decoding; both outcomes drop
            // the byte array.
            try {
                avatarImage = Image.createImage(imageBytes, 0, imageBytes.length);
                imageBytes = null;
            } catch (Throwable t) {
                avatarImage = null;
                imageBytes = null;
            }
        }
        if (avatarImage == null) {
            HomeMenu.getInstance().showNetworkError(PhotoScreen.getInstance());
        } else {
            MainCanvas.getInstance().pushScreen(this, 1);
        }
    }
}
