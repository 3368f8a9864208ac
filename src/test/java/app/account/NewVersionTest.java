/*
 * Checks that the app offers a newer client when the server reports one. Cancel returns to the
 * Home menu, while OK ends the MIDlet.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.core.GameMidlet;
import fm.wauwwee.Wauwwee;
import org.junit.Test;

public class NewVersionTest {

    @Test
    public void aNewerClientIsOfferedOnTheNextStart() throws Exception {
        Phone.start();
        // A server version above the client's own makes the next start's check offer the update.
        Phone.server.clientVersion = "1.1.0";
        Phone.login("bela@picstream.test", "secret2");
        Phone.waitFor(HomeMenu.getInstance());
        Wauwwee midlet = (Wauwwee) GameMidlet.getInstance();
        midlet.callBack(null, null); // what the loading screen calls on the next start
        assertEquals("New version!", Phone.waitFor(ui.MessageBox.class).getTitle());
        Phone.back(); // Cancel
        Phone.waitFor(HomeMenu.getInstance());
        midlet.callBack(null, null);
        Phone.waitFor(ui.MessageBox.class);
        // The right soft key accepts the offer, and the MIDlet then exits.
        Phone.ok();
        Thread.sleep(500);
        assertNull(GameMidlet.getInstance());
    }
}
