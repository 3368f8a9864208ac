/*
 * Focusable form row showing an icon and a one-line framed field whose text is masked in password
 * mode. Editing happens on a separate TextInputBox obtained from getEditor. When the editor
 * reports back through callBack, the item keeps the new text only for the OK command, then tells
 * the navigator and pushes it back onto the canvas.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.account.Commands;
import app.core.Callback;

/**
 * Represents a bordered text field that has an absolute width, that will pop up
 * to edit with a special screen for this purpose
 */
public final class TextFieldItem extends Widget implements Callback {

    private String text;
    private String displayText;
    private final int inputMode;
    private final String label;
    private final int maxSize;
    private final SelectionList navigator;
    private final Image icon;
    /**
     * One offscreen image is shared by all fields. Text is drawn into it so that it is clipped at
     * the field width, and the image is then copied to the screen.
     */
    private static final Image buffer = Image.createImage(ITEM_WIDTH, ITEM_HEIGHT);
    private static final Graphics bufferGraphics = buffer.getGraphics();

    private TextInputBox editor;


    public TextFieldItem(Image icon, String label, String value, int maxSize,
            int mode, SelectionList navigator) {
        super();
        this.icon = icon;
        this.label = label;
        inputMode = mode;

        setText(value);

        this.maxSize = maxSize;
        this.navigator = navigator;
    }


    protected BitmapFont getFont() {
        return BitmapFont.PLAIN;
    }


    public TextInputBox getEditor() {
        if (editor == null) {
            // The editor is created on first use and then reused. The current text is loaded on
            // every call, so an edit that was not confirmed does not reappear.
            editor = new TextInputBox(label, text, maxSize, inputMode, this);
        }

        ((TextBox) editor).setString(text);

        return editor;
    }


    private String buildDisplayText() {
        String masked = text;
        // Password mode shows one asterisk per character, for example "abc" as "***".
        if ((inputMode & TextField.PASSWORD) != 0) {
            char[] dots = new char[text.length()];

            for (int i = 0; i < dots.length; i++) {
                dots[i] = '*';
            }

            masked = new String(dots);
        }
        return masked;
    }


    protected boolean isFocusable() {
        return true;
    }


    protected void paintAt(Graphics g, int x, int y) {
        // Resets the clip, since earlier bitmap-font drawing can leave it narrowed to one glyph.
        MainCanvas.getInstance().clipToScreen(g);

        int startX = x + 2;
        int startY = y + (getItemHeight() - icon.getHeight()) / 2;
        g.drawImage(icon, startX, startY, Graphics.LEFT | Graphics.TOP);

        if (selected) {
            bufferGraphics.setColor(0x00DFF7FB);
        } else {
            bufferGraphics.setColor(0x00FFFFFF);
        }
        bufferGraphics.setClip(0, 0, ITEM_WIDTH, ITEM_HEIGHT);

        bufferGraphics.fillRect(0, 0, ITEM_WIDTH, ITEM_HEIGHT);

        startX += 1 + icon.getWidth();
        startY = (ITEM_HEIGHT - getFont().height) / 2;
        getFont().drawText(bufferGraphics, displayText, 3, startY);

        // The field starts at x plus the icon width plus four pixels.
        startX += 1;
        startY = y;
        g.drawImage(buffer, startX, startY, Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawSunkenFrame(g, startX, startY, ITEM_WIDTH, ITEM_HEIGHT - 1, true);

        if (selected) {
            g.setColor(0x00508FFC);
            g.drawRect(startX + 1, startY + 1, ITEM_WIDTH - 2, ITEM_HEIGHT - 3);
        }

    }


    public String toString() {
        return text;
    }


    public final String getText() {
        return text;
    }


    public final void setText(String text) {
        // null is stored as an empty string, and the display text is rebuilt on every change.
        if (text == null) {
            text = "";
        }
        this.text = text;
        this.displayText = buildDisplayText();
    }


    public void callBack(Object caller, Object param) {
        // Any other command discards the edited text but still returns to the navigator.
        if (param == Commands.okCommand) {
            setText(((TextBox) editor).getString());
        }
        navigator.onItemChanged(this);
        MainCanvas.getInstance().pushScreen(navigator, -1);
    }

}
