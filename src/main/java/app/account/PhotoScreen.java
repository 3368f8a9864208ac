/*
 * Shows one server-side photo as a carousel screen with a caption banner, country flag and online
 * badge, and turns menu picks into requests on RequestQueue. Loading is asynchronous: showPhoto
 * puts up the wait screen and enqueues opcode 6. callBack decodes the reply, pushes this screen,
 * then asks for the caption (13), the country flag (34, unless cached) and a widget call (29). A
 * failed load falls back from a non-default index to photo 1, and from photo 1 to the fixed image
 * of opcode 20. The photo, caption and scroll state are written by callBack and painted by
 * drawContent.
 */
package app.account;

import app.core.Callback;
import app.core.CallbackQueue;
import app.core.ImageCache;
import app.core.TickScheduler;
import app.core.Util;

import storage.KeyValueStore;

import ui.Carousel;
import ui.MainCanvas;
import ui.GraphicsUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhotoScreen extends Carousel
        implements Callback, Runnable {

    /**
     * Carousel icons; they must stay in the same order as menuLabels, since the carousel index
     * selects from both arrays.
     */
    private static final Image[] menuIcons = new Image[] {
        Icons.photoPrevIcon,
        Icons.photoNextIcon,
        Icons.setasIcon,
        Icons.captionIcon,
        Icons.uploadIcon,
        Icons.rotateLeftIcon,
        Icons.rotateRightIcon,
        Icons.deleteIcon,
        Icons.browseIcon
    };

    /**
     * onIndexChanged matches these entries by reference against its own literals, so renaming a
     * label means changing the literal there too.
     */
    private static final String[] menuLabels = new String[] {
        "Previous",
        "Next",
        "Set as profile picture",
        "Change caption",
        "Upload",
        "Rotate left",
        "Rotate right",
        "Delete",
        "Browse"
    };

    private static final PhotoScreen INSTANCE = new PhotoScreen();

    /**
     * Set from the request's sender name and drawn as the first part of the caption banner; a null
     * or empty value hides the banner.
     */
    private String photoUrl = null;
    /**
     * Used as the mood sprite frame in the banner; a negative value shows the unknown-avatar icon
     * instead.
     */
    private int menuIndex = 0;
    private String caption = null; // caption for the image
    private Image photoImage; // decoded photo
    private Image countryFlag = null;
    /**
     * Server index of the current photo; 1 is the default photo, and every fallback targets it.
     */
    private int photoIndex = 1;
    /**
     * Reference time for caption scrolling: the caption starts scrolling 2000 ms after it.
     */
    private long photoTime;

    // caption scroll
    private Image captionImage;
    /**
     * Graphics of the off-screen caption buffer; it is recreated together with captionImage
     * whenever the photo width changes.
     */
    private Graphics captionGraphics;
    /**
     * Pixel offset by which the caption text is shifted left; a negative value places the text to
     * the right of its start.
     */
    private int captionScroll;
    /**
     * Cumulative rotation in degrees, sent whole with each rotate request: two left turns send
     * 180, and a left then a right send 0.
     */
    private int rotation = 0;


// -------------------------------------------------------------------------
// Constructor
// -------------------------------------------------------------------------

    protected static final PhotoScreen getInstance() {
        return INSTANCE;
    }

    private PhotoScreen() {
    }


// -------------------------------------------------------------------------
// Carousel implementation
// -------------------------------------------------------------------------

    protected Image[] getImages() {
        return menuIcons;
    }

    protected String[] getLabels() {
        return menuLabels;
    }


// -------------------------------------------------------------------------
// Photo management
// -------------------------------------------------------------------------

    protected void showDefaultPhoto() {
        showPhoto(1, 1);
    }

    protected void showPhoto(int index, int transition) {
        photoIndex = index;
        WaitScreen.getInstance().show(HomeMenu.getInstance(), 
                Icons.picsIcon, "Photos");
        MainCanvas.getInstance().pushScreen(
                WaitScreen.getInstance(), transition);
        // The reply arrives in callBack under opcode 6; the null first argument and the Integer
        // index form the request payload.
        RequestQueue.getInstance().enqueue(
                6, 
                new Object[] { null, new Integer(index) }, this, true);
    }

    private void decodeImage(byte[] data) {
        // Cleared first so that a failed decode, including null data, leaves null, which callBack
        // treats as a load failure.
        photoImage = null;
        try {
            photoImage = Image.createImage(data, 0, data.length);
        } catch (Throwable t) {
        }
    }

    public void onShow() {
        super.onShow();
        // Without a decoded photo the load goes through CallbackQueue, whose callback waits a
        // second and then calls showPhoto.
        if (photoImage == null) {
            CallbackQueue.getInstance().enqueue(this, null);
        } else {
            // reset the time so the caption waits before scrolling
            photoTime = TickScheduler.lastTickTime;
        }
    }

// -------------------------------------------------------------------------
// Content area
// -------------------------------------------------------------------------

    public void drawContent(Graphics g, int x, int y) {
        // On medium screens the banner is placed at the top whatever y is passed; the photo is
        // always drawn with the online badge.
        if (MainCanvas.IS_MEDIUM) {
            y = 0;
        }

        drawPhotoCell(g, photoImage, countryFlag, photoUrl, caption, menuIndex, x, y, photoTime, true);
        paintCarousel(g, x);
    }

    protected void drawPhotoCell(Graphics g, Image apic, Image flag, 
            String name, String data, int mood, int x, int y, long since, boolean isOnline) {
        // Nothing is drawn until a photo is decoded. Medium screens fix the banner at y 3, and
        // other screens move it 5 pixels down.
        if (apic == null) return;

        if (MainCanvas.IS_MEDIUM) {
            y = 3;
        } else {
            y += 5;
        }
        int captionHeight = Carousel.textOffset;
        int photoWidth = apic.getWidth();
        // The photo is centred horizontally on the screen width, offset by x.
        int photoX = x + (MainCanvas.SCREEN_WIDTH - photoWidth) / 2;

        if (name != null && name.length() > 0) {
            // the picture with name and mood
            if (captionImage == null || captionImage.getWidth() != photoWidth) {
                captionImage = Image.createImage(photoWidth, captionHeight);
                captionGraphics = captionImage.getGraphics();
                captionScroll = 0;
            }
            MainCanvas.getInstance().clipToScreen(captionGraphics);
            captionGraphics.setColor(0xFFFFAA);
            captionGraphics.fillRect(0, 0, photoWidth, captionHeight);
            // Measures the name, ": " and the caption together. When they and the mood sprite do
            // not fit in the photo width less 6, the text scrolls; otherwise it is drawn once
            // after the sprite.
            int nameWidth = Carousel.valueFont.measureWidth(name);
            if (data != null && data.length() > 0) {
                nameWidth += Carousel.valueFont.measureWidth(": " + data);
                name = name + ": ";
            }
            if (nameWidth + Icons.moodsSprite.getWidth() > photoWidth - 6) {
                // scrolling 
                int nx = photoWidth, sx = 3 + Icons.moodsSprite.getWidth();
                // drawText returns the x where the text ended, so the caption starts right after
                // the name, and nx below 0 means all of the text has left the banner.
                nx = Carousel.valueFont.drawText(captionGraphics, 
                        name, sx - captionScroll, 
                        (Carousel.textOffset - Carousel.valueFont.height) / 2);
                if (data != null && data.length() > 0) {
                    nx = Carousel.labelFont.drawText(captionGraphics, 
                            data, nx, 
                            (Carousel.textOffset - Carousel.labelFont.height) / 2);
                }
                // For 2000 ms after since, the text holds at offset 0, then moves 3 pixels per
                // frame. Once it has fully left, the offset becomes -photoWidth, which restarts it
                // just past the right edge: with a 176-pixel photo and a 16-pixel sprite, the name
                // restarts at 19 + 176 = 195.
                if (TickScheduler.lastTickTime - since > 2000) {
                    // move left
                    if (nx < 0) {
                        captionScroll = -photoWidth;
                    } else {
                        captionScroll += 3;
                    }
                } else {
                    captionScroll = 0;
                }
            } else {
                int nx = 3 + Icons.moodsSprite.getWidth();
                nx = Carousel.valueFont.drawText(captionGraphics, 
                        name, nx, (Carousel.textOffset - Carousel.valueFont.height) / 2);
                if (data != null && data.length() > 0) {
                    nx = Carousel.labelFont.drawText(captionGraphics, 
                            data, nx,
                            (Carousel.textOffset - Carousel.labelFont.height) / 2);
                }
            }

            // The finished banner is copied to the screen, and the mood sprite or placeholder is
            // painted over its left end.
            g.drawImage(captionImage, photoX, y, Graphics.TOP | Graphics.LEFT);
            if (mood >= 0) {
                Icons.moodsSprite.setPosition(photoX + 1, y + 1);
                Icons.moodsSprite.setFrame(mood);
                Icons.moodsSprite.paint(g);
            } else {
                g.drawImage(Icons.avatarUnknownIcon, photoX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            GraphicsUtil.drawRaisedFrame(g, photoX, y, photoWidth, captionHeight);

            MainCanvas.getInstance().clipToScreen(g);
        }
        
        // the big image
        y = y + captionHeight + 4;
        // Space for the banner is reserved even when none is drawn. The photo is cut to end 4
        // pixels above the screen bottom, with the cut split evenly between top and bottom. For
        // example, with a 320-pixel screen, y 40 and a 300-pixel photo, the height becomes 276 and
        // the image is drawn from y 28, hiding 12 pixels at each edge.
        int photoHeight = apic.getHeight();
        int bottom = MainCanvas.SCREEN_HEIGHT - 4;
        if (y + photoHeight > bottom) {
            // cut it to fit
            photoHeight = bottom - y;
        }

        // Clipping to the visible box hides the cut parts of the photo; clipToScreen afterwards
        // restores the clip for the frame and the overlays.
        g.setClip(photoX, y, photoWidth, photoHeight);
        g.setColor(0);
        g.fillRect(photoX, y, photoWidth, photoHeight);
        // center the cut image vertically
        int iy = y - (apic.getHeight() - photoHeight) / 2;

        g.drawImage(apic, x + (MainCanvas.SCREEN_WIDTH - photoWidth) / 2, iy, 
            Graphics.TOP | Graphics.LEFT);

        MainCanvas.getInstance().clipToScreen(g);
        GraphicsUtil.drawRaisedFrame(g, photoX, y, photoWidth, photoHeight);

        // The flag sits 4 pixels inside the photo's top-left corner, on a panel one pixel larger
        // than the image.
        if (flag != null) {
            int fx = photoX + 4;
            int fy = y + 4;
            GraphicsUtil.drawPanel(g, fx, fy, flag.getWidth() + 1, flag.getHeight() + 1);
            g.drawImage(flag, fx + 1, fy + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (isOnline) {
            g.drawImage(Icons.onlineIcon, photoX + photoWidth - 4, y + 4, Graphics.TOP
                    | Graphics.RIGHT);
        }
    }

    protected void resetRotation() {
        rotation = 0;
    }

    private void rotatePhoto(int degrees, Image icon, String text) {
        // Each turn adds to the running total and shows a wait screen that returns here; the reply
        // to opcode 10 reloads the default photo.
        rotation += degrees;
        WaitScreen.getInstance().show(this, icon, text);
        MainCanvas.getInstance().pushScreen(
                WaitScreen.getInstance(),
                1);
        RequestQueue.getInstance().enqueue(
                10, 
                new Integer(rotation), this, true);
    }

// -------------------------------------------------------------------------
// Callbacks
// -------------------------------------------------------------------------

    protected void onCommand(Command cmd) {
        super.onCommand(cmd);
        // Back returns to the home menu with transition 0.
        if (cmd == Commands.backCommand) {
            MainCanvas.getInstance().pushScreen(
                HomeMenu.getInstance(), 0);
        }
    }

    public void callBack(Object sender, Object data) {
        // Replies from RequestQueue are told apart by getOperation. The error box returns to the
        // home menu, and a CallbackQueue event reloads the current photo after a one-second pause.
        if (sender == RequestQueue.getInstance()) {
            String response = (String) data;
            int opcode = RequestQueue.getInstance().getOperation();
            if (opcode == 6) {
                // A reply without the "ok: " prefix counts as a failure: the default photo falls
                // back to the fixed image, and any other index falls back to the default photo.
                if (response == null || !response.startsWith("ok: ")) {
                    if (this.photoIndex == 1) {
                        this.fetchPhotoList();
                    } else {
                        this.showDefaultPhoto();
                    }
                } else {
                    // Bytes that do not decode to an image are handled like a failed request.
                    this.photoUrl = RequestQueue.getInstance().getSenderName();
                    this.decodeImage(RequestQueue.getInstance().takeResponseBytes());
                    if (photoImage == null) {
                        this.fetchPhotoList();
                    } else {
                        // show the photo
                        MainCanvas.getInstance().pushScreen(this, 
                                1);
                        // request the caption
                        String[] args = new String[] { 
                            Integer.toString(this.photoIndex), 
                            RequestQueue.getInstance().getLogin() };
                        // The caption request carries the photo index and the login; its reply
                        // lands in the opcode 13 branch.
                        RequestQueue.getInstance().enqueue(13, 
                                args, this, true);
                        loadCountryFlag();
                    }
                }
            } else if (opcode == 13) {
                this.caption = response;
                // Only the default photo's caption seeds the caption form.
                if (this.photoIndex == 1) { // default photo
                    CaptionForm.getInstance().setCaption(this.caption);
                }
            } else if (opcode == 35 ||
                    opcode == 10) {
                // After a delete (35) or a rotate (10), the default photo is reloaded.
                this.showDefaultPhoto();
            } else if (opcode == 29) { 
                // the widget response is ignored
            } else if (opcode == 45) {
                MainCanvas.getInstance().pushScreen(this, 
                        1);
            } else if (opcode == 20) {
                // Opcode 20 shows the fixed image as the photo with no caption; an undecodable
                // reply shows the network error instead.
                this.photoUrl = RequestQueue.getInstance().getSenderName();
                this.caption = null;
                this.decodeImage(RequestQueue.getInstance().takeResponseBytes());
                if (photoImage == null) {
                    HomeMenu.getInstance().showNetworkError(
                            HomeMenu.getInstance());
                } else {
                    // show the photo
                    MainCanvas.getInstance().pushScreen(this, 
                            1);
                    loadCountryFlag();
                }
            } else if ( opcode == 34) {
                // A flag reply is decoded and cached under the request arguments, which are the
                // flag URL built in loadCountryFlag, so the next load hits the cache. An
                // undecodable reply leaves the current flag in place.
                Image img = null;
                byte[] array = RequestQueue.getInstance().takeResponseBytes();
                if (array != null) {
                    try {
                    	img = Image.createImage(array, 0, array.length);
                    }
                    catch(Throwable t) {
                    	img = null;
                    }
                    finally {
                    	array = null;
                    }
                }

                if(img != null) {
                	ImageCache.cacheImage((String) RequestQueue.getInstance().getArgs(), img);
                    this.countryFlag = img;
                }
            }
        } else if (sender == MainCanvas.getInstance().getErrorBox()) {
            MainCanvas.getInstance().pushScreen(
                    HomeMenu.getInstance(), 0);
        } else if (sender == CallbackQueue.getInstance()) {
            try {
                // Waits one second before reloading; an interrupt only cuts the wait short.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            showPhoto(photoIndex, 0);
        }
    }

// -------------------------------------------------------------------------
// Private methods
// -------------------------------------------------------------------------

    private void loadCountryFlag() {
        // The stored country code defaults to 149 both when it is missing and when it cannot be
        // parsed. The name that CountryList returns for it becomes part of the flag URL.
        String cc = KeyValueStore.getInstance().getOrDefault(
                "country_code_Wauwwee_27", 
                Integer.toString(149));
        int code = Util.parseIntOr(cc, 149, "country");
        String countryName = CountryList.getInstance().getCountryName(code);
        // fetch the country flag
        String flagUrl = "http://www.portal.example/site/img/countries/" + 
                countryName + ".png";
        // A cached flag is shown at once; otherwise the opcode 34 reply sets countryFlag later,
        // while the photo is already visible.
        if (ImageCache.isCached(flagUrl)) {
            this.countryFlag = ImageCache.getCached(flagUrl);
        } else {
            // schedule a request
            RequestQueue.getInstance().enqueue(34, flagUrl, this, false);
        }
        // Each load also sends a widget request, whose reply the opcode 29 branch ignores.
        String url = "http://www.service.example/w/v140/mywidget.asp?" + 
            "widgetid=" + RequestQueue.getInstance().getWidgetId();
        RequestQueue.getInstance().enqueue(
                29, url, this, false);
    }

    private void fetchPhotoList() {
        WaitScreen.getInstance().show(HomeMenu.getInstance(), 
                Icons.picsIcon, "Photos");
        MainCanvas.getInstance().pushScreen(
                WaitScreen.getInstance(), 
                1);
        // Requests a fixed image as opcode 20, which callBack then shows as the photo.
        RequestQueue.getInstance().enqueue(20, 
    			"http://www.service.example/w/v140/images/utc.gif", this, true);
    }
    
     /**
      * Dropping the photo makes the next onShow reload it through CallbackQueue.
      */
     protected void clearPhoto() {
         this.photoImage = null;
     }

     /**
      * Sets the caption text.
      */
     protected final void setCaption(String caption) {
         this.caption = caption;
     }

     protected final void setMenuIndex(int index) {
         // The index also becomes the home menu's mood, and drawContent paints it as the mood
         // sprite frame.
         menuIndex = index;
         HomeMenu.getInstance().setMood(index);
     }

     protected void onIndexChanged(int index) {
         // "Previous" moves to photoIndex + 1, and "Next" moves to photoIndex - 1, except that
         // "Next" from the default photo 1 jumps to 10. From 1, Next gives 10 and then 9, while
         // Previous gives 2.
         String label = getLabels()[index];
         if (label == "Previous") {
             showPhoto(this.photoIndex + 1, 1);
         } else if (label == "Next") {
             if (this.photoIndex == 1) {
                 showPhoto(10, 1);
             } else {
                 showPhoto(this.photoIndex - 1, 1);
             }
         } else if (label == "Change caption") {
             CaptionForm.getInstance().setBackScreen(this);
             MainCanvas.getInstance().pushScreen(
                     CaptionForm.getInstance(),
                     1);
         } else if (label == "Upload") {
             // Upload opens a newly created browser that returns to this screen, not the shared
             // PhotoBrowser.
             PhotoBrowser browser = new PhotoBrowser(
                     "Upload photo", null, this);
             MainCanvas.getInstance().pushScreen(
                     browser, 1);
         } else if (label == "Rotate left") {
             rotatePhoto(90, Icons.rotateLeftIcon, label);
         } else if (label == "Rotate right") {
             rotatePhoto(-90, Icons.rotateRightIcon, label);
         } else if (label == "Delete") {
             // Delete sends the current index as opcode 35, and the reply reloads the default
             // photo.
             WaitScreen.getInstance().show(this, 
                     Icons.deleteIcon, label);

             MainCanvas.getInstance().pushScreen(
                     WaitScreen.getInstance(),
                     1);
             Integer id = new Integer(this.photoIndex);
             RequestQueue.getInstance().enqueue(
                     35, 
                     id, this, true);
         } else if (label == "Browse") {
             BrowseScreen.getInstance().setReturnScreen(this);
             MainCanvas.getInstance().pushScreen(BrowseScreen.getInstance(),
                     1);
         } else if (label == "Set as profile picture") {
             // Set-as sends the current index as opcode 45; the reply only shows this screen
             // again.
             WaitScreen.getInstance().show(this, 
                     Icons.setasIcon, label);

             MainCanvas.getInstance().pushScreen(
                     WaitScreen.getInstance(),
                     1);
             Integer id = new Integer(this.photoIndex);
             RequestQueue.getInstance().enqueue(
                     45, 
                     id, this, true);
         }
     }
}
