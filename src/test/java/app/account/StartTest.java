/*
 * Starts the app, checks the visitor home menu item by item, moves through it with the number
 * keys, opens Browse and exits.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.core.GameMidlet;
import org.junit.Test;
import ui.MainCanvas;

public class StartTest {

    @Test
    public void startReachesHomeAndTheKeysMoveAndOpen() throws Exception {
        Phone.start();
        HomeMenu home = HomeMenu.getInstance();
        assertEquals("Home", home.getTitle());
        // A character missing from the bitmap font is measured as a blank half the line height
        // wide.
        assertEquals(ui.BitmapFont.PLAIN.height / 2, ui.BitmapFont.PLAIN.measureWidth("\u4e2d")); // not in the font: a blank
        String[] visitor = { "Chat", "Browse", "Login", "Sign up", "Support", "www.photoapp.example", "Exit" };
        assertEquals(visitor.length, home.size());
        for (int i = 0; i < visitor.length; i++) {
            assertEquals(visitor[i], home.getItem(i).toString());
        }
        // From the first item, two presses of '8' and one of '2' land on "Browse".
        Phone.key('8');
        Phone.key('8');
        Phone.key('2');
        Phone.fire();
        Phone.waitFor(BrowseScreen.getInstance());
        Phone.back();
        Phone.waitFor(home);
        Phone.select("Exit");
        Phone.ok();
        // Exit finishes on another thread; after half a second the instance must have been
        // cleared.
        Thread.sleep(500);
        assertNull(GameMidlet.getInstance());
    }
}
