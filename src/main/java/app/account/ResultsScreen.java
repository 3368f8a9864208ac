/*
 * A single shared row shown at the head of the result lists, holding an ad's text and link plus
 * the list total. clearResults empties these fields and queues operation 42 with the ad counts
 * kept in StatsStore; its answer is queued again as operation 44. When that answer is "true", the
 * link and text are cut from the HTML in the request args, and the link's count is incremented and
 * saved. open follows the link through operation 43. All three answers come to the one callBack
 * and are told apart by the queue's current operation.
 */
package app.account;

import app.core.Callback;
import app.core.GameMidlet;
import app.store.StatsStore;
import app.store.TagCounts;
import ui.BaseScreen;
import ui.BitmapFont;
import ui.MainCanvas;
import ui.Widget;
import xml.XmlUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The row at the head of the result lists: the ad (ops 42, 44) and the list's total.
 */
public final class ResultsScreen extends Widget implements Callback {
    private static final ResultsScreen instance = new ResultsScreen();
    private String text = "";
    private String link;
    private int total;
    private BaseScreen listener;

    protected static final ResultsScreen getInstance() {
        return instance;
    }

    private ResultsScreen() {
    }

    /** Asks for a new ad. */
    protected void clearResults() {
        text = "";
        link = null;
        total = 0;
        RequestQueue.getInstance().enqueue(42, shownCounts(), this, false);
    }

    /** The counts of the ads shown so far, as StatsStore keeps them. */
    private static TagCounts shownCounts() {
        TagCounts counts = StatsStore.getInstance().load();
        // When nothing is stored yet, an empty count set is built, so the request always has
        // counts to send.
        return counts != null ? counts : new TagCounts("Wauwwee", "lists", new Vector());
    }

    protected void reload() {
        clearResults();
    }

    protected void setTotal(int total) {
        this.total = total;
    }

    /** Opens the ad's link, or goes back to the listener. */
    protected void open(BaseScreen listener) {
        this.listener = listener;
        // With no ad loaded, open returns straight to the listener and sends no request.
        if (link == null) {
            MainCanvas.getInstance().pushScreen(listener, 0);
            return;
        }
        WaitScreen.getInstance().show(listener, Icons.countryIcon, text);
        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
        RequestQueue.getInstance().enqueue(43, link, this, true);
    }

    public void callBack(Object sender, Object data) {
        int op = RequestQueue.getInstance().getOperation();
        if (op == 42) {
            RequestQueue.getInstance().enqueue(44, data, this, false);
        } else if (op == 44 && "true".equals(data)) {
            // For operation 44 the HTML is read from the request's args, while data carries only
            // the "true" flag.
            String html = (String) RequestQueue.getInstance().getArgs();
            // The link is the text between href=" and the next quote, and the ad text is what lies
            // between "> and </a>; e.g. <a href="x">Hi</a> gives x and Hi.
            link = XmlUtils.getInstance().substringBetween(html, "href=\"", "\"");
            text = XmlUtils.getInstance().substringBetween(html, "\">", "</a>");
            TagCounts counts = shownCounts();
            counts.increment(link);
            StatsStore.getInstance().save(counts);
        } else if (op == 43) {
            if ("true".equals(data)) {
                // A "true" answer to the link request ends the application; any other answer
                // returns to the listener.
                GameMidlet.getInstance().exit();
            } else {
                MainCanvas.getInstance().pushScreen(listener, 0);
            }
        }
    }

    protected boolean isFocusable() {
        return true;
    }

    protected void paintAt(Graphics g, int x, int y) {
        if (selected) {
            MainCanvas.getInstance().drawFrame(g, x, y, MainCanvas.SCREEN_WIDTH, getItemHeight());
        }
        MainCanvas.getInstance().clipToScreen(g);
        g.drawImage(Icons.countryIcon, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
        // A selected row is drawn in bold black, any other in plain blue.
        BitmapFont font = selected ? BitmapFont.BOLD_BLACK : BitmapFont.PLAIN_BLUE;
        font.drawText(g, text, x + 4 + Icons.countryIcon.getWidth(), y + 2);
        MainCanvas.getInstance().clipToScreen(g);
        // The total is shown only when positive, right-aligned 4 pixels from the edge, e.g.
        // "(12)".
        if (total > 0) {
            String s = "(" + total + ")";
            BitmapFont.PLAIN.drawText(g, s, x + MainCanvas.SCREEN_WIDTH - 4 - BitmapFont.PLAIN.measureWidth(s), y + 2);
        }
    }
}
