/*
 * Draws one list row: an avatar on the left (or an animated spinner while the avatar is the wait
 * icon) with an optional badge panel and online marker over it, then a mood icon with the
 * scrolling name, a caption icon with the scrolling caption, and a line of four statistics.
 * paintAt lays these parts out top to bottom, moving x by icon widths and y by font heights, and
 * getItemHeight returns a height built from the same font heights and the avatar size. While the
 * row is selected, the statistics line is painted into a static off-screen image and shifted left
 * by 3 pixels on each paint. Because that image and its Graphics are static, every row shares
 * them.
 */
package app.account;

import app.core.Util;
import ui.BitmapFont;
import ui.MainCanvas;
import ui.GraphicsUtil;
import ui.ScrollingText;
import ui.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * List item showing an entry: avatar, name, caption and statistics.
 */
public final class ContactRow extends Widget {
    private static final BitmapFont labelFont = BitmapFont.BOLD_BLACK;
    private static final BitmapFont valueFont = BitmapFont.PLAIN;

    private Image avatar;

    private final ScrollingText nameLabel;

    private final ScrollingText statusLabel;

    private final int moodFrame;
    private final String uploadsText;
    private final String messagesText;
    private final String viewersText;
    private final int rankFrame;
    private final String pointsText;
    private final boolean online;

    /**
     * Shared by every ContactRow: the scrolling statistics line of a selected row is painted here
     * first, then copied to the screen. It is 18 pixels tall and as wide as the screen minus 58.
     */
    private static final Image scrollBuffer = Image.createImage(
            MainCanvas.SCREEN_WIDTH - 58, 18);

    private static final Graphics scrollGraphics = ContactRow.scrollBuffer.getGraphics();

    private Image badge = null;

    /**
     * The mood and rank indexes are clamped into the frame ranges of their sprites, so bad server
     * values still pick a valid frame. For example, rankIndex 99 with 5 rank frames becomes 4, and
     * -1 becomes 0. The statistic strings are kept as given and drawn as text.
     */
    public ContactRow(final Image avatar, final Image badge, final String name,
            final String statusText, final int moodIndex, final String uploadCount,
            final String messagesCount, final String viewersCount, final int rankIndex,
            final String rankPoints, final boolean online) {
        setAvatar(avatar);
        this.badge = badge;

        // Both labels scroll inside a width of the screen minus 80 pixels. They scroll only when
        // draw is told the row is selected.
        this.nameLabel = new ScrollingText(name, BitmapFont.BOLD_BLACK, MainCanvas.SCREEN_WIDTH - 80);
        this.statusLabel = new ScrollingText(statusText, BitmapFont.PLAIN, MainCanvas.SCREEN_WIDTH - 80);

        this.moodFrame = Util.clamp(moodIndex, 0, Icons.moodsSprite.getFrameSequenceLength() - 1);
        this.uploadsText = uploadCount;
        this.messagesText = messagesCount;
        this.viewersText = viewersCount;
        this.rankFrame = Util.clamp(rankIndex, 0, ContactRow.rankSprite.getFrameSequenceLength() - 1);
        this.pointsText = rankPoints;
        this.online = online;
    }

    protected String getName() {
        return nameLabel.getText();
    }

    /**
     * Set the banner image.
     */
    public void setBadge(Image image) {
        this.badge = image;
    }

    /**
     * Set the avatar image.
     */
    public void setAvatar(Image image) {
        this.avatar = image;
    }

     protected boolean isFocusable() {
         return true;
     }

    protected void paintAt(Graphics g, int x, int y) {
        if (selected) {
            MainCanvas.getInstance().drawFrame(g, x, y, MainCanvas.SCREEN_WIDTH, getItemHeight());
        }

        // Two-pixel left margin before the avatar, or before the text when there is no avatar.
        x += 2;

        // paint avatar
        if (avatar != null) {
            MainCanvas.getInstance().clipToScreen(g);

            // Centres the avatar vertically in the row. For example, a row height of 40 and an
            // avatar 32 high give an offset of 4.
            final int avatarY = (getItemHeight() - avatar.getHeight()) / 2;

            // the wait icon is drawn as an animated spinner
            if (avatar == Icons.waitIcon) {
                // drawSpinner returns the frame to use next, and that value is kept in
                // spinnerFrame so the spinner advances with each paint. The clip is set back to
                // the screen before painting continues.
                spinnerFrame = WaitScreen.drawSpinner(g, x, y + avatarY, spinnerFrame);
                MainCanvas.getInstance().clipToScreen(g);
            }
            else {
                g.drawImage(avatar, x, y + avatarY, Graphics.LEFT | Graphics.TOP);
            }

            // paint banner
            if (badge != null) {
                // Puts the badge in the avatar's bottom-right corner, 2 pixels in. For example, a
                // 32x32 avatar at x=2 and a 10x8 badge give bannerX = 2+32-10-2 = 22.
                final int bannerX = x + avatar.getWidth()
                        - badge.getWidth() - 2;
                final int bannerY = y + avatarY + avatar.getHeight()
                        - badge.getHeight() - 2;

                // The panel is one pixel larger than the badge, and the badge is drawn one pixel
                // in, so the panel shows as a frame around it.
                GraphicsUtil.drawPanel(g, bannerX, bannerY, badge.getWidth() + 1, badge.getHeight() + 1);
                g.drawImage(badge, bannerX + 1, bannerY + 1, Graphics.LEFT | Graphics.TOP);
            }

            if (online) {
                g.drawImage(Icons.onlineIcon, x + 1, y + avatarY + 1, Graphics.LEFT | Graphics.TOP);
            }

            // The text column starts after the avatar plus a 2-pixel gap. Without an avatar, it
            // stays at x=2.
            x += avatar.getWidth();
            x += 2;
        }

        // paint name
        y++;

        // paint mood icon
        Icons.moodsSprite.setPosition(x, y + 1);
        Icons.moodsSprite.setFrame(moodFrame);
        Icons.moodsSprite.paint(g);

        // paint name text
        nameLabel.draw(g, x + Icons.moodsSprite.getWidth() + 2, y, selected);

        // Moves down one bold line. getItemHeight counts the same font heights, so the three lines
        // fit the row.
        y += labelFont.height;

        // paint info icon
        MainCanvas.getInstance().clipToScreen(g);
        g.drawImage(Icons.captionIcon, x, y, Graphics.LEFT | Graphics.TOP);

        // paint info text
      final String statusLabelText = statusLabel.getText();
        statusLabel.draw(g, x + Icons.captionIcon.getWidth() + 2, y, selected);

        y += valueFont.height;

        // paint statistic
        MainCanvas.getInstance().clipToScreen(g);

        // the statistics line scrolls while the row is selected
        if (selected) {
            // The buffer is filled with the background colour first, so the text from the previous
            // paint is erased.
            MainCanvas.getInstance().clipToScreen(scrollGraphics);
            scrollGraphics.setColor(0xDFF7FB);
            scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());

            final int offset = scrollOffset;

            // Paints one copy of the statistics at the current offset and gets its width in
            // pixels.
            final int width = paintInfo(scrollGraphics, offset, 0);

            // The line scrolls only when it is wider than the buffer. Otherwise it is drawn once
            // at an offset of 0. Extra copies are drawn behind the first to fill the gap: with
            // width 200, a 182-pixel buffer and offset -30, the first copy covers -30..170 and a
            // second is drawn at 170.
            if (width > scrollBuffer.getWidth()) {
                for (int xx = offset + width; xx < scrollBuffer.getWidth(); xx += width) {
                    paintInfo(scrollGraphics, xx, 0);
                }

                scrollOffset -= 3;

                // After the first copy has moved fully off to the left, the offset wraps back to
                // 0.
                if (scrollOffset < -width) {
                    scrollOffset = 0;
                }
            }

            g.drawImage(scrollBuffer, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else {
            // A row that is not selected resets its offset, so the next time it is selected the
            // line starts from the left.
            scrollOffset = 0;

            paintInfo(g, x, y);
        }
    }

    /**
     * Paints four icon-and-text groups: uploads, messages, viewers and rank with points. Each
     * group has a 2-pixel gap after the icon, and the value returned by drawText plus 4 becomes
     * the next x. It returns the total width painted, so the caller can tile and wrap the
     * scrolling line.
     */
    private int paintInfo(final Graphics g, final int initialX, final int initialY) {
        int x = initialX;
        int y = initialY;

        // paint statistic: picture uploads
        MainCanvas.getInstance().clipToScreen(g);
        g.drawImage(Icons.picsIcon, x, y, Graphics.LEFT | Graphics.TOP);
        x += Icons.picsIcon.getWidth() + 2;
        x = valueFont.drawText(g, uploadsText, x, y) + 4;

        // statistic: received messages
        MainCanvas.getInstance().clipToScreen(g);
        g.drawImage(Icons.commentsIcon, x, y, Graphics.LEFT | Graphics.TOP);
        x += Icons.commentsIcon.getWidth() + 2;
        x = valueFont.drawText(g, messagesText, x, y) + 4;

        // statistic: viewers
        MainCanvas.getInstance().clipToScreen(g);
        g.drawImage(Icons.visitsIcon, x, y, Graphics.LEFT | Graphics.TOP);
        x += Icons.visitsIcon.getWidth() + 2;
        x = valueFont.drawText(g, viewersText, x, y) + 4;

        // statistic: rank
        MainCanvas.getInstance().clipToScreen(g);
        ContactRow.rankSprite.setPosition(x, y);
        ContactRow.rankSprite.setFrame(rankFrame);
        ContactRow.rankSprite.paint(g);
        x += ContactRow.rankSprite.getWidth() + 2;
        x = valueFont.drawText(g, pointsText, x, y) + 4;

        // Width of the whole line. For example, starting at -30 and ending at 170 gives 200.
        return x - initialX;
    }

    /**
     * Rank badges are 16x16 frames cut from ranksIcon. The sprite is static, so each paint sets
     * its position and frame before drawing.
     */
    private static final Sprite rankSprite = new Sprite(Icons.ranksIcon, 16, 16);

    /**
     * The row is as tall as one bold line plus two plain lines, or the avatar plus 4 pixels if
     * that is larger. For example, font heights of 12, 10 and 10 give 32, and a 40-pixel avatar
     * raises the row to 44.
     */
    protected int getItemHeight() {
        int height = labelFont.height + valueFont.height * 2;

        int iconHeight = 0;
        if (avatar != null) {
            iconHeight = avatar.getHeight() + 4;
        }

        return Math.max(height, iconHeight);
    }

    /**
     * Horizontal shift of the scrolling statistics line. It is 0 or negative and changes only
     * while the row is selected.
     */
    private int scrollOffset;
    /**
     * Spinner frame carried from one paint to the next. It starts at the value returned by
     * Util.randomInt(WaitScreen.DOT_COUNT).
     */
    private int spinnerFrame = Util.randomInt(WaitScreen.DOT_COUNT);
}
