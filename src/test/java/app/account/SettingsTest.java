/*
 * Drives the settings and avatar screens through Phone against the in-memory community server,
 * then checks both what the screens show and the server's Member record. The three tests run in
 * name order and share state. Test a logs Anna in, saves a new profile and leaves the home menu
 * showing "Mood: Cool". Test b opens settings from that item. Test c edits the avatar of the
 * member that test a stored in the static anna field.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import server.CommunityServer.Member;
import storage.KeyValueStore;

/**
 * The a_, b_ and c_ prefixes fix the order. Tests b and c rely on the login and the menu left by
 * test a, so they cannot run alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static Member anna;

    /**
     * Finds the list item by its current label (for example "Happy"), opens its CallbackList
     * popup, picks the value, confirms and waits to be back on the settings screen.
     */
    private static void choice(String item, String value) throws Exception {
        Phone.select(item);
        Phone.fire();
        Phone.waitFor(ui.CallbackList.class);
        Phone.select(value);
        Phone.ok();
        Phone.waitFor(SettingsScreen.getInstance());
    }

    @Test
    public void a_settingsAreFilledCheckedAndSaved() throws Exception {
        Phone.start();
        // Kept before login so the later checks read the server's own record rather than what the
        // phone shows.
        anna = Phone.server.byNick("Anna");
        // These are the e-mail and password CommunityServer seeds for Anna.
        Phone.login("anna@picstream.test", "secret1");
        Phone.waitFor(HomeMenu.getInstance());
        Phone.select("Settings");
        Phone.fire();
        SettingsScreen settings = SettingsScreen.getInstance();
        Phone.waitFor(settings);
        // The item indices used here and below: 1 is the nickname, 4 the mood, 6 the country and
        // 10 the e-mail.
        assertEquals("Anna", settings.getItem(1).toString());
        assertEquals("Happy", settings.getItem(4).toString());
        assertEquals("Hungary", settings.getItem(6).toString());
        assertEquals("anna@picstream.test", settings.getItem(10).toString());

        Phone.selectAt(1);
        Phone.type("Ann@");
        Phone.ok();
        assertTrue(Phone.text(Phone.dialog()).startsWith("Invalid Nickname"));
        Phone.back();
        Phone.waitFor(settings);
        Phone.selectAt(1);
        Phone.type("Bela");
        Phone.ok();
        // Bela is a seeded member, so the server's profile page answers with its "already taken"
        // text, which the dialog shows word for word.
        assertEquals("The nickname Bela is already taken.", Phone.text(Phone.dialog()));
        Phone.back();
        Phone.waitFor(settings);

        Phone.selectAt(1);
        Phone.type("Annie");
        choice("Happy", "Cool");
        choice("Hungary", "Germany");
        // Item 8 is the phone number.
        Phone.selectAt(8);
        Phone.type("+36 20 999 8888");
        Phone.ok();
        Phone.waitFor(HomeMenu.getInstance());
        assertEquals("Annie", HomeMenu.getInstance().getTitle());
        assertEquals("Mood: Cool", HomeMenu.getInstance().getItem(6).toString());
        // The seed gave Anna mood "1", shown as "Happy"; choosing "Cool" is stored as mood id "8".
        assertEquals("Annie", anna.nick);
        assertEquals("8", anna.mood);
        assertEquals("+36 20 999 8888", anna.phone);
        // The server logs only request URIs, so a password sent in a form body leaves no trace
        // there, while one sent in a query string would.
        assertFalse(Phone.server.urls.toString().contains("assword=")); // posted, not in a URL

        RequestQueue.getInstance().setLogin(null); // a new login returns the saved values
        HomeMenu.getInstance().buildMenu(0);
        Phone.select("Settings");
        Phone.fire();
        Phone.waitFor(settings);
        assertEquals("Annie", settings.getItem(1).toString());
        assertEquals("Cool", settings.getItem(4).toString());
        assertEquals("Germany", settings.getItem(6).toString());
        Phone.back();
        Phone.waitFor(HomeMenu.getInstance());
    }

    @Test
    public void b_moodItemOpensSettingsAtTheMood() throws Exception {
        Phone.open("Mood: Cool", SettingsScreen.getInstance());
        // Reads the private field through Phone.field: the mood item at index 4 is preselected.
        assertEquals(4, Phone.field(SettingsScreen.getInstance(), "selectedIndex"));
    }

    @Test
    public void c_avatarEditorAsksTheGenderAndSavesAPart() throws Exception {
        // With "?" stored under this key, opening the editor goes through GenderScreen first, as
        // the waits below expect.
        KeyValueStore.getInstance().put("gender_Wauwwee_27", "?"); // as after a sign up here
        Phone.select("Edit Avatar");
        Phone.fire();
        Phone.waitFor(GenderScreen.class);
        Phone.open("Female", AvatarEditor.getInstance());
        // The avatar image is loaded after the editor opens; waiting for it keeps "before" from
        // being null.
        Phone.waitUntil(() -> Phone.field(AvatarEditor.getInstance(), "avatarImage") != null);
        Image before = (Image) Phone.field(AvatarEditor.getInstance(), "avatarImage");
        Phone.choose(AvatarEditor.getInstance(), AvatarEditor.getInstance().getLabels(), "Hair");
        Phone.waitFor(AvatarLoader.getInstance());
        assertEquals("Hair", AvatarLoader.getInstance().getTitle());
        Phone.selectAt(1);
        Phone.fire();
        Phone.waitFor(ui.CallbackList.class);
        Phone.select("Curly");
        Phone.ok();
        Phone.waitFor(AvatarLoader.getInstance());
        Phone.selectAt(4); // red
        Phone.key('6');
        Phone.key('6');
        Phone.selectAt(6); // blue
        Phone.key('4');
        ui.ColorSwatch swatch = (ui.ColorSwatch) AvatarLoader.getInstance().getItem(3);
        // Two presses of '6' on the red row and one '4' on the blue row give this colour, which
        // the server then stores as hairColor.
        assertEquals(0xA2806F, swatch.getColor());
        Phone.ok();
        Phone.waitFor(AvatarEditor.getInstance());
        Phone.waitUntil(() -> Phone.field(AvatarEditor.getInstance(), "avatarImage") != null);
        // After saving, the editor holds a new Image object, so the avatar was fetched again.
        assertNotSame(before, Phone.field(AvatarEditor.getInstance(), "avatarImage"));
        // The server splits the part number into kind part/100 and choice part%100. Kind 3 with
        // choice 3 means part 303 was sent for "Curly", and because kind 3 is neither 1 nor 2, the
        // colour went to hairColor.
        assertEquals(Integer.valueOf(3), anna.avatar.get(3));
        assertEquals(0xA2806F, anna.hairColor);
        // Picking "Female" sends gender=female, which the server saves as "F".
        assertEquals("F", anna.gender);
    }
}
