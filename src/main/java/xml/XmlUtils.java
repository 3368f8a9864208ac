/*
 * Offers shared helpers, through one eagerly created instance, for reading values from an
 * XmlElement tree and for cutting a string between two markers. Lookups walk the children in order
 * and take the first child whose name matches, returning null when nothing matches.
 */
package xml;

import app.core.Log;
import java.util.Enumeration;

public final class XmlUtils
{
    private static final XmlUtils instance = new XmlUtils();

    public static final XmlUtils getInstance()
    {
        return instance;
    }


    private XmlUtils()
    {
    }


    public String substringBetween(String s, String start, String close)
    {
        String res = null;
        int p0 = s.indexOf(start);
        if (p0 < 0) return null;
        // The search for close starts after start ends, so "a[x]b" with "[" and "]" gives "x"; a
        // missing marker gives null.
        int p1 = p0 + start.length();
        int p2 = s.indexOf(close, p1);
        if (p2 < 0) return null;
        try {
            res = s.substring(p1, p2);
        } catch (Throwable t) {
            Log.errorWithTrace(this, "Unable to parse xml:\n" + s, t);
        }
        return res;
    }


    public String getValueOrDefault(XmlElement element, String key, String defVal)
    {
        String res = getValue(element, key);
        if (res == null) res = defVal;
        return res;
    }

    public String getValue(XmlElement element, String key)
    {
        return getValueByPath(element, new String[]{key});
    }

    /**
     * Each piece descends into the first matching child only, so a later sibling with the same
     * name is never tried. A one-piece path returns that child's text, which may be null. An empty
     * array throws when the element has children.
     */
    public String getValueByPath(XmlElement element, String[] pieces)
    {
        String res = null;
        Enumeration e = element.getChildren().elements();
        while (e.hasMoreElements()) {
            XmlElement child = (XmlElement) e.nextElement();
            if (child.getName().equals(pieces[0])) {
                if (pieces.length == 1) {
                    res = child.getText();
                    break;
                }
                // recursive call
                String[] tmp = new String[pieces.length - 1];
                System.arraycopy(pieces, 1, tmp, 0, tmp.length);
                res = getValueByPath(child, tmp);
                break;
            }
        }

        return res;
    }

    /**
     * Returns the first direct child with that name, or null.
     */
    public XmlElement getChild(XmlElement element, String key)
    {
        XmlElement res = null;

        Enumeration e = element.getChildren().elements();
        while (e.hasMoreElements()) {
            XmlElement child = (XmlElement) e.nextElement();
            if (child.getName().equals(key)) {
                res = child;
                break;
            }
        }

        return res;
    }


}
