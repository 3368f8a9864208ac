/*
 * Tokenizes XML from a character reader, one token per nextToken call, and keeps the tag name,
 * attributes or text of the latest token in fields for the getters. Characters come through a
 * 256-char buffer. The token buffer keeps the delimiter that ended the previous token, '<' after
 * text and '>' after a tag, and readChar hands it back as the next token's first character.
 * Comments and tags starting with <? or <! are dropped. A self-closing tag yields START_TAG and
 * then an END_TAG produced without reading input.
 */
package xml;

import app.core.Log;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * Simple non-validating XML pull parser.
 */
public final class XmlReader {

    /**
     * Token codes from nextToken; Integer.MIN_VALUE is returned on error.
     */
    public static final int END = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;

    /**
     * Every caller shares this instance and its buffers, so two parses cannot run interleaved.
     */
    private static final XmlReader INSTANCE = new XmlReader();
    private String tagName;
    private String text;
    private InputStreamReader input;
    /**
     * Refilled up to 256 characters at a time; readPos is the next character to hand out and
     * readCount how many are valid.
     */
    private final char readBuffer[] = new char[256];
    private int readCount;
    private int readPos;
    private boolean skipComments;
    private boolean parseAttributes;
    /**
     * Holds the current token; after each token it still ends with the delimiter that readChar
     * reuses.
     */
    private final StringBuffer token = new StringBuffer();
    /**
     * Set by a tag like <br/> so the next call returns END_TAG at once, with tagName still br.
     */
    private boolean selfClosing = false;
    /**
     * Name and value pairs as two-element String arrays, rebuilt by parseTag for each start tag.
     */
    private final Vector attributes = new Vector();
    private static final char[] COMMENT_START = "<!--".toCharArray();
    private static final char[] COMMENT_END = "-->".toCharArray();
    private static final char[] QUOTE_CHARS = "\"\'".toCharArray();
    private static final char[] WHITESPACE_CHARS = " \t\n\r".toCharArray();

    /**
     * Returns the reader instance to use.
     */
    public static final XmlReader getInstance() {
        return INSTANCE;
    }

    private XmlReader() {
    }

    public void configure(boolean parseAttributes, boolean skipComments) {
        this.parseAttributes = parseAttributes;
        this.skipComments = skipComments;
        // Drops characters buffered from a previous input.
        readCount = 0;
        readPos = 0;
        selfClosing = false;
        token.setLength(0);
    }

    public void setInput(InputStreamReader input) {
        this.input = input;
    }

    public int nextToken(String context) {
        if (selfClosing) {
            selfClosing = false;
            return XmlReader.END_TAG;
        }

        // (char) -1, that is U+FFFF, is the end marker from readRawChar.
        char ch = readNonWhitespace(input, token);
        if (ch == ((char) -1)) return XmlReader.END;
        token.append(ch);
        if (ch == '<') {
            // Tag start
            readUntil(input, '>', token);
            // readUntil stopped at the first '>', so a comment such as <!-- a > b --> may still be
            // open; characters are added until the token ends in -->.
            if (skipComments && isCommentStart(token)) {
                // Keep consuming characters until we read the end
                // of the comment
                while (!isCommentEnd(token)) {
                    ch = readRawChar(input);
                    if (ch == ((char) -1)) {
                        Log.error(this, "Unexpected end of file during comment (" + context + ")");
                        return Integer.MIN_VALUE;
                    }
                    token.append(ch);
                }
                // Throw away the comment and advance to next token
                token.setLength(0);
                return nextToken(context);
            }
            if (token.charAt(1) == '/') {
                // </item> gives item by dropping the first two characters and the last.
                tagName = token.toString().substring(2, token.length() - 1);
                return XmlReader.END_TAG;
            } else if (token.charAt(1) == '?') {
                // Ignore
                return nextToken(context);
            } else if (token.charAt(1) == '!') {
                // Ignore
                return nextToken(context);
            } else {
                // Check if it ends with '/'
                if (token.charAt(token.length() - 2) == '/') {
                    // In <br/> the character at length - 2 is '/'.
                    selfClosing = true;
                }
                // Parse details of start tag
                parseTag(token);
                return XmlReader.START_TAG;
            }
        } else {
            // Text - read until next start tag
            text = null;
            token.setLength(0);
            // A '>' is the end of the previous tag handed back by readChar, not part of the text.
            if (ch != '>') {
                // text right after a skipped comment: ch is its first character
                token.append(ch);
            }

            // The '<' that ends the text stays last in token, so the next call starts the tag with
            // it.
            readUntil(input, '<', token);

            if (token.length() < 1) {
                // Nothing was read, so input ended right after the previous token.
                return XmlReader.END;
            }

            text = token.toString().trim();
            if (text.startsWith(">")) {
                text = text.substring(1).trim();
            }
            // Between two tags, as in <a><b>, only the '<' is read, so the text becomes empty and
            // the next call moves on to the tag.
            if (text.endsWith("<")) {
                text = text.substring(0, text.length() - 1).trim();
            }

            // Skip empty text
            if (text.length() < 1)
                return this.nextToken(context);
            
            return XmlReader.TEXT;
        }
    }

    private boolean isCommentStart(StringBuffer token) {
        for (int index = 0; index < COMMENT_START.length && index < token.length(); index++) {
            if (COMMENT_START[index] != token.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    private boolean isCommentEnd(StringBuffer token) {
        // Checks the last three characters of the token against -->, from the end backwards.
        int offset = token.length() - COMMENT_END.length;
        for (int index = COMMENT_END.length - 1; index >= 0; index--) {
            if (COMMENT_END[index] != token.charAt(offset + index)) {
                return false;
            }
        }
        return true;
    }

    public String getTagName() {
        return tagName;
    }

    public String getText() {
        return text;
    }

    /**
     * Always false, so XmlDocument never skips a text token.
     */
    public boolean isIgnoredText() {
        return false;
    }

    /**
     * For <a href='x'> the name is what lies between '<' and the first whitespace, a, and the rest
     * goes through trimTag into parseAttributes. Without whitespace, as in <br/>, trimTag alone
     * gives br. Attributes are cleared even when parseAttributes is off.
     */
    private void parseTag(StringBuffer token) {
        String tagAndAttribs = token.toString();
        final int wsIndex = indexOfWhitespace(tagAndAttribs);
        tagName = null;
        attributes.removeAllElements();
        if (wsIndex < 0) {
            // No attributes
            tagName = trimTag(tagAndAttribs);
        } else {
            tagName = tagAndAttribs.substring(1, wsIndex);
            // Read attributes
            if (parseAttributes) {
                String tail = tagAndAttribs.substring(wsIndex);
                tail = trimTag(tail);
                if (tail.length() > 0) {
                    parseAttributes(tail, attributes);
                }
            }
        }
    }

    /**
     * Each pass takes the name verbatim up to '=', so spaces before '=' stay in it, and the value
     * between the first quote after '=' and the next quote of the same kind, without entity
     * decoding. For x="1" y='2' it adds {x,1} then {y,2}; a missing '=' or quote ends the loop,
     * keeping pairs found so far.
     */
    private void parseAttributes(String str, Vector attribs) {
        while (true) {
            final int nameStart = indexOfNonWhitespace(str);
            if (nameStart < 0) return;
            final int eq = str.indexOf('=', nameStart);
            if (eq < 0) return;
            String name = str.substring(nameStart, eq);
            String rest = str.substring(eq);
            int quoteStart = indexOfAny(rest, 0, QUOTE_CHARS);
            if (quoteStart < 0) return;
            int quoteEnd = rest.indexOf(rest.charAt(quoteStart), quoteStart + 1);
            if (quoteEnd < 0) return;
            String value = rest.substring(quoteStart + 1, quoteEnd);
            attribs.addElement(new String[]{name, value});
            str = rest.substring(quoteEnd + 1);
        }
    }

    private int indexOfAny(String str, int start, char chars[]) {
        for (int a = start; a < str.length(); a++) {
            char ch = str.charAt(a);
            for (int b = 0; b < chars.length; b++) {
                if (ch == chars[b]) return a;
            }
        }
        return -1;
    }

    /**
     * "<br />" becomes br and " href='x'/>" becomes href='x'.
     */
    private String trimTag(String s) {
        s = s.trim();
        if (s.startsWith("<")) s = s.substring(1).trim();
        if (s.endsWith("/>")) {
            s = s.substring(0, s.length() - 2).trim();
        }
        if (s.endsWith(">")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private int indexOfWhitespace(String s) {
        final int len = s.length();
        for (int cursor = 0; cursor < len; cursor++) {
            char ch = s.charAt(cursor);
            if (isWhitespace(ch)) return cursor;
        }
        return -1;
    }

    private int indexOfNonWhitespace(String s) {
        final int len = s.length();
        for (int cursor = 0; cursor < len; cursor++) {
            char ch = s.charAt(cursor);
            if (!isWhitespace(ch)) return cursor;
        }
        return -1;
    }

    private char readNonWhitespace(InputStreamReader r, StringBuffer token) {
        // Starts from the delimiter kept in token, if any; whitespace after it is skipped with raw
        // reads.
        char ch = readChar(r, token);
        while (isWhitespace(ch)) {
            ch = readRawChar(r);
        }
        return ch;
    }

    private boolean isWhitespace(char ch) {
        for (int a = 0; a < WHITESPACE_CHARS.length; a++) {
            if (WHITESPACE_CHARS[a] == ch) return true;
        }
        return false;
    }

    // Reuses the last buffered character, if any, before reading from the stream
    private char readChar(Reader r, StringBuffer token) {
        // Taking the character also empties token, so the new token begins with just that
        // character.
        int tl = token.length();
        if (tl > 0) {
            char ch = token.charAt(tl - 1);
            token.setLength(0);
            return ch;
        }
        return readRawChar(r);
    }

    /**
     * Appends up to and including endCh, or stops short at end of input.
     */
    private void readUntil(Reader r, char endCh, StringBuffer token) {
        char ch;
        do {
            ch = readRawChar(r);
            if (ch == ((char) -1)) {
                break;
            }
            token.append(ch);
        } while (ch != endCh);
    }

    /**
     * End of input or an IOException gives (char) -1, so a real U+FFFF character in the input also
     * reads as end.
     */
    private char readRawChar(Reader r) {
        if (readPos >= readCount) {
            readPos = 0;
            try {
                readCount = r.read(readBuffer, 0, readBuffer.length);
            } catch (IOException e) {
                readCount = 0;
            }
            if (readCount < 1) return ((char) -1);
        }
        return readBuffer[readPos++];
    }

    /**
     * These refer to the latest start tag; index must be below getAttributeCount.
     */
    public int getAttributeCount() {
        return attributes.size();
    }

    public String getAttributeName(int index) {
        String nameAndValue[] = (String[]) attributes.elementAt(index);
        return nameAndValue[0];
    }

    public String getAttributeValue(int index) {
        String nameAndValue[] = (String[]) attributes.elementAt(index);
        return nameAndValue[1];
    }
}
