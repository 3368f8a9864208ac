/*
 * Base of on-screen items, where subclasses decide focusability and painting. paintSelected stores
 * the selection state in selected before calling paintAt, so subclasses can read it while
 * painting.
 */
package ui;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of the items drawn on a screen.
 */
public abstract class Widget {

    protected static final int ITEM_WIDTH = MainCanvas.SCREEN_WIDTH - 20 - 6;
    protected static final int ITEM_HEIGHT = BitmapFont.PLAIN.height + 4;
    protected boolean selected;
    /**
     * The default font is bold black. Subclasses that override getFont ignore setFont.
     */
    private BitmapFont font = BitmapFont.BOLD_BLACK;

    protected int getItemHeight() {
        return ITEM_HEIGHT;
    }


    protected Widget() {
        super();
    }


    protected abstract boolean isFocusable();


    protected final void paintSelected(Graphics g, int x, int y, boolean sel) {
        selected = sel;
        paintAt(g, x, y);
    }


    protected abstract void paintAt(Graphics g, int x, int y);


    public final void setFont(BitmapFont font) {
        this.font = font;
    }


    protected BitmapFont getFont() {
        return font;
    }

}
