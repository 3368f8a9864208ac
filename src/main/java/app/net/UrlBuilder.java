/*
 * Builds a URL in a StringBuffer, adding query parameters whose values are percent-encoded by the
 * shared Codec.
 */
package app.net;

public final class UrlBuilder {

    private StringBuffer buffer;

    public UrlBuilder(String url) {
        this.buffer = new StringBuffer(url);
    }

    public void addParam(String key, String value) {
        // Only a '?' after position 0 counts, so the first parameter gets '?' and later ones get
        // '&'; the key is appended unencoded: "/p" plus a="x y" and b="1" gives "/p?a=x%20y&b=1".
        if (buffer.toString().indexOf('?') > 0) {
            append("&");
        } else {
            append("?");
        }
        append(key);
        append("=");
        append(Codec.getInstance().encodeUrl(value));
    }

    public void append(String s) {
        // A null, including a null value passed back from encodeUrl, is written as the text null.
        if (s == null) { s = "null"; }
        buffer.append(s);
    }

    public String toString() {
        return buffer.toString();
    }

}
