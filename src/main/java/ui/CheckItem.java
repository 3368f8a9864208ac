/*
 * Shows one focusable row with an icon, a check box, a label and a value button. The item starts
 * checked and editable. While editable, the check box is highlighted and activate flips checked.
 * After toggleEditable, the value button is highlighted instead and activate passes the value
 * string to the callback. On small screens the value icon is dropped when the item is built.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.Callback;

/**
 * A check box with an icon and a label, followed by a value button.
 * While editable, activating the item toggles the check box; otherwise it
 * passes the value to the callback.
 */
public final class CheckItem extends Widget {

    private static final BitmapFont labelFont = BitmapFont.PLAIN;
    private static final BitmapFont valueFont = BitmapFont.BOLD_BLACK;

    private final Image icon;
    private final String label;

    private final Image valueIcon;
    private final String value;

    private boolean checked = true;
    private boolean editable = true;

    private final Callback callback;

    public boolean isChecked() {
        return checked;
    }

    /**
     * Constructor
     */
    public CheckItem(Image icon, String label, Image valueIcon, String value, Callback callback) {
        this.icon = icon;
        this.label = label;

        if (MainCanvas.IS_SMALL) {
            valueIcon = null;
        }

        this.valueIcon = valueIcon;
        this.value = value;
        this.callback = callback;
    }

    protected boolean isFocusable() {
        return true;
    }

    /**
     * Draws the icon, the check box, the label and the value button.
     */
    protected void paintAt(Graphics g, int x, int y) {
        int left;
        int top;
        int height;

        MainCanvas.getInstance().clipToScreen(g);

        left = x;
        top = y;

        left += 2; // padding

        // Centres the icon vertically within the item height.
        g.drawImage(icon, left, top + (getItemHeight() - icon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        left += 2 + icon.getWidth();

        // The check box is square and 4 px shorter than the row; for example, a row height of 20
        // gives a 16 px box 2 px from the top.
        height = getItemHeight() - 4;
        top += (getItemHeight() - height) / 2;

        GraphicsUtil.drawCheckBox(g, left, top, height, height, selected && editable, checked);

        left += height + 2;

        // Draw the label
        top = y + (getItemHeight() - labelFont.height) / 2;
        // drawText returns the x just past the text, and that x becomes the start of the value
        // button.
        left = labelFont.drawText(g, this.label, left, top);
        left += 6;

        MainCanvas.getInstance().clipToScreen(g);

        // Focus highlights the check box while editable and the value button otherwise.
        boolean valueSelected = selected && !editable;

        BitmapFont drawFont = valueSelected ? valueFont : labelFont;

        int width;

        // Width is always measured with the bold font, so the button keeps one size whether or not
        // it is highlighted.
        width = valueFont.measureWidth(this.value) + 8;
        if (valueIcon != null) {
            width += valueIcon.getWidth();
        }

        height = valueFont.height + 1;
        top = y + (getItemHeight() - height) / 2;
        GraphicsUtil.drawButton(g, valueIcon, value, drawFont, left, top, width, height,
                                valueSelected, true);
    }

    public void activate() {
        if(editable) {
            checked=!checked;
        }else{
            callback.callBack(this, value);
        }
    }

    public void toggleEditable() {
        editable = !editable;
    }
}
