/*
 * Singleton that runs one photo upload at a time on its own thread. uploadBytes or uploadFile
 * store their arguments and a mode, then start a thread whose run waits one second, shows the wait
 * screen and enqueues request 8 for bytes or 7 for a file, passing the caption from CaptionForm. A
 * non-null uploadThread means busy, and run clears it once the request has been enqueued. callBack
 * handles the reply: a status starting with "ok" waits five seconds and resets PhotoScreen, any
 * other status opens an error box, and closing that box returns to returnScreen.
 */
package app.account;

import app.core.Callback;
import app.core.Log;
import app.core.TickScheduler;
import ui.BaseScreen;
import ui.MainCanvas;

/**
 * Uploads the captured photo to the server.
 */
public final class PhotoUploader implements Runnable, Callback {
    private static final PhotoUploader instance = new PhotoUploader();

    protected static final PhotoUploader getInstance() {
        return instance;
    }

    private PhotoUploader() {
    }

    private Thread uploadThread;
    private String fileName;
    private String caption;
    private byte[] photoBytes;

    /**
     * Upload mode: 0 = from bytes, 1 = from file.
     */
    private int uploadMode;

    /**
     * Screen to return to.
     */
    private BaseScreen returnScreen;

    /** Upload photo to server. */
    public void uploadBytes(byte[] bytes, BaseScreen returnScreen) {
        // While a thread is running, a new request is only logged and then dropped. uploadFile
        // returns false in the same case.
        if (uploadThread == null) {
            uploadThread = new Thread(this);

            photoBytes = bytes;
            uploadMode = 0;

            this.returnScreen = returnScreen;
            uploadThread.start();
        }
        else {
            Log.warning(this, "PhotoUploader(bytes) is busy (" + uploadMode + ")");
        }
    }

    /** Upload photo to server. */
    public boolean uploadFile(String fileName, String caption,
            BaseScreen returnScreen) {
        if (uploadThread == null) {
            uploadThread = new Thread(this);

            this.fileName = fileName;
            this.caption = caption;

            uploadMode = 1;

            this.returnScreen = returnScreen;
            uploadThread.start();

            return true;
        }
        else {
            Log.warning(this, "PhotoUploader(file) is busy (" + uploadMode + ")");
            return false;
        }
    }

    public void run() {
        try {
            // Waits one second before showing the wait screen and sending.
            Thread.sleep(1000);

            if (uploadMode == 1) {
                sendFile(fileName, caption);
            }
            else {
                sendBytes(photoBytes);
            }
        }
        catch (Throwable ex) {
            Log.errorWithTrace(this, "error in photo upload", ex);
            // Any failure opens an error box with this object as its listener. Closing the box
            // calls callBack, which returns to returnScreen.
            MainCanvas.getInstance().showError("Error!", "Upload photo", this);
        }
        finally {
            // Cleared once the request is enqueued or has failed, which lets the next upload
            // start.
            uploadThread = null;
        }
    }

    public void callBack(Object caller, Object results) {
        if (caller == RequestQueue.getInstance()) {
            // The reply is read as a status string. A prefix of "ok" means success.
            final String status = (String)results;

            if (status.startsWith("ok")) {
                // Pauses for 5000 ms before PhotoScreen goes back to its default photo.
                TickScheduler.sleepMillis(5 * 1000);

                PhotoScreen screen = PhotoScreen.getInstance();

                screen.resetRotation();

                screen.showDefaultPhoto();
            }
            else {
                MainCanvas.getInstance().showError("Error!", status, this);
            }
        }
        else if (caller == MainCanvas.getInstance().getErrorBox()) {
            MainCanvas.getInstance().pushScreen(returnScreen, 0);
        }
    }

    // upload the picture file to the server
    private void sendFile(String fileName, String caption) {
        // The file request carries the file name, the caption argument, and the caption currently
        // held by CaptionForm.
        String[] args = { fileName, caption, CaptionForm.getInstance().getCaption() };

        WaitScreen.getInstance().show(HomeMenu.getInstance(), Icons.uploadIcon,
                "Upload photo");

        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);

        RequestQueue.getInstance().enqueue(7, args, this, true);
    }

    private void sendBytes(byte[] b) {
        Object[] args = { b, CaptionForm.getInstance().getCaption() };

        WaitScreen.getInstance().show(HomeMenu.getInstance(), Icons.uploadIcon,
                "Upload photo");

        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);

        RequestQueue.getInstance().enqueue(8, args, this, true);
    }


    /**
     * Clears the uploaded bytes array.
     */
    protected void clearBytes() {
        // photoBytes is kept after an upload until this is called.
        photoBytes = null;
    }
}
