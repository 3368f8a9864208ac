/*
 * Runs a camera viewfinder and snapshot capture on a full-screen canvas, then hands the photo to
 * the uploader. All camera work happens on one worker thread, and captureMode selects whether it
 * starts the viewfinder or takes a snapshot. captureThread doubles as a busy flag: while it is
 * set, keyPressed ignores input and startWorker refuses a second job. The player and video control
 * are shared between the worker and the key handler. releaseCamera runs before each new player is
 * created, after each snapshot and when leaving for the browser. Status text is drawn straight
 * into the off-screen buffer by showMessages.
 */
package app.account;

import app.core.Callback;
import app.core.Log;

import ui.MainCanvas;
import ui.SoftKeys;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends GameCanvas 
        implements Runnable, Callback {

    /**
     * Owns the camera player; it is non-null only between a successful createPlayer in startCamera
     * and the next releaseCamera, which closes it.
     */
    private Player player; 
    private VideoControl videoControl;
    /**
     * Non-null while a worker job runs; run's finally block clears it, so key presses and new jobs
     * are accepted again even after a failure.
     */
    private Thread captureThread; 
    /**
     * Job for the worker: 0 starts the viewfinder, 1 takes and uploads a snapshot; it is set
     * before the thread starts so run reads the requested value.
     */
    private int captureMode;
    /**
     * True only after startCamera succeeded; releaseCamera resets it, so a later key press opens
     * the browser instead of taking a snapshot.
     */
    private boolean cameraReady = false;
    /**
     * Failure from the most recent snapshot attempt; run checks it for SecurityException to pick
     * the permission message.
     */
    private Throwable lastError;


// -------------------------------------------------------------------------
// Constructor
// -------------------------------------------------------------------------
    
    protected CameraCanvas() {
        // Passing false keeps key events delivered to keyPressed instead of suppressing them.
        super(false);
        setFullScreenMode(true); 
        cameraReady = false;
    }


// -------------------------------------------------------------------------
// Capture methods
// -------------------------------------------------------------------------
    
    protected void startCapture() {
        showMessages(new String[] { "Starting camera..." });
        // Mode 0 makes the worker call startCamera; the message stays in the buffer until the
        // video overlay covers it.
        startWorker(0);
    }
    
    // Starts the worker thread.
    private void startWorker(int mode) {
        // Only one job runs at a time: if a thread is still running, this call logs and drops the
        // request rather than queueing it.
        if (captureThread == null) {
            captureThread = new Thread(this);
            captureMode = mode;
            captureThread.start();
        } else {
            Log.error(this, "CaptureCanvas is busy");
        }
    }
    
    /**
     * This is the worker thread method. It performs <code>captureMode</code> 
     * action:
     * <li>starting of digital viewfinder;
     * <li>taking snapshot;
     */
    public void run() {
        try {
            if (captureMode == 0) {
                cameraReady = startCamera();
            } else if (captureMode == 1) {
                // Caches are cleared before the snapshot is encoded, and the camera is released
                // right after the attempt, before any error or upload screen is shown.
                HomeMenu.getInstance().clearCaches();
                byte[] snapshot = takeSnapshot();
                releaseCamera();
                if (snapshot == null) {
                    // A SecurityException stored by takeSnapshot means capture was refused; any
                    // other failure, or none recorded, gets the generic message. Passing this as
                    // the callback returns to the home menu once the error is dismissed.
                    if (this.lastError != null && lastError instanceof SecurityException) {
                        MainCanvas.getInstance().showError(
                            "Unable to take a photo!", 
                            "Permission denied!", this);
                    } else {
                        MainCanvas.getInstance().showError(
                                "Unable to take a photo!", 
                                "Please make sure that all other applications (browser) are closed!", this);
                    }
                } else {
                    // now upload it
                    WaitScreen.getInstance().show(HomeMenu.getInstance(), 
                            Icons.uploadIcon, "Upload photo");
                    // The wait screen is pushed before the upload starts, so the upload, which
                    // reports back to the home menu, runs behind it.
                    MainCanvas.getInstance().pushScreen(
                            WaitScreen.getInstance(), 
                            1);
                    PhotoUploader.getInstance().uploadBytes(snapshot, HomeMenu.getInstance());
                }
            }
        } catch (Throwable t) {
            Log.errorWithTrace(this, "run()", t);
        } finally {
            captureThread = null;                
        }
    }


/**
 * Starts the player and the video capturing. 
 * This will start the digital viewfinder if video capture is supported.
 * 
 * @return <code>true</code> if successful, <code>false</code> otherwise.
 */
private boolean startCamera() {
    // Closes any earlier player so that repeated starts never hold two capture players open.
    releaseCamera();
    try {
        String locator = "capture://video";
        // Uses the image capture locator if any capture content type contains "image", otherwise
        // video. If creating the chosen player throws, it falls back to video once, and a second
        // failure goes to the outer handler.
        String[] types = Manager.getSupportedContentTypes("capture");
        for (int i = 0; i < types.length; i++) {
            if (types[i].indexOf("image") >= 0) {
                locator = "capture://image";
            }
        }

        try {
            player = Manager.createPlayer(locator);
        } catch (Exception e) {
            player = Manager.createPlayer("capture://video");
        }

        // Must be realized to get VideoControl  
        player.realize(); 

        // Get VideoControl
        videoControl = (VideoControl) player.getControl("VideoControl");

        // Set up the VideoControl UI, we will do the positioning ourselves
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

        player.prefetch();

        // Start the capture
        player.start();
        
        try {
            // Full-screen display is optional: a device that rejects it keeps its own video size,
            // and the centring below still applies.
            videoControl.setDisplayFullScreen(true);
        } catch (Exception e) {
        }

        // Centres the overlay on the canvas: on a 240x320 canvas a 176x144 video lands at (32,
        // 88); a video larger than the canvas gets negative offsets.
        int width = this.videoControl.getDisplayWidth();
        int height = this.videoControl.getDisplayHeight();

        // position it at the center, (0, 0) is top left corner
        videoControl.setDisplayLocation(
                (this.getWidth() - width) / 2, 
                (this.getHeight() - height) / 2);
        // make sure it is visible
        videoControl.setVisible(true);

        return true;
    } catch (Throwable t) {
        // Any failure, including a null control from getControl, releases whatever was opened and
        // reports through the buffer. The method then returns false, so cameraReady stays false.
        releaseCamera();
        showMessages(new String[] {
            "Unable to start camera"
        });
    }
    return false;
}

    /**
     * Flushes the off-screen buffer to the display.
     */
    public void paint(Graphics g) {
        super.paint(g);
    }


    /**
     * Clears the whole buffer to black and centres each line in small bold white text, then draws
     * the back and OK icons in the bottom corners. A null entry leaves its line blank but still
     * takes up space. For example, on a 320-pixel height with a 16-pixel font, two lines start at
     * y = (320 - 32) / 2 = 144.
     */
    private void showMessages(final String[] messages) {
        Graphics g = getGraphics();
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        
        int y = (getHeight() - font.getHeight()*messages.length)/2;
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null) {
                int strW = font.stringWidth(messages[i]);
                g.drawString(messages[i], (getWidth() - strW)/2, y, Graphics.TOP|Graphics.LEFT);
            }
            y += font.getHeight();
        }
        g.drawImage(Icons.backIcon, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        g.drawImage(Icons.okIcon, getWidth(), getHeight(), Graphics.BOTTOM|Graphics.RIGHT);

        // serviceRepaints blocks until the pending repaint is done, so the text is on screen
        // before the caller goes on with slow camera work.
        repaint();
        serviceRepaints();
    }
    /**
     * Releases the video control and the player.
     */
    private void releaseCamera() {
        // Each release step swallows its own errors and the fields are nulled anyway, so this can
        // be called repeatedly and from failure paths.
        if (null != videoControl) {
            try {
                videoControl.setVisible(false);
            } catch (Throwable t) {
            } finally {
                videoControl = null;
            }
        }
        if (null != player) {
            try {
                player.stop();
            } catch (Throwable t) {
            }
            player.close(); 
            player = null;
        }
        cameraReady = false;
    }

    /**
     * Every key is ignored while a worker job runs. The left soft key leaves the camera for the
     * photo browser, which targets PhotoScreen. Any other key takes a snapshot when the viewfinder
     * is ready, and otherwise also opens the browser.
     */
    protected void keyPressed(int keyCode) {
        if (null == captureThread) { // do nothing during methods call
            if (keyCode == SoftKeys.LEFT_KEY) {
                this.releaseCamera();
                PhotoBrowser.getCurrent().load("Upload photo", 
                        null, PhotoScreen.getInstance());
                MainCanvas.getInstance().pushScreen(PhotoBrowser.getCurrent(),
                        -1);
            } else if (cameraReady) {
                startWorker(1);
            } else {
                MainCanvas.getInstance().pushScreen(PhotoBrowser.getCurrent(),
                        -1);
            }
        }
    }

    /**
     * Takes the snapshot - still image from the video stream.
     */
    private byte[] takeSnapshot() {
        // Tries four snapshot formats, from most to least specific: 320x240 JPEG, 160x120 JPEG,
        // JPEG at the device size, then the device default. A null result or an ordinary exception
        // moves on to the next try and leaves the last exception in lastError. A SecurityException
        // returns null at once. lastError is cleared first so an earlier failure cannot carry over
        // into this result.
        this.lastError = null;
        byte[] snapshot = null;
        // first try 320x240, jpeg    
        int w = 320;
        int h = 240;
        try {
            snapshot = encodeSnapshot("encoding=jpeg&width=" + w + "&height=" + h);
        } catch (SecurityException se) {
            this.lastError = se;
            return null;
        } catch (Exception t) {
            this.lastError = t;
        }                
        if (snapshot == null) {
            // second try 160x120, jpeg
            w = 160;
            h = 120;
            try {
                snapshot = encodeSnapshot("encoding=jpeg&width=" + w + "&height=" + h);
            } catch (SecurityException se) {
                this.lastError = se;
                return null;
            } catch (Exception t) {
                this.lastError = t;
            }                
        }
        if (snapshot == null) {
            // third try, autosize but jpeg
            try {
                snapshot = encodeSnapshot("encoding=jpeg");
            } catch (SecurityException se) {
                this.lastError = se;
                return null;
            } catch (Exception t) {
                this.lastError = t;
            }                
        }
        if (snapshot == null) {
            // fourth try, whatever the device wants to take
            try {
                // A null argument asks the video control for its default snapshot format.
                snapshot = encodeSnapshot(null);
            } catch (SecurityException se) {
                this.lastError = se;
                return null;
            } catch (Exception t) {
                this.lastError = t;
            }                
        }
        if (snapshot != null) {
            return snapshot;
        }
        return null;
    }
    
    private byte[] encodeSnapshot(final String args) throws Exception {
        return videoControl.getSnapshot(args);
    }

    /**
     * Callback for the error box shown by run: dismissing the capture error returns to the home
     * menu.
     */
    public void callBack(Object sender, Object data) {
        // show the home menu
        MainCanvas.getInstance().pushScreen(
                HomeMenu.getInstance(), 1);
    }

}
