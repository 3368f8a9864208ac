/*
 * Walks sign-up from the visitor menu to the photo upload screen. The nickname is first rejected
 * on the phone for a bad character, then after the terms box because the server already knows
 * "Anna". A free name then creates the member and logs it in.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignUpTest {

    @Test
    public void signUpChecksTheFormThenCreatesAndLogsInTheMember() throws Exception {
        Phone.start();
        Phone.open("Sign up", SignUpScreen.getInstance());
        String nick = (String) Phone.field(SignUpScreen.getInstance(), "nickname");
        // The generated password must not be the nickname's hash.
        assertNotEquals("" + Math.abs(nick.hashCode()), Phone.field(SignUpScreen.getInstance(), "password"));
        Phone.select("jc2");
        Phone.type("bad!nick");
        Phone.ok();
        // The dialog text is passed as the failure message, so a failing run shows what appeared
        // instead.
        assertTrue(Phone.text(Phone.dialog()), Phone.text(Phone.screen()).contains("Invalid character: '!'"));
        Phone.back();
        Phone.waitFor(SignUpScreen.getInstance());
        Phone.select("bad!nick");
        Phone.type("Anna");
        Phone.ok();
        Phone.waitFor(ui.MessageBox.class);
        Phone.ok(); // agrees to the terms
        // "Anna" passes the character check, and only after the terms are accepted is it refused,
        // because the server's IsUniqueNickName finds the seeded Anna.
        assertTrue(Phone.text(Phone.dialog()), Phone.text(Phone.screen()).startsWith("Invalid Nickname"));
        Phone.back();
        Phone.waitFor(SignUpScreen.getInstance());
        Phone.select("Anna");
        Phone.type("newbie_1");
        Phone.ok();
        assertEquals("T&C", Phone.waitFor(ui.MessageBox.class).getTitle());
        Phone.ok();
        assertTrue(Phone.text(Phone.dialog()).startsWith("Your account has been created."));
        assertNotNull(Phone.server.byNick("newbie_1"));
        // The queue already sends as the new member, so sign-up also logged it in.
        assertEquals("newbie_1", RequestQueue.getInstance().getSenderName());
        Phone.ok();
        assertEquals("Upload photo", Phone.waitFor(PhotoBrowser.class).getTitle());
        // Neither rejected name reached the server as a registration, and the password never
        // travelled in a URL.
        assertNull(Phone.server.byNick("bad!nick"));
        assertFalse(Phone.server.urls.toString().contains("assword="));
    }
}
