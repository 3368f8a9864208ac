/*
 * Static drawing helpers for the bevelled interface look: framed panels, check boxes, buttons with
 * an icon and centered bitmap-font text, and triangular arrows. Panels build on the raised frame,
 * and check boxes and buttons build on the sunken frame. Each helper leaves the graphics color set
 * to whatever it drew last.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    private GraphicsUtil() {
    }


    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        fillPanel(g, x, y, w, h, 0x00FFFFAA);
    }


    public static void fillPanel(Graphics g, int x, int y, int w, int h, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);

        drawRaisedFrame(g, x, y, w, h);
    }


    /**
     * Draws three nested outlines: white on the given rectangle, black one pixel outside it, and
     * grey two pixels outside it. The frame therefore reaches two pixels beyond x, y, w and h on
     * every side.
     */
    public static void drawRaisedFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x00FFFFFF);
        g.drawRect(x, y, w, h);

        g.setColor(0x00000000);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);

        g.setColor(0x00AAAAAA);
        g.drawRect(x - 2, y - 2, w + 4, h + 4);
    }


    public static void drawCheckBox(Graphics g, int x, int y, int w, int h, boolean selected, boolean checked) {
        g.setColor(selected ? 0x00DFF7FB : 0x00FFFFFF);
        w--;
        g.fillRect(x, y, w, h);
        drawSunkenFrame(g, x, y, w, h - 1, true);

        if (selected) {
            g.setColor(0x00508FFC);
            g.drawRect(x + 1, y + 1, w - 2, h - 3);
        }

        if (checked) {
            g.setColor(0x00000000);

            final int MARGIN = 5;

            // top left - bottom right line
            int x2 = x + MARGIN - 1;
            // As computed, x2 is the left x, y2 the right x, y1 the top y and x1 the bottom y,
            // each inset by about MARGIN. Every diagonal is drawn three times, one pixel apart, to
            // thicken the cross.
            int y2 = x + w - MARGIN + 1;

            int y1 = y + MARGIN - 1;
            int x1 = y + h - MARGIN;

            g.drawLine(x2, y1, y2, x1);
            g.drawLine(x2 + 1, y1, y2, x1 - 1);
            g.drawLine(x2, y1 + 1, y2 - 1, x1);

            // bottom left - top right line
            g.drawLine(x2, x1, y2, y1);
            g.drawLine(x2 + 1, x1, y2, y1 + 1);
            g.drawLine(x2, x1 - 1, y2 - 1, y1);
        }
    }


    /**
     * With inverse, the top and left edges are black and the bottom and right edges grey.
     * Otherwise top and left are grey, bottom and right are black, and a grey shadow is drawn one
     * pixel outside the bottom and right.
     */
    public static void drawSunkenFrame(Graphics g, int x, int y, int w, int h, boolean inverse) {
        final int x1 = x + w;
        final int y1 = y + h;

        g.setColor(inverse ? 0x00000000 : 0x00AAAAAA);
        g.drawLine(x, y, x1, y);
        g.drawLine(x, y, x, y1);

        g.setColor(inverse ? 0x00AAAAAA : 0x00000000);
        g.drawLine(x1, y, x1, y1);
        g.drawLine(x, y1, x1, y1);

        if (!inverse) {
            g.setColor(0x00AAAAAA);
            g.drawLine(x1 + 1, y, x1 + 1, y1 + 1);
            g.drawLine(x, y1 + 1, x1 + 1, y1 + 1);
        }
    }


    public static void drawButton(Graphics g, Image icon, String text,
            BitmapFont font, int startX, int startY, int width, int height,
            boolean indent, boolean right) {
        if (indent) {
            g.setColor(0x00DFF7FB);
        } else {
            g.setColor(0x00DDDDDD);
        }
        g.fillRect(startX, startY, width, height);

        int offset = 2;
        int x = 2;
        int y;
        if (icon != null && !right) {
            y = (height - icon.getHeight()) / 2 + 1;
            g.drawImage(icon, startX + x, startY + y, Graphics.LEFT | Graphics.TOP);
            offset += x + icon.getWidth();
        }

        // center text
        int textWidth = width - 2 * 2;

        if (icon != null) {
            textWidth -= icon.getWidth();
        }

        // Text is centered in the width minus four and minus any icon width. For example, width
        // 80, no icon and text 30 wide give x = (76 - 30) / 2 = 23, so the text is drawn at startX
        // + 2 + 23.
        x = (textWidth - font.measureWidth(text)) / 2;
        y = (height - font.height) / 2 + 1;
        font.drawText(g, text, startX + offset + x, startY + y);

        // drawText leaves the clip narrowed to the last glyph, so the clip is reset before the
        // right icon and the frame are drawn.
        MainCanvas.getInstance().clipToScreen(g);

        if (icon != null && right) {
            x = (width - icon.getWidth()) - 2;
            y = (height - icon.getHeight()) / 2 + 1;
            g.drawImage(icon, startX + x, startY + y, Graphics.LEFT | Graphics.TOP);
        }

        drawSunkenFrame(g, startX, startY, width, height, false);

        // An indented button also gets a blue outline one pixel outside its frame.
        if (indent) {
            g.setColor(0x00508FFC);
            g.drawRect(startX - 1, startY - 1, width + 2, height + 2);
        }

    }


    public static void drawArrow(Graphics g, int x, int y, int size, boolean vertical, boolean up, boolean fill) {
        // dir flips the tip: vertical with up puts the tip above the center, and horizontal with
        // up puts it to the right. For example, vertical, up, size 3 at (10, 10) gives tip (10, 7)
        // and base corners (7, 13) and (13, 13).
        final int dir = up ? +1 : -1;

        int x1, x2, x3, y1, y2, y3;

        if (vertical) {
            x1 = x;
            x2 = x - size;
            x3 = x + size;

            y1 = y - size * dir;
            y2 = y3 = y + size * dir;
        } else {
            x1 = x + size * dir;
            x2 = x3 = x - size * dir;

            y1 = y;
            y2 = y - size;
            y3 = y + size;
        }

        if (fill) {
            g.setColor(0x00FF0000);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
        }

        g.setColor(0x00000000);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1, x3, y3);
        g.drawLine(x3, y3, x2, y2);
    }
}
