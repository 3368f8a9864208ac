/*
 * Stand-in camera: a capture player whose snapshot is the JPEG file named by the
 * system property wauwwee.camera.jpeg. The viewfinder shows nothing.
 */
package javax.microedition.media;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CapturePlayer extends BasicPlayer implements VideoControl {

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return "image/jpeg";
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public int getDisplayWidth() {
        return 160;
    }

    public int getDisplayHeight() {
        return 120;
    }

    public void setVisible(boolean visible) {
    }

    /**
     * Ignores imageType and returns the file's bytes unchanged, where a JSR-135 VideoControl
     * encodes the snapshot in the requested format.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String name = System.getProperty("wauwwee.camera.jpeg");
        try {
            return Files.readAllBytes(new File(name).toPath());
        } catch (Exception e) {
            throw new MediaException("No camera image: " + name);
        }
    }
}
