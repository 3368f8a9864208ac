/*
 * Builds a tree of XmlElement nodes from XML text and reads text values back out of it by element
 * name. parseString encodes a string as UTF-8 and passes it to parseStream. parseStream pulls
 * tokens from the shared XmlReader and keeps a stack of open elements. Each start tag nests under
 * the top of the stack, or goes through add when nothing is open, and each end tag pops it. root
 * is not reset before a parse, so a second parse into the same document attaches under the
 * existing root.
 */
package xml;

import app.core.Log;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public final class XmlDocument
{
    private XmlElement root;


    public void add(XmlElement element)
    {
        element.setDocument(this);
        // Only the first element added becomes root; any later one, such as a second top-level
        // element from parseStream, becomes a child of root.
        if (root == null) {
            root = element;
        } else {
            root.addChild(element);
        }
    }

    public XmlElement getRoot()
    {
        return root;
    }


    public String toString()
    {
        return (root != null ? root.toString() : "");
    }


    public boolean parseString(String xmlString, String context)
    {
        if (xmlString == null) return false;

        byte[] bytes = null;
        try {
            // Encoded as UTF-8 to match the UTF-8 reader in parseStream; the fallback uses the
            // platform default encoding, but the bytes are still decoded as UTF-8.
            bytes = xmlString.getBytes("UTF-8");
        } catch (Throwable t) {
            bytes = xmlString.getBytes();
        }
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);

        return parseStream(is, context);
    }


    public boolean parseStream(InputStream is, String context)
    {
        int debugPoint = 0;
        try {
            debugPoint = 1;

            // The reader is one shared instance, so configure is called first to clear state left
            // by an earlier parse; the two flags turn on attribute parsing and comment skipping.
            XmlReader r = XmlReader.getInstance();
            r.configure(true, true);

            debugPoint = 2;

            InputStreamReader isr = new InputStreamReader(is, "UTF-8");

            r.setInput(isr);

            debugPoint = 3;


            boolean more = true;
            boolean valid = true;
            int tokenId;

            // Stack of open elements; its top is the parent for new start tags and text.
            Vector elementStack = new Vector();

            long debugCount = 0;
            // upper bound on the number of tokens read
            long useForDebug = 10000;


            // The loop ends on END, on an error, or after 10000 tokens; in the last case valid is
            // returned as it stands, with a partial tree.
            do {
                tokenId = r.nextToken(context);

                switch (tokenId) {
                    case XmlReader.START_TAG: {
                        debugPoint = 4;

                        String tagName = r.getTagName();

                        XmlElement xe = new XmlElement(tagName);

                        int attributeCount = r.getAttributeCount();

                        for (int i = 0; i < attributeCount; i++) {
                            xe.setAttribute(r.getAttributeName(i), r.getAttributeValue(i));
                        }

                        if (elementStack.size() == 0) {
                            add(xe);
                            elementStack.addElement(xe);
                        } else {
                            ((XmlElement) elementStack.lastElement()).addChild(xe);
                            elementStack.addElement(xe);
                        }

                        break;
                    }


                    case XmlReader.END_TAG: {
                        debugPoint = 6;

                        String tagName = r.getTagName();
                        // An end tag with nothing open is ignored.
                        if (elementStack.size() > 0) {
                            debugPoint = 61;

                            XmlElement xe = (XmlElement) elementStack.lastElement();

                            debugPoint = 62;

                            String openName = xe.getName();
                            // A mismatch such as <a></b> stops the loop with a false result, but
                            // the element is still popped below.
                            if (!openName.equals(tagName)) {
                                Log.error(this, "Invalid XML format(" + context + "): " + openName + "!=" + tagName);
                                more = valid = false;
                            }

                            // Collapses an element whose sole child is an unnamed text node:
                            // <n>5</n> becomes n with text 5, kind SIMPLE_TEXT and no children,
                            // which is the text getValueByPath reads.
                            if (xe.getChildren().size() == 1) {
                                debugPoint = 63;
                                XmlElement xeSingleChild = (XmlElement) xe.getChildren().firstElement();
                                debugPoint = 64;
                                if (xeSingleChild.getName() == "") {
                                    xe.setText(xeSingleChild.getText());
                                    xe.setKind(XmlElement.SIMPLE_TEXT);
                                    xe.clearChildren();
                                }
                            }

                            debugPoint = 65;
                            elementStack.removeElement(elementStack.lastElement());

                            debugPoint = 66;
                        }
                        break;
                    }


                    case XmlReader.TEXT: {
                        debugPoint = 5;
                        if (r.isIgnoredText()) break;
                        String text = r.getText();
                        // With no open element, lastElement throws, and the catch below turns that
                        // into a false result.
                        XmlElement xml = new XmlElement("");
                        xml.setKind(XmlElement.SIMPLE_TEXT);
                        xml.setText(text);
                        ((XmlElement) elementStack.lastElement()).addChild(xml);
                        break;
                    }


                    case XmlReader.END: {
                        more = false;
                        break;
                    }


                    default: {
                        // Besides the four token codes, nextToken returns Integer.MIN_VALUE for a
                        // comment cut off by end of input; it is logged here and ends the parse as
                        // invalid.
                        Log.error(this, "XML ERROR(" + context + ")(debug: " + debugPoint + "): " + tokenId);
                        more = valid = false;
                        break;
                    }
                }
            } while (more && ++debugCount < useForDebug);
            return valid;
        } catch (Throwable t) {
            Log.errorWithTrace(this, "parse(" + context + "): Unable to parse stream (debug: " + debugPoint + ")", t);
            // Drops the partial tree and any root from earlier parses, so root is null after a
            // failure.
            if (root != null) {
                root.clearChildren();
                root = null;
            }
            return false;
        }
    }


    /**
     * TODO todo remove duplicate method (same in XmlUtils)
     */
    public static String getValue(XmlElement element, String key)
    {
        // A single key looks only at direct children of element.
        return getValueByPath(element, new String[]{key});
    }


    /**
     * TODO todo remove duplicate method (same in XmlUtils)
     */
    public static String getValueByPath(XmlElement element, String[] pieces)
    {
        // Follows only the first child named pieces[0]: for {"a","b"} it returns the text of the
        // first b under the first a. It returns null if that a has no b, even when a later a does.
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

}
