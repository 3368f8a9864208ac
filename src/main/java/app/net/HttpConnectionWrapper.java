/*
 * Picks one of two HTTP transports for each request and forwards calls to it: the platform
 * HttpConnection (mode 0) or a raw-socket SocketHttpConnection (mode 1). The socket transport is
 * allowed only on devices detected as Sony, where a static, process-wide mode starts at 1 and can
 * be flipped by toggleMode. Callers read that mode through getMode and pass it to the constructor.
 * Each instance holds one of the two connections, and the other methods delegate to whichever one
 * is set, returning -1 or null if neither is.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpConnectionWrapper {

    /**
     * Must stay above mode, because static initializers run in textual order and the initializer
     * of mode reads this value.
     */
    public static final boolean isSony = detectSony();

    private HttpConnection connection;
    private SocketHttpConnection socketConnection;

    /**
     * Shared by all callers: 1 on Sony devices and 0 otherwise, and only toggleMode changes it.
     */
    private static int mode = isSony ? 1 : 0;

    /**
     * True when the lowercased microedition.platform property contains "sony" or is exactly
     * "j2me". A missing property counts as empty, and any exception leaves the result false.
     */
    private static boolean detectSony() {
        boolean result = false;
        try {
            String platform = System.getProperty("microedition.platform");
            if (platform == null) {
                platform = "";
            }
            platform = platform.toLowerCase();
            if (platform.indexOf("sony") >= 0) {
                result = true;
            } else if (platform.equals("j2me")) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The parameter shadows the static mode field, so the downgrade below affects only this
     * instance. On a non-Sony device a requested 1 becomes 0. A value of 0 then opens the platform
     * connection with timeout notification enabled, and any other value builds a socket
     * connection.
     */
    public HttpConnectionWrapper(String url, int mode) throws IOException {
        if (mode == 1 && !isSony) {
            mode = 0;
        }
        if (mode == 0) {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        } else {
            socketConnection = new SocketHttpConnection(url);
        }
    }

    public void setMethod(String method) throws IOException {
        if (connection != null) {
            connection.setRequestMethod(method);
        } else if (socketConnection != null) {
            socketConnection.setMethod(method);
        }
    }

    public void setHeader(String name, String value) throws IOException {
        if (connection != null) {
            connection.setRequestProperty(name, value);
        } else if (socketConnection != null) {
            socketConnection.setHeader(name, value);
        }
    }

    /**
     * The long length is narrowed to int, and -1 means unknown; the socket transport always
     * reports -1.
     */
    public int getLength() {
        if (connection != null) {
            return (int) connection.getLength();
        } else if (socketConnection != null) {
            return (int) socketConnection.getLength();
        } else {
            return -1;
        }
    }

    public InputStream openInputStream() throws IOException {
        if (connection != null) {
            return connection.openInputStream();
        } else if (socketConnection != null) {
            return socketConnection.openInput();
        }
        return null;
    }

    public int getResponseCode() throws IOException {
        if (connection != null) {
            return connection.getResponseCode();
        } else if (socketConnection != null) {
            return socketConnection.getResponseCode();
        } else {
            return -1;
        }
    }

    public OutputStream openOutputStream() throws IOException {
        if (connection != null) {
            return connection.openOutputStream();
        } else if (socketConnection != null) {
            return socketConnection.openOutputStream();
        } else {
            return null;
        }
    }

    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        } else if (socketConnection != null) {
            socketConnection.close();
        }
    }

    /**
     * Non-Sony devices always get 0, so callers never request the socket transport there.
     */
    public static int getMode() {
        if (isSony) {
            return mode;
        }
        return 0;
    }

    /**
     * Flips between 0 and 1 on Sony devices only. It affects connections created afterwards, not
     * ones already open.
     */
    public static void toggleMode() {
        if (isSony) {
            if (mode == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
        }
    }

}
