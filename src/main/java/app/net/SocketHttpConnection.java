/*
 * Sends an HTTP request over a plain socket connection instead of the platform HTTP stack. The
 * constructor splits the URL into host, port and path and seeds the default headers, and callers
 * may then add headers. openOutputStream connects, writes a POST request line and all headers, and
 * hands back the socket's output stream for the body. close releases the stream and socket and
 * clears the opened flag, so a later openOutputStream starts a new request.
 */
package app.net;

import app.core.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class SocketHttpConnection implements Connection {

    private final String url;
    private final String host;
    private final String port;
    private final String path;
    /**
     * Maps header names to values, and put replaces an existing name, so setHeader can override
     * the defaults. Hashtable enumeration order is not defined, so the headers go out in no fixed
     * order.
     */
    private final Hashtable headers = new Hashtable();

    private SocketConnection socket;
    private OutputStream out;
    /**
     * Set at the start of open and cleared by close, so a failed open can be retried.
     */
    private boolean opened = false;

    protected SocketHttpConnection(String url) {
        this.url = url;

        final String[] parts = parseUrl(url);
        this.host = parts[0];
        this.port = parts[1];
        this.path = parts[2];

        headers.put("Connection", "close");

        // The Host header omits the port only for 80; for example, port "8080" on host h gives
        // "h:8080".
        if (port.equals("80")) {
            headers.put("Host", host);
        } else {
            headers.put("Host", host + ":" + port);
        }
    }

    public static String[] parseUrl(String url) {
        final int urlPathOffset = 7;
        if (url.indexOf('/', urlPathOffset) < 0) {
            url += "/"; // no path: the root
        }
        final int pathStart = url.indexOf('/', urlPathOffset);
        String host = url.substring(urlPathOffset, pathStart); // skip the 7-char scheme prefix and cut the path
        final String path = url.substring(pathStart);

        String port = "80";

        final int portOffset = host.indexOf(':');
        if (portOffset > -1) {
            port = host.substring(portOffset + 1);            // cut port
            host = host.substring(0, portOffset);             // remove ":<port>" from host
        }

        return new String[]{host, port, path};
    }

    /**
     * Returns false without doing anything if the connection is already opened, and true once the
     * request head is sent. Headers changed after this point are not sent.
     */
    private boolean open() throws IOException {
        if (opened) {
            return false;
        }

        opened = true;

        final String hostUrl = "socket://" + this.host + ':' + this.port;
        // Security and connection-not-found errors are rethrown unchanged after cleanup. Anything
        // else is logged and replaced by a plain IOException that carries only the message.
        try {
            this.socket = (SocketConnection) Connector.open(hostUrl, Connector.READ_WRITE);
        } catch (SecurityException e) {
            close();
            throw e;
        } catch (ConnectionNotFoundException e) {
            close();
            throw e;
        } catch (Throwable t) {
            Log.errorWithTrace(this, "Unable to open socket connection: " + hostUrl, t);
            close();
            throw new IOException("Unable to open socket connection: " + hostUrl);
        }

        try {
            this.out = this.socket.openOutputStream();
            // The request line always uses POST, whatever setMethod was given. Strings are encoded
            // with the platform default charset.
            String request = "POST " + this.path + " HTTP/1.1\r\n";
            out.write(request.getBytes());

            for (final Enumeration keys=this.headers.keys(); keys.hasMoreElements(); ) {
                final String name = (String) keys.nextElement();
                final String value = (String) this.headers.get(name);
                request = name + ": " + value + "\r\n";
                out.write(request.getBytes());
            }

            // The blank line ends the header section, and the caller writes the body to the same
            // stream.
            out.write("\r\n".getBytes());
            out.flush();
        } catch (Throwable e) {
            Log.error(this, "Unable to send request! " + e);
            close();
            throw new IOException("Unable to send request! " + e);
        }

        return true;
    }

    protected InputStream openInput() throws IOException {
        return null;
    }

    /**
     * Errors while closing are ignored. The fields are nulled and opened is reset, so the object
     * can open a new socket later.
     */
    public void close() {
        if (this.out != null) {
            try {
                this.out.close();
            } catch (Exception ignore) {
                // NOP
            }
            this.out = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception ignore) {
                // NOP
            }
            this.socket = null;
        }
        this.opened = false;
    }

    public void setHeader(String name, String value) throws IOException {
        headers.put(name, value);
    }

    public int getResponseCode() throws IOException {
        return HttpConnection.HTTP_OK;
    }

    public long getLength() {
        // length is not known for socket responses
        return -1;
    }

    public void setMethod(String method) {
        // the request is always sent as POST
    }

    /**
     * Connects on the first call and returns the same stream on later calls until close.
     */
    protected OutputStream openOutputStream() throws IOException {
        if (!opened) {
            // This local shadows the field; open has already set the field to true by this point.
            final boolean opened = open();
            if (!opened) {
                return null;
            }
        }
        return this.out;
    }

}
