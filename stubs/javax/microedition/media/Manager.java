/*
 * Stand-in for MicroEmulator's Manager, which creates no capture player. It
 * answers "capture://" locators with a CapturePlayer, the camera stand-in.
 * Only the members the MIDlet calls are here.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
    private Manager() {
    }

    /**
     * A null protocol gives an empty array here, while MMAPI's Manager returns every supported
     * content type.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        if ("capture".equals(protocol)) {
            return new String[] { "image/jpeg" };
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://")) {
            return new CapturePlayer();
        }
        throw new MediaException("Unsupported locator: " + locator);
    }
}
