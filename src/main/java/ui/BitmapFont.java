package ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameMidlet;

/**
 * Draws text from one strip image that holds every glyph side by side. Fonts of the same weight
 * share one metrics array and differ only in their image.
 */
public final class BitmapFont {

    /**
     * The metrics fields must stay above the font constants, because static fields initialize in
     * textual order and the constructors below read these arrays.
     */
    private static final Object[] boldMetrics = loadMetrics("arial10b.fnt");

    private static final Object[] plainMetrics = loadMetrics("arial10p.fnt");

    public static final BitmapFont BOLD_BLACK = new BitmapFont(boldMetrics, "arial10b_black.png");

    public static final BitmapFont PLAIN = new BitmapFont(plainMetrics, "arial10p.png");

    public static final BitmapFont PLAIN_BLUE = new BitmapFont(plainMetrics, "arial10p_blue.png");

    private final Image image;

    private final char[] chars;

    private final byte[] widths;

    /**
     * The height of one character.
     */
    public final int height;

    /**
     * Half the character height.
     */
    public final int baseline;

    /**
     * The x offset inside the font image for each character.
     */
    private final int[] offsets;


    /**
     * Loads the characters, their widths and image offsets from the given
     * font file.
     */
    private static Object[] loadMetrics(String fileName) {
        // The leading slash resolves the name from the root of the resource path. The method
        // returns null if the resource is absent.
        InputStream his = GameMidlet.getInstance().getClass().getResourceAsStream('/' + fileName);

        if (his == null) {
            return null;
        }

        DataInputStream dis = new DataInputStream(his);

        // File layout: a big-endian short count, then for each glyph one width byte followed by a
        // two-byte char.
        short length = 0;
        try {
            length = dis.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // If the count cannot be read, length stays 0 and the arrays are empty, so every char is
        // drawn as unsupported.
        char[] chars = new char[length];
        byte[] widths = new byte[length];
        int[] offsets = new int[length];

        try {
            for (int i = 0; i < length; i++) {
                widths[i] = dis.readByte();
                chars[i] = dis.readChar();

                // Offsets are running sums of the widths: widths 5, 6, 4 give offsets 0, 5, 11.
                // The last width never starts a glyph, so it is not summed.
                if (i < length - 1) {
                    offsets[i + 1] = offsets[i] + widths[i];
                }
            }
        } catch (IOException ex) {
            System.err.println("Unable to load fnt file");
            ex.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException ex) {
        }
        // The order chars, widths, offsets is relied on by the index casts in the constructor.
        return new Object[]{
            chars, widths, offsets
        };
    }


    private BitmapFont(Object[] resources, String imageName) {
        this.chars = (char[]) resources[0];
        this.widths = (byte[]) resources[1];
        this.offsets = (int[]) resources[2];

        // load the image
        Image image = null;
        try {
            image = Image.createImage('/' + imageName);
        } catch (IOException ex) {
            System.err.println("Unable to load font png file: " + imageName);
            ex.printStackTrace();
        }
        this.image = image;
        // The glyph strip is one row, so the character height is the whole image height.
        this.height = image.getHeight();
        // For example, height 12 gives baseline 6. measureWidth also uses this as the width of
        // unsupported chars.
        this.baseline = height / 2;
    }


    /**
     * Draws the specified text with its top left corner at the given (x,y)
     * position.
     *
     * @param g the graphics context to be used for rendering the text
     * @param text the text to draw
     * @param x the x-coordinate of the anchor point
     * @param y the y-coordinate of the anchor point
     * @return The x position to continue drawing on.
     */
    public int drawText(Graphics g, String text, int x, int y) {

        // The clip is left on the last glyph's cell. Callers restore it afterwards, as drawButton
        // does with clipToScreen.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charIndex = indexOf(c);

            // Skip unsupported chars.
            if (charIndex == -1) {
                // Uses the same integer half height as baseline, so drawing and measureWidth
                // advance equally.
                x += height / 2;
            } else {
                // Clipping to the glyph cell while shifting the strip left by the glyph's offset
                // makes only that one glyph visible.
                g.setClip(x, y, widths[charIndex], height);

                // Draw each character.
                g.drawImage(image, x - offsets[charIndex], y, Graphics.LEFT | Graphics.TOP);


                // Move right.
                x += widths[charIndex];


            }
        }
        return x;
    }


    /**
     * Draws the specified text horizontally centered on the screen, shifted
     * by x, with its top at y.
     *
     * @param g the graphics context to be used for rendering the text
     * @param text the text to draw
     * @param x the horizontal shift
     * @param y the y-coordinate of the top of the text
     * @return The y position to continue drawing on.
     */
    public int drawCentered(Graphics g, String text, int x, int y) {
        // Centers against the screen width, not the clip. Text wider than the screen starts at a
        // negative x.
        int length = measureWidth(text);
        drawText(g, text, x + (MainCanvas.SCREEN_WIDTH - length) / 2, y);
        return y + height;
    }


    /**
     * Linear scan. If a char appears twice in the font file, its first entry wins.
     */
    private int indexOf(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (c == chars[i]) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Measures this font with the specified string.
     *
     * @param text the string
     * @return the width of the string in pixel if it would be draw with this
     * font.
     */
    public int measureWidth(String text) {

        int total = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            int charIndex = indexOf(c);

            // unsupported chars take half the height
            if (charIndex == -1) {
                total += baseline;
            } else {
                total += widths[charIndex];
            }
        }

        return total;
    }


    /**
     * Returns how many leading chars measure strictly less than width, dropping one char per
     * recursion step. The result is never below 1 unless the text is empty and width is positive,
     * in which case it is 0.
     */
    public int fitLength(String text, int width) {
        if (measureWidth(text) < width) {
            return text.length();
        }

        if (text.length() > 1) {
            return fitLength(text.substring(0, text.length() - 1), width);
        }

        return 1;

    }
}
