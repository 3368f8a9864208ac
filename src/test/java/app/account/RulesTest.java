/*
 * Exercises the shared helpers directly, with fixed inputs and expected outputs. It covers text
 * replacement, the validators behind the sign-up and settings forms, version-number parsing, the
 * XML reader and the text codec. No screen or community server is started.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import app.core.Util;
import app.net.Codec;
import org.junit.Test;
import xml.XmlDocument;
import xml.XmlElement;
import xml.XmlUtils;

/** The rules the jobs rest on, without the host. */
public class RulesTest {
    private final RequestQueue queue = RequestQueue.getInstance();

    @Test
    public void replaceScansOnAfterEachMatch() {
        // Each "." becomes ".\n" and the scan resumes after the inserted text, so the dot inside
        // the replacement is not matched again; the space after the first sentence is kept.
        assertEquals("Wrong.\n Try again.\n", Util.replace("Wrong. Try again.", ".", ".\n"));
        // With no match, the input comes back unchanged.
        assertEquals("no dots", Util.replace("no dots", ".", ".\n"));
    }

    @Test
    public void formChecksGiveTheirReasons() {
        // A null answer means the value is accepted. Letters, digits, "_", "-" and "." all pass in
        // a nickname.
        assertNull(queue.validateNickname("new_member-1.x"));
        assertEquals("Too short", queue.validateNickname(""));
        // This name has 25 letters and is already too long, while the 14-character name above
        // passes.
        assertEquals("Too long", queue.validateNickname("abcdefghijklmnopqrstuvwxy"));
        // The message quotes the offending character.
        assertEquals("Invalid character: '@'", queue.validateNickname("ann@"));
        assertNull(queue.validateEmail("anna@picstream.test"));
        // Length is checked before format, so this five-character address is reported as too
        // short, not as badly formed.
        assertEquals("Too short", queue.validateEmail("a@b.c"));
        assertEquals("Invalid format", queue.validateEmail("anna.picstream.test"));
        assertEquals("Invalid format", queue.validateEmail("anna@picstream"));
        // Shaped like the accepted address but with another ending, and still refused.
        assertEquals("Invalid format", queue.validateEmail("anna@picstream.example"));
        // Six characters are enough for a password; five are not.
        assertNull(queue.validatePassword("secret"));
        assertEquals("Too short", queue.validatePassword("12345"));
    }

    @Test
    public void versionsCompareWithoutTheirDots() {
        // The dots are dropped before parsing: "1.1.0" gives 110 and "1.0.0" gives 100, so
        // comparing the integers orders versions. Any non-digit text gives -1.
        assertEquals(100, queue.parseIntSafe("1.0.0"));
        assertEquals(110, queue.parseIntSafe("1.1.0"));
        assertEquals(-1, queue.parseIntSafe("1.1 beta"));
    }

    @Test
    public void answersParseWithAttributesEmptyAndSelfClosingElements() {
        XmlDocument doc = new XmlDocument();
        doc.parseString("<?xml version=\"1.0\"?>\n<Messages debug=\"12\"><m><a>x &gt; y</a><b></b><c/><d>last</d></m></Messages>", "test");
        XmlElement root = doc.getRoot();
        assertEquals("12", root.getAttributes().get("debug"));
        XmlElement m = (XmlElement) root.getChildren().elementAt(0);
        // An empty element and a self-closing element each count as a child, so m has four
        // children.
        assertEquals(4, m.getChildren().size());
        // An empty element gives null text, not "".
        assertNull(((XmlElement) m.getChildren().elementAt(1)).getText());
        assertEquals("last", XmlUtils.getInstance().getValue(m, "d"));
        // This is the shape of the boolean answers the community server sends, such as
        // IsUniqueNickName; the value is the text between the end of the opening tag and the
        // closing tag.
        assertEquals("true", XmlUtils.getInstance().substringBetween("<boolean xmlns=\"x\">true</boolean>", "\">", "</"));
        doc = new XmlDocument();
        // An apostrophe inside a double-quoted attribute is kept, and the comment is skipped
        // before the text.
        assertTrue(doc.parseString("<a title=\"it's\"><!-- a note -->hello</a>", "test"));
        assertEquals("it's", doc.getRoot().getAttributes().get("title"));
        assertEquals("hello", doc.getRoot().getText());
        // A closing tag that does not match the open element makes parsing report false.
        assertFalse(new XmlDocument().parseString("<a><b></a>", "test"));
    }

    @Test
    public void hungarianLettersAreDecoded() throws Exception {
        // ő and ű (U+0151, U+0171) are each two bytes in UTF-8 and must decode back to the same
        // string.
        assertEquals("\u00e1rv\u00edzt\u0171r\u0151", Codec.getInstance().decodeBytes("\u00e1rv\u00edzt\u0171r\u0151".getBytes("UTF-8")));
        // A space is encoded as %20, not "+", and "&" as %26, so it cannot split a query.
        assertEquals("a%20b%26c", Codec.getInstance().encodeUrl("a b&c"));
    }
}
