/*
 * Square color preview that is never focusable. It paints a 30-pixel square in the current color,
 * centered horizontally on the screen, inside a sunken frame.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class ColorSwatch extends Widget {

    private int color;


    private static final int SWATCH_WIDTH = 30;


    private static final int SWATCH_HEIGHT = 30;


    public ColorSwatch(int color) {
        super();

        this.color = color;
    }


    protected int getItemHeight() {
        return SWATCH_HEIGHT;
    }


    public void setColor(int color) {
        this.color = color;
    }


    protected boolean isFocusable() {
        return false;
    }

    protected void paintAt(Graphics g, int x, int y) {
        g.setColor(color);

        // center
        x += (MainCanvas.SCREEN_WIDTH - SWATCH_WIDTH) / 2;
        g.fillRect(x, y, SWATCH_WIDTH, SWATCH_HEIGHT);

        // The non-inverse sunken frame adds a grey shadow line just outside the right and bottom
        // edges.
        GraphicsUtil.drawSunkenFrame(g, x, y, SWATCH_WIDTH, SWATCH_HEIGHT - 1, false);
    }


    public final int getColor() {
        return color;
    }

}
