/*
 * Scrollable text screen with an icon, a title, a panel of wrapped text and commands. setLines
 * wraps the paragraphs once into lines that fit the panel width, and drawContent only prints the
 * page that starts at scrollOffset. handleKeys moves that offset one line at a time. onCommand
 * passes each command to the listener with this box as caller.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.Callback;
import app.core.Util;

public final class MessageBox extends BaseScreen {

    /**
     * The box width.
     */
    private static final int textWidth = MainCanvas.SCREEN_WIDTH - 2 * 3 - 1;

    /**
     * The y insertion when drawing the text.
     */
    private static final int textTop = TOP_Y + LINE_HEIGHT + 2 * 2;

    /**
     * The text height is what remains of the screen below textTop after TITLE_HEIGHT and four more
     * pixels.
     */
    private static final int textHeight =  MainCanvas.SCREEN_HEIGHT - textTop - TITLE_HEIGHT - 4;

    private static final int MARGIN = 1;

    /**
     * The lines that make up the panel. They are wrapped already, so there is
     * no further handling to do when drawing.
     */
    private String[] lines;
    /**
     * Receives the commands of this message box.
     */
    private Callback listener;

    private static final BitmapFont font = BitmapFont.PLAIN;

    private static final int textX = (MainCanvas.SCREEN_WIDTH - textWidth - 1) / 2;
    /**
     * The number of lines that are displayed at once.
     */
    private static final int linesPerPage = textHeight / font.height;


    /**
     * The bottom y position that can be drawn until.
     */
    private static final int textBottom = textTop + textHeight - font.height;

    /**
     * The scroll position of the text entry.
     */
    private int scrollOffset = 0;


    public MessageBox(Image image, String title, String content,
            Callback listener, Command playCommand) {
        this(image, title, new String[]{
            content
        }, listener, playCommand, null);
    }


    public MessageBox(Image image, String title, String content,
            Callback listener, Command playCommand, Command backCommand) {
        this(image, title, new String[]{
            content
        }, listener, playCommand, backCommand);
    }


    public MessageBox(Image image, String title, String[] paragraphs,
            Callback listener, Command playCommand) {
        this(image, title, paragraphs, listener, playCommand, null);
    }


    public MessageBox(Image image,
            String title,
            String[] paragraphs,
            Callback listener,
            Command playCommand,
            Command backCommand) {

        setIconAndTitle(image, title);

        setLines(paragraphs);
        setListener(listener);

        addCommand(playCommand);
        if (backCommand != null) {
            addCommand(backCommand);
        }
    }


    public void setLines(String[] paragraphs) {
        this.scrollOffset = 0;

        // Lines are wrapped two pixels narrower than the panel, and setting new lines also scrolls
        // back to the top.
        lines = wrapLines(paragraphs, textWidth - 2);
    }


    /**
     * Returns null for null input and an empty array when there are no paragraphs. Each paragraph
     * is split on real newlines and then on the two-character sequence backslash-n. Only pieces
     * wider than maxLineWidth are wrapped further.
     */
    public static String[] wrapLines(String[] paragraphs, int maxLineWidth) {
        if (paragraphs == null) {
            return null;
        }

        Vector data = new Vector();

        for (int i = 0; i < paragraphs.length; i++) {
            String content = paragraphs[i];

            // null entries are shown as text
            if (content == null) {
                content = "null";
            }

            // handle real and escaped line breaks
            String[] lines = Util.split(content, "\n");
            for (int k = 0; k < lines.length; k++) {
                String[] words = Util.split(lines[k], "\\n");
                for (int j = 0; j < words.length; j++) {
                    String line = words[j];

                    // wrap lines that exceed the width
                    if (font.measureWidth(line) > maxLineWidth) {
                        Vector wrapped = wrapWord(line, maxLineWidth);
                        for (int l = 0; l < wrapped.size(); l++) {
                            String string = (String) wrapped.elementAt(l);
                            data.addElement(string);
                        }

                    } else {
                        // line fits as it is
                        data.addElement(line);
                    }
                }
            }
        }

        return toArray(data);
    }


    private static Vector wrapWord(String line, int maxLineWidth) {
        String[] words = Util.split(line, " ");
        // Words are packed greedily: a word is appended to tmp while both widths plus
        // font.baseline extra pixels fit, otherwise tmp is flushed and the word starts the next
        // line. For example, with max 100, tmp 60 wide, a word 35 wide and baseline 5, the sum is
        // 100, which is not over 100, so the word joins the line.
        String tmp = words[0];
        Vector data = new Vector();
        for (int l = 1; l < words.length; l++) {
            String word = words[l];
            int lineWidth = font.measureWidth(tmp) + font.measureWidth(word);

            if (lineWidth + font.baseline > maxLineWidth) {
                //add previous words to data
                addWrapped(data, tmp, maxLineWidth);
                tmp = word;
            } else {
                tmp += " ";
                tmp += word;
            }
        }

        //add last words
        addWrapped(data, tmp, maxLineWidth);
        return data;

    }


    private static String[] toArray(Vector items) {
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }


    /**
     * A piece that still contains a newline is split first. A piece wider than maxLineWidth is cut
     * at half its character count and each half is handled again, so a single long word gets
     * broken mid-word.
     */
    private static void addWrapped(Vector data, String content, int maxLineWidth) {
        if (content.indexOf("\n") > -1) {
            String[] lines = Util.split(content, "\n");
            for (int j = 0; j < lines.length; j++) {
                addWrapped(data, lines[j], maxLineWidth);
            }
        } else {
            if (font.measureWidth(content) > maxLineWidth) {
                int index = content.length() / 2;
                addWrapped(data, content.substring(0, index), maxLineWidth);
                addWrapped(data, content.substring(index, content.length()), maxLineWidth);
            } else {
                data.addElement(content);
            }
        }
    }


    protected void onCommand(Command cmd) {
        listener.callBack(this, cmd);
    }


    public void drawContent(
            Graphics g,
            int offset,
            int lineHeight) {

        MainCanvas.getInstance().drawFrame(g, textX + offset, textTop, textWidth, textHeight);

        int y = textTop;
        int lineOffset = scrollOffset;
        // Fewer lines than a page are centered vertically in the panel. For example, panel height
        // 100, font height 12 and 3 lines give y = textTop + (100 - 36) / 2 = textTop + 32.
        if (lines.length < linesPerPage) {
            y = textTop + (textHeight - lines.length * font.height) / 2;
        }

        // Drawing stops at the last line or once y reaches textBottom, the last y where a whole
        // line still fits.
        while (lineOffset < lines.length && y < textBottom) {
            font.drawCentered(g, lines[lineOffset], offset, y);
            y += font.height;
            lineOffset++;
        }

        // The two flags tell whether text lies above and below the visible page.
        drawDirectionArrows(g, offset, textTop + textHeight, scrollOffset > 0, scrollOffset < lines.length - linesPerPage);
    }


    protected final void handleKeys() {
        if (downHeld) {
            // Scrolling stops once the last page is shown. With fewer lines than a page the limit
            // is negative, so down does nothing. Each call moves one line while a key is held.
            if (scrollOffset < lines.length - linesPerPage) {
                scrollOffset++;
            }
        } else if (upHeld) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }

        }
    }


    public final void setListener(Callback listener) {
        this.listener = listener;
    }
}
