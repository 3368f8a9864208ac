/*
 * Drives one emulated phone through the account steps in name order: a failed then a successful
 * login, error mailing, the request queue, auto login, the website item and logout. Phone.start
 * starts the server and the MIDlet only once per JVM, so each test begins on the screen the one
 * before it left, which is usually the Home menu. The tests share the login that the first one
 * makes, the server's records and the RequestQueue singleton.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.GameMidlet;
import app.core.Log;
import fm.wauwwee.Wauwwee;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import storage.KeyValueStore;

/** The account jobs, in the order a user meets them; the last one exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @Test
    public void a_loginRefusesAWrongPasswordAndAcceptsTheRightOne() throws Exception {
        Phone.start();
        Phone.login("anna@picstream.test", "wrong");
        // A failed login opens the canvas's error box; Phone.text joins the box's lines with
        // newlines to give this string.
        assertEquals("Login failed!\n \nThe password is wrong.\n Please try again.", Phone.text(Phone.dialog()));
        Phone.back();
        Phone.waitFor(LoginScreen.getInstance());
        // Phone.enter puts the email at index 1, the password at 3 and the Login button at 5. The
        // email is still filled in from the first try, so only the password is typed again.
        Phone.selectAt(3);
        Phone.type("secret1");
        Phone.selectAt(5);
        Phone.fire();
        Phone.waitFor(HomeMenu.getInstance());
        assertEquals("Anna", HomeMenu.getInstance().getTitle());
        assertEquals("Photos", HomeMenu.getInstance().getItem(0).toString());
        assertEquals("Friend requests (1)", HomeMenu.getInstance().getItem(3).toString());
        // A successful login stores both credentials in the key-value store; the next two checks
        // read them back.
        assertEquals("secret1", KeyValueStore.getInstance().get("password_Wauwwee_27"));
        assertEquals("anna@picstream.test", KeyValueStore.getInstance().get("email_Wauwwee_27"));
        assertFalse(Phone.server.urls.toString().contains("assword=")); // posted, not in a URL
    }

    @Test
    public void b_errorsAreMailedExceptTheIgnoredOnes() throws Exception {
        // This logged error must not be mailed: the check below finds exactly one mail, and it
        // lacks this text.
        Log.error(this, "Unable to open connection [test]");
        SettingsScreen.getInstance().findMoodIndex("77");
        // The mail is sent in the background, so this polls every 100 ms for at most about 10 s
        // and stops at the first mail.
        for (int i = 0; i < 100 && Phone.server.errorMails.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, Phone.server.errorMails.size());
        String mail = Phone.server.errorMails.get(0);
        assertTrue(mail, mail.startsWith("WJC 1.0.0 QF: Anna") && mail.contains("mood not found: 77"));
        assertFalse(mail.contains("Unable to open connection"));
    }

    @Test
    public void bb_aRequestQueuedAMinuteAfterTheLastStillRuns() throws Exception {
        RequestQueue queue = RequestQueue.getInstance();
        queue.enqueue(43, "http://www.photoapp.example/", null, false); // keeps the worker busy
        Thread.sleep(1000);
        // Setting lastRequestTime to 61 000 ms before the last tick makes the last request look
        // more than a minute old. For example, a last tick at 100 000 gives 39 000.
        java.lang.reflect.Field last = RequestQueue.class.getDeclaredField("lastRequestTime");
        last.setAccessible(true);
        last.setLong(queue, app.core.TickScheduler.lastTickTime - 61000);
        final Object[] answer = { null };
        // The callback stores whatever data the request returns; waitUntil then polls for up to
        // about 30 s for a non-null answer.
        queue.enqueue(40, null, (sender, data) -> answer[0] = data, false);
        Phone.waitUntil(() -> answer[0] != null);
    }

    @Test
    public void c_autoLoginLogsInByItselfOnTheNextStart() throws Exception {
        RequestQueue.getInstance().setLogin(null); // as after a new start
        HomeMenu.getInstance().buildMenu(0);
        Phone.open("Photos", PhotoScreen.getInstance());
        // Opening Photos with no login logged in again from the stored credentials, so the queue
        // holds a login once more.
        assertEquals("ser2000000000101", RequestQueue.getInstance().getLogin());
        Phone.back();
        Phone.waitFor(HomeMenu.getInstance());
    }

    @Test
    public void d_websiteComesBackHomeWhenTheHostDeclines() throws Exception {
        Phone.open("www.photoapp.example", WaitScreen.getInstance());
        // The fixed 15 s pause leaves time for the host to decline; waitFor then allows up to
        // about 30 s more to reach Home.
        Thread.sleep(15000);
        Phone.waitFor(HomeMenu.getInstance());
    }

    @Test
    public void e_logoutShowsTheLoginScreen() throws Exception {
        Phone.open("Logout Anna", LoginScreen.getInstance());
        Phone.back(); // Exit is all that is left besides a new login
        Thread.sleep(500);
        // After Exit the MIDlet instance is null; the 500 ms pause lets the MIDlet be destroyed
        // first.
        assertNull(GameMidlet.getInstance());
    }
}
