/*
 * A focusable list row for one message, which reads its data from a fields array indexed as the
 * class comment lists. It draws the icon on the left, the sender name with an optional flag image
 * to its right, then a scrolling text line and the date below. When the icon is the shared wait
 * icon, an animated spinner is drawn in its place instead, and its frame moves on with each paint.
 */
package app.account;

import app.core.Util;
import ui.BitmapFont;
import ui.MainCanvas;
import ui.ScrollingText;
import ui.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One message of MessagesForm: the sender's avatar, name and flag, and the text.
 * Fields: 0 text, 1 date, 2 sender, 3 sender serial, 4 title, 5 tags, 6 mood id,
 * 8 country, 9 private.
 */
public final class MessageRow extends Widget {
    private static final BitmapFont nameFont = BitmapFont.BOLD_BLACK;
    private static final BitmapFont textFont = BitmapFont.PLAIN;

    private final String[] fields;
    private final ScrollingText text;
    private Image icon;
    private Image photo;
    /**
     * Each row starts its spinner at a random frame, so several waiting rows do not turn in step.
     */
    private int spinnerFrame = Util.randomInt(WaitScreen.DOT_COUNT);

    public MessageRow(Image icon, String[] fields, boolean unused) {
        this.icon = icon;
        this.fields = fields;
        // The text gets the screen width less 60 pixels, leaving room for the icon and margins.
        this.text = new ScrollingText(fields[0], textFont, MainCanvas.SCREEN_WIDTH - 60);
    }

    public String getField(int i) {
        return fields[i];
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    /** Sets the country flag of the sender. */
    public void setPhoto(Image photo) {
        this.photo = photo;
    }

    protected boolean isFocusable() {
        return true;
    }

    protected int getItemHeight() {
        // The height is the larger of the icon plus 4 pixels and one name line plus two text
        // lines.
        return Math.max(icon.getHeight() + 4, nameFont.height + textFont.height * 2);
    }

    protected void paintAt(Graphics g, int x, int y) {
        if (selected) {
            MainCanvas.getInstance().drawFrame(g, x, y, MainCanvas.SCREEN_WIDTH, getItemHeight());
        }
        // The clip is reset after each drawing helper, since these may narrow it.
        MainCanvas.getInstance().clipToScreen(g);
        x += 2;
        if (icon == Icons.waitIcon) {
            spinnerFrame = WaitScreen.drawSpinner(g, x, y + 2, spinnerFrame);
            MainCanvas.getInstance().clipToScreen(g);
        } else {
            g.drawImage(icon, x, y + 2, Graphics.LEFT | Graphics.TOP);
        }
        // The text column starts 4 pixels right of the icon, and the flag is drawn 4 pixels after
        // the x where the name drawing ended.
        x += icon.getWidth() + 4;
        int nx = nameFont.drawText(g, fields[2], x, y + 1);
        MainCanvas.getInstance().clipToScreen(g);
        if (photo != null) {
            g.drawImage(photo, nx + 4, y + 1, Graphics.LEFT | Graphics.TOP);
        }
        text.draw(g, x, y + 1 + nameFont.height, selected);
        textFont.drawText(g, fields[1], x, y + 1 + nameFont.height + textFont.height);
    }
}
