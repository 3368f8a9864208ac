/*
 * Full-screen first canvas that paints the title image until refresh runs a one-time setup. The
 * setup records the screen size in static fields and initializes the main canvas. It then shows
 * the main screen, or, on screens shorter than 208 pixels, replaces the image with an
 * unsupported-phone message. While that message is shown, the left soft key exits and any other
 * key continues to the main screen.
 */
package ui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameMidlet;

/**
 * Splash canvas shown on first loading.
 */
public final class SplashCanvas extends Canvas {

    /**
     * Size at construction, which sizeChanged compares against to ignore calls that report the
     * same size.
     */
    private int width = getWidth();

    private int height = getHeight();

    private Image titleImage;

    public static int screenWidth;

    public static int screenHeight;

    private String[] messageLines;
    private boolean initialized = false;

    public SplashCanvas() {

        setFullScreenMode(true);
        try {
            this.titleImage = Image.createImage("/title.png");
        } catch (IOException ex) {
        }
    }


    protected void paint(Graphics g) {

        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (messageLines != null) {
            g.setColor(0x00000000);
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(f);
            // Each message line takes the font height plus five pixels, and the block is centered
            // vertically. The soft-key labels sit three pixels from the bottom corners.
            int textHeight = f.getHeight() + 5;

            int totalHeight = messageLines.length * textHeight;
            int y = (getHeight() - totalHeight) / 2;

            for (int i = 0; i < messageLines.length; i++) {
                String line = messageLines[i];
                int w = f.stringWidth(line);
                g.drawString(line, (getWidth() - w) / 2, y, Graphics.LEFT | Graphics.TOP);
                y += textHeight;
            }

            g.drawString("Exit", 3, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("Continue", getWidth() - 3, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            final int x = (getWidth() - this.titleImage.getWidth()) / 2;
            // The logo is centered horizontally and placed a third of the way down the free
            // vertical space.
            final int y = (getHeight() - this.titleImage.getHeight()) / 3;
            g.drawImage(this.titleImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected void hideNotify() {
        super.hideNotify();
        // an interruption shows the splash again: it is done only once the main screen shows
        if (this.initialized && this.messageLines == null) {
            this.titleImage = null;
        }
    }

    protected void keyPressed(int keyCode) {
        // Keys do nothing until the unsupported message is shown.
        if (messageLines != null) {
            if (keyCode == SoftKeys.LEFT_KEY) {
                // exit the MIDlet
                GameMidlet.getInstance().exit();
            } else {
                GameMidlet.getInstance().showMainScreen();
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        if (w == width && h == height) {
            return;
        }
        if (h == 234 || h == 235) {
            final int maxHeight = 320;
        }
    }


    public void refresh() {
        this.initScreen(getWidth(), getHeight());
    }

    private void initScreen(final int w, final int h) {
        // The initialized flag makes repeated refresh calls no-ops, so setup and the switch to the
        // main screen happen only once. hideNotify also reads it to know that setup has run.
        if (this.initialized) {
            return;
        }
        this.initialized = true;

        screenWidth = w;
        screenHeight = h;
        MainCanvas.getInstance().init(GameMidlet.getInstance());
        if (screenHeight < 208) {

            this.messageLines = new String[]{
                "Sorry!",
                "Your phone modell",
                "is NOT supported",
                "by MOBITALK :-("
            };
            this.repaint();
            this.serviceRepaints();
        } else {
            GameMidlet.getInstance().showMainScreen();
        }
    }
}
