/*
 * Singleton HTTP client that fetches, posts and uploads data over javax.microedition connections,
 * with results returned as byte arrays or flags. Most members work through an
 * HttpConnectionWrapper held with its two streams in shared fields. Failures there are turned by
 * setError into a user-facing message and a code that callers read through getErrorMessage and
 * getErrorCode, and copy loops report progress to the wait screen. A second group of members
 * (postRaw, fetchContent, requestStatusCode) uses a plain HttpConnection in separate fields,
 * released by closeHttp. Because every call shares one instance, each request method first
 * releases whatever the previous call left open.
 */
package app.net;

import app.account.WaitScreen;
import app.core.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public class HttpClient {

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final HttpClient instance = new HttpClient();
    private HttpConnectionWrapper connection = null;
    private OutputStream requestStream = null;
    private InputStream responseStream = null;
    private String url;
    /**
     * Status of the last fetch, reset to -1 before each read so a failed read does not leave an
     * old code behind.
     */
    private int responseCode = -1;
    /**
     * When false, setError still records the message but skips writing to the log.
     */
    private boolean logErrors = true;
    private String errorMessage;
    /**
     * 1 for network failures and 0 for file failures in the shown calls; setError uses 0 to add
     * the failure detail to the message.
     */
    private int errorCode;
    /**
     * URLs containing one of these substrings after the first character are not logged on error.
     */
    private static final String[] ignoredErrorUrls = { "data=50x50", "widget.asp?command=title" };//$NON-NLS-1$ //$NON-NLS-2$
    /**
     * One 1024-byte chunk buffer shared by copyStream and copyStreamCounted.
     */
    private static final byte[] buffer = new byte[1024];
    /**
     * Running total of response bytes read by copyStreamCounted, added to on every call and never
     * reset here.
     */
    private long totalBytes;

    public final static HttpClient getInstance() {
        return HttpClient.instance;
    }

    private HttpClient() {

    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Opens a fresh read connection per attempt and returns the first status code obtained, or -1
     * if every attempt throws or repeatCount is zero or less. The finally block closes each
     * attempt's connection, including the successful one, before the loop breaks.
     */
    public int fetchStatus(final UrlBuilder url, final int repeatCount) {
        this.url = url.toString();

        int statusCode = -1;
        HttpConnection con = null;

        for (int i = 0; i < repeatCount; i++) {
            try {
                con = (HttpConnection) Connector.open(this.url, Connector.READ, true);
                statusCode = con.getResponseCode();
                break;
            } catch (final Throwable t) {
                // retry
            } finally {
                if (con != null) {
                    try {
                        con.close();
                    } catch (final IOException ignore) {
                    }
                    con = null;
                }
            }
        }

        return statusCode;
    }

    /**
     * GET with up to repeatCount attempts. It returns the body for status 200 or 500, and returns
     * null with errorMessage set when no attempt succeeds or the body cannot be read. For the
     * special URL cases below, and for an empty body, it returns null with no error set.
     */
    public byte[] fetch(final UrlBuilder url, final int mode, final int repeatCount) {
        // Also closes any connection a previous call left open, so the checks below see only this
        // call's state.
        setLogErrors(true);
        this.errorMessage = null;

        this.url = url.toString();
        Throwable lastError = null;

        for (int i = 0; i < repeatCount; i++) {
            // Only the last attempt's failure is reported, so the error is cleared at the start of
            // each try.
            lastError = null;
            try {
                this.connection = new HttpConnectionWrapper(this.url, mode);
                this.connection.setMethod("GET");//$NON-NLS-1$
                this.connection.setHeader("Connection", "close");//$NON-NLS-1$ //$NON-NLS-2$

                this.responseStream = this.connection.openInputStream();
                if (this.responseStream == null) {
                    throw new IOException();
                }

                this.responseCode = -1;
                try {
                    this.responseCode = this.connection.getResponseCode();
                } catch (final Exception e) {
                    throw new IOException("Unable to read response code: " + e.getMessage());//$NON-NLS-1$
                }
                // A 500 counts as a usable answer here, so its body is read and returned like a
                // 200.
                if (this.responseCode == HttpConnection.HTTP_OK || this.responseCode == HttpConnection.HTTP_INTERNAL_ERROR) {
                    // accepted response, body is read below
                } else if (this.url.indexOf("50x50") > 0 || this.responseCode == HttpConnection.HTTP_NOT_FOUND && this.url.indexOf("http://www.photoshare.example/upload/widget.") == 0 || this.responseCode == HttpConnection.HTTP_NOT_FOUND && this.url.indexOf("http://www.photoshare.example/upload/widget/widget.") == 0 || this.responseCode == HttpConnection.HTTP_MOVED_TEMP && this.url.indexOf("http://www.photoshare.example/w/v140/myphotowidget.asp") == 0) {
                    closeConnection();
                    return null;
                } else {
                    // Any other status becomes an exception, so the catch closes the connection
                    // and the loop tries again.
                    throw new IOException("Invalid response code: " + this.responseCode);//$NON-NLS-1$
                }
                // Reached only for 200 or 500, leaving connection and responseStream open for the
                // read below.
                break;
            } catch (final Throwable t) {
                lastError = t;
                closeConnection();
            }
        }

        // A null connection means every attempt failed, because the catch block's closeConnection
        // nulls it. With repeatCount of zero the loop never runs, lastError stays null, and the
        // same error is set.
        if (this.connection == null) {
            closeConnection();
            setError(this, 1, "Unable to open connection", this.url, lastError);//$NON-NLS-1$
            return null;
        }

        // The length only sizes the progress bar. When the server sends none, available() gives
        // the bytes readable without blocking, and if that also fails the copy clamps -1 to 1.
        int length = this.connection.getLength();
        if (length == -1) {
            try {
                length = this.responseStream.available();
            } catch (final IOException ignore) {
            }
        }

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            copyStreamCounted(this.responseStream, bos, length);
        } catch (final IOException e) {
            closeConnection();
            setError(this, 1, "Unable to read response", this.url, e);//$NON-NLS-1$
            return null;
        }

        byte[] buffer = bos.toByteArray();
        closeConnection();

        if (buffer == null || buffer.length == 0) {
            /* An empty body is returned as null without setting an error */
            return null;
        }

        if (this.responseCode == HttpConnection.HTTP_INTERNAL_ERROR) {
        }

        return buffer;
    }

    /**
     * Writes errorMessage and errorCode. A SecurityException or ConnectionNotFoundException gets a
     * fixed hint and returns before logging. Any other failure gets a generic message, or for code
     * 0 the text plus the throwable's description, then is logged unless logging is off or the URL
     * is filtered.
     */
    private void setError(final Object source, final int code, final String text, final String url, final Throwable t) {
        this.errorCode = code;

        if (t != null) {
            if (t instanceof SecurityException) {
                this.errorMessage = "Permission denied!";//$NON-NLS-1$
                return;
            } else if (t instanceof ConnectionNotFoundException) {
                this.errorMessage = "Please make sure that all other applications (browser) are closed!";//$NON-NLS-1$
                return;
            }
        }

        this.errorMessage = "Network error!"; //$NON-NLS-1$
        if (code == 0) {
            this.errorMessage = text + "\n" + Log.describeThrowable(t);//$NON-NLS-1$
        }

        if (this.logErrors) {
            if (shouldLogUrl(url)) {
                Log.errorWithTrace(source, text + " [" + url + "]", t);//$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Uses indexOf > 0, so a filter substring at the very start of the URL does not match. For
     * example, "x?data=50x50" is skipped, but a URL beginning with "data=50x50" is still logged.
     */
    private boolean shouldLogUrl(final String url) {
        for (int i = 0; i < ignoredErrorUrls.length; i++) {
            if (url.indexOf(ignoredErrorUrls[i]) > 0) {
                return false;
            }
        }

        return true;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Posts data as one multipart file part followed by the params fields. It returns true only
     * when everything is written and the server answers 200; every failure sets an error and
     * returns false. The finally block closes the connection on every path.
     */
    public boolean uploadBytes(final UrlBuilder url, final byte[] data, final String[][] params, final String contentType, final int mode) {
        setLogErrors(true);
        this.errorMessage = null;

        this.url = url.toString();
        boolean ok = false;
        try {
            final int length = data.length;

            final String declaration = "-----------------------------144321302924611\r\n" + "Content-Disposition: form-data; name=\"abc\"; filename=\"MyCamera.jpg\"\r\n"//$NON-NLS-1$
                    + "Content-Type: " + contentType + "\r\n" + "\r\n";//$NON-NLS-1$

            final String paramData = "\r\n" + buildMultipartFields(params) + "\r\n";//$NON-NLS-1$
            // Content-Length adds character counts of the text parts to the data length. It
            // matches the bytes written by getBytes only while each character of contentType and
            // the params encodes to a single byte.
            final long totalLength = declaration.length() + length + paramData.length();

            try {
                this.connection = new HttpConnectionWrapper(this.url, mode);
                this.connection.setMethod("POST");//$NON-NLS-1$

                this.connection.setHeader("Connection", "close");//$NON-NLS-1$ //$NON-NLS-2$
                this.connection.setHeader("Content-Type", "multipart/form-data; boundary=---------------------------144321302924611");//$NON-NLS-1$ //$NON-NLS-2$
                this.connection.setHeader("Content-Length", Long.toString(totalLength));//$NON-NLS-1$

                // The headers above must be set before the output stream opens, since opening it
                // starts the request.
                this.requestStream = this.connection.openOutputStream();
                if (this.requestStream == null) {
                    throw new IOException("output");//$NON-NLS-1$
                }
            } catch (final Throwable t) {
                setError(this, 1, "Unable to open connection", this.url, t);//$NON-NLS-1$
                return false;
            }

            try {
                this.requestStream.write(declaration.getBytes());
                copyStream(new ByteArrayInputStream(data), this.requestStream, data.length);
                this.requestStream.write(paramData.getBytes());
                this.requestStream.flush();
                // Reading the status completes the exchange; a non-200 status throws into the
                // catch below and the call reports a write failure.
                checkResponseCode();

                ok = true;
            } catch (final Throwable t) {
                setError(this, 1, "post(bytes) Unable to write output", this.url, t);//$NON-NLS-1$
                return false;
            }

            return ok;
        } finally {
            closeConnection();
        }
    }

    /**
     * Sends data as a form-urlencoded POST. When waitForResponse is false it checks for a 200 and
     * returns an empty array, so callers can tell success (non-null) from failure (null).
     * Otherwise it returns the response body, which must come with status 200 and be non-empty.
     */
    public byte[] fetchPost(final UrlBuilder urlBuilder, final byte[] data, final int mode, final boolean waitForResponse) {
        setLogErrors(true);
        this.errorMessage = null;

        this.url = urlBuilder.toString();
        byte[] responseBytes = null;

        try {
            int responseCode = -1;

            try {
                this.connection = new HttpConnectionWrapper(this.url, mode);
                this.connection.setMethod("POST");//$NON-NLS-1$
                this.connection.setHeader("Connection", "close");//$NON-NLS-1$//$NON-NLS-2$
                this.connection.setHeader("Content-Type", "application/x-www-form-urlencoded");//$NON-NLS-1$//$NON-NLS-2$
                this.connection.setHeader("Content-Length", Long.toString(data.length));//$NON-NLS-1$
            } catch (final Throwable t) {
                setError(this, 1, "Unable to open connection", this.url, t);//$NON-NLS-1$
                return null;
            }

            try {
                this.requestStream = this.connection.openOutputStream();
            } catch (final Throwable t) {
                setError(this, 1, "post(data) Unable to open output", this.url, t);//$NON-NLS-1$
                return null;
            }

            try {
                this.requestStream.write(data);
                this.requestStream.flush();
                if (!waitForResponse) {
                    checkResponseCode(); // no answer is read below
                }
            } catch (final Throwable t) {
                setError(this, 1, "post(data) Unable to write output", this.url, t);//$NON-NLS-1$
                return null;
            }

            if (!waitForResponse) {
                return new byte[0];
            }

            try {
                this.responseStream = this.connection.openInputStream();
            } catch (final Throwable t) {
                setError(this, 1, "post(data) Unable to open input", this.url, t);//$NON-NLS-1$
                return null;
            }

            try {
                responseCode = this.connection.getResponseCode();
            } catch (final Throwable t) {
                setError(this, 1, "Unable to read response code", this.url, t);//$NON-NLS-1$
                return null;
            }

            // Unlike fetch, a 500 is an error here, and setError receives a fresh IOException so
            // the log has a throwable to show.
            if (responseCode != HttpConnection.HTTP_OK) {
                setError(this, 1, "Invalid response code: " + responseCode, this.url, new IOException());//$NON-NLS-1$
                return null;
            }

            int length = this.connection.getLength();
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // The available() fallback sits inside the try, so a failure there is reported as
                // a read error.
                if (length == -1) {
                    length = this.responseStream.available();
                }
                copyStreamCounted(this.responseStream, bos, length);
            } catch (final IOException e) {
                setError(this, 1, "post(data) Unable to read response", this.url, e);//$NON-NLS-1$
                return null;
            }

            responseBytes = bos.toByteArray();
            closeConnection();
            // An empty body counts as a failure here, while fetch returns null silently for the
            // same case.
            if (responseBytes == null || responseBytes.length == 0) {
                setError(this, 1, "Empty response", this.url, null);//$NON-NLS-1$
                return null;
            }

        } finally {
            closeConnection();
        }

        return responseBytes;
    }

    /**
     * Uploads the file at filePath + fileName as a multipart part named "abc", followed by the
     * params fields, and returns true only on a 200 answer. File failures use error code 0 and
     * report the file path instead of the URL. The finally block closes the file stream, then the
     * file connection, then the HTTP connection.
     */
    public boolean uploadFile(final UrlBuilder url, final String filePath, final String fileName, final String[][] params, final String contentType, final int mode) {
        setLogErrors(true);
        this.errorMessage = null;

        this.url = url.toString();
        boolean ok = false;
        FileConnection fileInFile = null;
        InputStream fileInFileInputStream = null;
        int length = -1;

        try {
            final String fullPathFileName = filePath + fileName;
            try {
                fileInFile = (FileConnection) Connector.open(fullPathFileName, Connector.READ);
                // fileSize is cast to int for Content-Length and progress, so the count is right
                // only for files below 2^31 bytes.
                length = (int) fileInFile.fileSize();
            } catch (final Throwable t) {
                setError(this, 0, "Unable to open file", fullPathFileName, t);//$NON-NLS-1$
                return false;
            }

            final String declaration = "-----------------------------144321302924611\r\n" + "Content-Disposition: form-data; name=\"abc\"; filename=\"" + fileName + "\"" + "\r\n";

            final String fileId = "Content-Type: " + contentType + "\r\n" + "\r\n";

            final String paramData = "\r\n" + buildMultipartFields(params) + "\r\n";

            // The part header is split into declaration and fileId, and both are counted; the body
            // order is declaration, fileId, file bytes, paramData.
            final long totalLength = declaration.length() + fileId.length() + length + paramData.length();

            try {
                this.connection = new HttpConnectionWrapper(this.url, mode);
                this.connection.setMethod("POST");//$NON-NLS-1$

                this.connection.setHeader("Connection", "close");//$NON-NLS-1$ //$NON-NLS-2$
                this.connection.setHeader("Content-Type", "multipart/form-data; boundary=---------------------------144321302924611");//$NON-NLS-1$ //$NON-NLS-2$
                this.connection.setHeader("Content-Length", Long.toString(totalLength));//$NON-NLS-1$
            } catch (final Throwable t) {
                setError(this, 1, "Unable to open connection", this.url, t);//$NON-NLS-1$
                return false;
            }

            try {
                fileInFileInputStream = fileInFile.openInputStream();
            } catch (final Throwable t) {
                setError(this, 0, "Unable to open fileInputStream", fullPathFileName, t);//$NON-NLS-1$
                return false;
            }

            try {
                this.requestStream = this.connection.openOutputStream();
            } catch (final Throwable t) {
                setError(this, 1, "post(file) Unable to open output", this.url, t);//$NON-NLS-1$
                return false;
            }

            try {
                this.requestStream.write(declaration.getBytes());
                this.requestStream.write(fileId.getBytes());
                copyStream(fileInFileInputStream, this.requestStream, length);
                this.requestStream.write(paramData.getBytes());
                this.requestStream.flush();
                checkResponseCode();

                ok = true;
            } catch (final Throwable t) {
                setError(this, 1, "post(file) Unable to write output", this.url, t);//$NON-NLS-1$
                return false;
            }

            return ok;
        } finally {
            if (fileInFileInputStream != null) {
                try {
                    fileInFileInputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                fileInFileInputStream = null;
            }

            if (fileInFile != null) {
                try {
                    fileInFile.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                fileInFile = null;
            }

            closeConnection();
        }
    }

    /** Completes the exchange: an answer other than OK is an error. */
    private void checkResponseCode() throws IOException {
        final int code = this.connection.getResponseCode();
        if (code != HttpConnection.HTTP_OK) {
            throw new IOException("Invalid response code: " + code);//$NON-NLS-1$
        }
    }

    /**
     * Copies until end of stream, reporting bytes so far against length after each chunk of up to
     * 1024 bytes. Zero becomes 1 so the total given to the wait screen is never zero. The length
     * only scales progress; the loop reads until end of stream whatever its value.
     */
    private void copyStream(final InputStream is, final OutputStream os, int length) throws IOException {
        if (length == 0) {
            length = 1;
        }

        int totalRead = 0, read = 0;
        while ((read = is.read(HttpClient.buffer)) >= 0) {
            os.write(HttpClient.buffer, 0, read);
            totalRead += read;
            WaitScreen.getInstance().setProgress(length, totalRead);
            // Yields after each chunk so other threads, such as the one drawing the wait screen,
            // can run during long transfers.
            Thread.yield();
        }
    }

    /**
     * Same copy loop as copyStream, but any predicted length below 1 is clamped to 1, which covers
     * -1 for an unknown length, and the bytes read are added to totalBytes.
     */
    private void copyStreamCounted(final InputStream is, final OutputStream os, final int predictedLength) throws IOException {
        int length = predictedLength;
        if (length < 1) {
            length = 1;
        }

        int totalRead = 0, read = 0;
        while ((read = is.read(HttpClient.buffer)) >= 0) {
            Thread.yield();
            os.write(HttpClient.buffer, 0, read);
            totalRead += read;
            WaitScreen.getInstance().setProgress(length, totalRead);
        }

        this.totalBytes += totalRead;
    }

    /**
     * Builds one form-data part per params row, using row[0] as the field name and row[1] as the
     * value, then the closing boundary with a trailing "--". For example, {{"a","1"}} gives the
     * boundary line, Content-Disposition name="a", a blank line, "1", CRLF, and then the closing
     * line. params must not be null, and each row needs at least two entries.
     */
    private String buildMultipartFields(final String[][] params) {
        final StringBuffer fields = new StringBuffer();
        for (int i = 0; i < params.length; i++) {
            final String key = params[i][0];
            final String value = params[i][1];

            final String paramData = "-----------------------------144321302924611\r\n" + "Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n" + "\r\n" + value + "\r\n";

            fields.append(paramData);
        }

        fields.append("-----------------------------144321302924611--");

        return fields.toString();
    }

    /**
     * fetch, uploadBytes, fetchPost and uploadFile call this with true, so logging is switched
     * back on at the start of each of them, and any open connection is closed.
     */
    public void setLogErrors(final boolean logErrors) {
        this.logErrors = logErrors;
        closeConnection();
    }

    /**
     * Closes the request stream, the response stream, then the connection, nulling each field.
     * Close errors are swallowed, so calling it again, or with nothing open, does nothing.
     */
    public void closeConnection() {
        if (this.requestStream != null) {
            try {
                this.requestStream.close();
            } catch (final Throwable t) {
            }
            this.requestStream = null;
        }

        if (this.responseStream != null) {
            try {
                this.responseStream.close();
            } catch (final Throwable t) {
            }
            this.responseStream = null;
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (final Throwable t) {
            }

            this.connection = null;
        }
    }

    /**
     * State for the plain-HttpConnection methods, kept apart from the wrapper fields and released
     * only by closeHttp.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    private HttpConnection httpConnection;
    /**
     * Content-Type of the last 200 answer in fetchContent, read back through getContentType.
     */
    private String contentType;

    /**
     * POSTs body with each params row set as a request header (name, value), and returns the whole
     * response without checking the status code. On any failure it sets an error and returns null;
     * closeHttp runs before and after.
     */
    public byte[] postRaw(final String url, final String[][] params, final byte[] body) {
        closeHttp();
        try {
            this.httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            this.httpConnection.setRequestMethod("POST");

            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    this.httpConnection.setRequestProperty(params[i][0], params[i][1]);
                }
            }

            // Set after the caller's headers, so it overrides any Content-Length given in params.
            this.httpConnection.setRequestProperty("Content-Length", Integer.toString(body.length));

            this.outputStream = this.httpConnection.openOutputStream();
            this.outputStream.write(body);

            this.inputStream = this.httpConnection.openInputStream();

            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copyAll(this.inputStream, bos);

            return bos.toByteArray();

        } catch (final Throwable t) {
            setError(this, 1, "post(raw) failed", url, t);//$NON-NLS-1$
        } finally {
            closeHttp();
        }

        return null;
    }

    public String getContentType() {
        return this.contentType;
    }

    /**
     * GET with params as request headers, returning at most maxLength bytes of the body, or null
     * when nothing is read or on failure. If the Content-Type exactly equals one of formats, it
     * returns that type string's bytes instead of the body. A missing Location or Content-Type
     * header ends in the catch, which sets an error.
     */
    public byte[] fetchContent(final String url, final String[][] params, final String[] formats, final int maxLength) {
        closeHttp();

        try {
            this.httpConnection = (HttpConnection) Connector.open(url, Connector.READ, true);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    this.httpConnection.setRequestProperty(params[i][0], params[i][1]);
                }
            }

            final int responseCode = this.httpConnection.getResponseCode();
            if (responseCode == HttpConnection.HTTP_MOVED_TEMP) {
                final String newUrl = this.httpConnection.getHeaderField("Location");
                if (newUrl.startsWith("http://")) {
                    Thread.sleep(500);
                    final byte[] content = fetchContent(newUrl, params, formats, maxLength);
                    return content;
                }
            }

            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException("Invalid response code: " + responseCode);
            }

            this.contentType = this.httpConnection.getHeaderField("Content-Type");

            for (int i = 0; i < formats.length; i++) {
                if (this.contentType.equals(formats[i])) {
                    return this.contentType.getBytes();
                }
            }

            this.inputStream = this.httpConnection.openInputStream();
            final byte[] buffer = new byte[maxLength];
            int actuallyRead = 0, read;
            // Fills the buffer until it holds maxLength bytes or read returns 0 or -1. With
            // maxLength 100, reads of 60 and then 40 reach 100 and stop without another read.
            while (actuallyRead < maxLength && (read = this.inputStream.read(buffer, actuallyRead, maxLength - actuallyRead)) > 0) {
                actuallyRead += read;
            }
            if (actuallyRead < 1) {
                return null;
            }

            final byte[] result = new byte[actuallyRead];
            System.arraycopy(buffer, 0, result, 0, actuallyRead);

            return result;

        } catch (final Throwable t) {
            setError(this, 1, "Unable to fetch content", url, t);//$NON-NLS-1$
        } finally {
            closeHttp();
        }

        return null;
    }

    /**
     * Single attempt that returns the status code for url with params sent as headers, or -1 if
     * anything throws. Errors are not recorded.
     */
    public int requestStatusCode(final String url, final String[][] params) {
        closeHttp();

        int responseCode = -1;

        try {
            this.httpConnection = (HttpConnection) Connector.open(url, Connector.READ, true);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    this.httpConnection.setRequestProperty(params[i][0], params[i][1]);
                }
            }

            responseCode = this.httpConnection.getResponseCode();

        } catch (final Throwable t) {
        } finally {
            closeHttp();
        }

        return responseCode;
    }

    /**
     * Copies until end of stream using its own buffer, so it does not share the static buffer, and
     * returns the number of bytes copied.
     */
    private int copyAll(final InputStream is, final OutputStream os) throws IOException {
        int totalRead = 0;
        int read = 0;
        final byte[] buffer = new byte[1024];

        while ((read = is.read(buffer)) >= 0) {
            Thread.yield();
            os.write(buffer, 0, read);
            totalRead += read;
        }

        return totalRead;
    }

    /**
     * Closes the output stream, input stream and connection of the plain-HttpConnection methods,
     * nulling each so later calls start clean. A close failure is printed and the remaining
     * resources are still closed.
     */
    private void closeHttp() {
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            this.outputStream = null;
        }

        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            this.inputStream = null;
        }

        if (this.httpConnection != null) {
            try {
                this.httpConnection.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            this.httpConnection = null;
        }

    }
}
