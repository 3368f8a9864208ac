/*
 * JUnit tests that drive the app through a simulated phone against a test community server, run in
 * name order because each test starts from the screens and login the one before leaves. The first
 * test browses the lists, paging, the country lists and both search modes while logged out. The
 * second opens a profile and logs in when a friend action needs it. The third, now logged in, runs
 * friend, block, report, favourites and navigation actions from a profile and checks what the
 * server recorded. The helpers read member names from PhotoList's ContactRow entries and pick
 * profile actions by label.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import server.CommunityServer.Member;

/**
 * Name order matters: all tests share one started phone, and the third relies on the login done in
 * the second.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {

    /** The names of the rows of the list shown. */
    private static List<String> rows() {
        List<String> names = new ArrayList<String>();
        PhotoList list = PhotoList.getInstance();
        for (int i = 0; i < list.size(); i++) {
            // Only ContactRow entries count as rows; other entries in the list are skipped.
            if (list.getItem(i) instanceof ContactRow) {
                names.add(((ContactRow) list.getItem(i)).getName());
            }
        }
        return names;
    }

    private static void openList(String item) throws Exception {
        Phone.open(item, PhotoList.getInstance());
    }

    private static void openProfile(String name) throws Exception {
        // The list index is the name's position among the rows plus one, because one entry that is
        // not a row sits above the first member.
        Phone.selectAt(rows().indexOf(name) + 1);
        Phone.fire();
        Phone.waitFor(WidgetPage.getInstance());
        // The displayName field confirms that the profile that opened is the one asked for.
        assertEquals(name, Phone.field(WidgetPage.getInstance(), "displayName"));
    }

    private static void choose(String label) throws Exception {
        Phone.choose(WidgetPage.getInstance(), WidgetPage.getInstance().getLabels(), label);
    }

    @Test
    public void a_browseListsPagesCountriesAndSearches() throws Exception {
        Phone.start();
        Phone.open("Browse", BrowseScreen.getInstance());
        openList("Most recent");
        assertEquals("[Dave, Clara, Bela, Anna]", rows().toString());
        // The ad text arrives after the list, so the test waits for ResultsScreen's text field.
        Phone.waitUntil(() -> "Wauwwee: invite your friends!".equals(Phone.field(ResultsScreen.getInstance(), "text")));
        // The last entry is the pager; key 6 moves it to Next before it is fired.
        Phone.selectAt(PhotoList.getInstance().size() - 1);
        Phone.key('6'); // the pager's Next
        Phone.fire();
        Phone.waitFor(PhotoList.getInstance());
        // The second page has " # 2" added to its title and holds no members in the test data.
        assertEquals("Most recent # 2", PhotoList.getInstance().getTitle());
        assertEquals(0, rows().size());
        Phone.back();
        Phone.waitFor(BrowseScreen.getInstance());
        openList("Most popular");
        assertEquals("[Anna, Bela, Clara, Dave]", rows().toString());
        Phone.back();
        Phone.waitFor(BrowseScreen.getInstance());

        Phone.open("By country", CountryList.getInstance());
        Phone.open("Hungary", CountryDetails.getInstance());
        openList("Most active");
        assertEquals("[Anna, Bela]", rows().toString());
        Phone.back();
        Phone.waitFor(CountryDetails.getInstance());
        Phone.back();
        Phone.waitFor(CountryList.getInstance());
        Phone.back();
        Phone.waitFor(BrowseScreen.getInstance());

        Phone.open("Search", SearchScreen.getInstance());
        // Row 1 is the search text field.
        Phone.selectAt(1);
        Phone.type("a");
        Phone.ok(); // under two characters: nothing happens
        assertEquals(SearchScreen.getInstance(), Phone.screen());
        Phone.selectAt(1);
        Phone.type("cl");
        Phone.ok();
        Phone.waitFor(PhotoList.getInstance());
        assertEquals("[Clara]", rows().toString());
        Phone.back();
        Phone.waitFor(SearchScreen.getInstance());
        Phone.selectAt(1);
        Phone.type("cat");
        // Row 3 is the search-by choice, and key 6 moves it to the second option, Caption.
        Phone.selectAt(3);
        Phone.key('6'); // by caption
        Phone.ok();
        Phone.waitFor(PhotoList.getInstance());
        assertEquals("[Anna]", rows().toString());
        Phone.back();
        Phone.waitFor(SearchScreen.getInstance());
        Phone.back();
        Phone.waitFor(BrowseScreen.getInstance());
        Phone.back();
        Phone.waitFor(HomeMenu.getInstance());
    }

    @Test
    public void b_profilePageAsksVisitorsToLogIn() throws Exception {
        Phone.open("Browse", BrowseScreen.getInstance());
        openList("Most recent");
        openProfile("Clara");
        assertEquals("Berlin wall", Phone.field(WidgetPage.getInstance(), "caption"));
        choose("Previous");
        Phone.waitFor(WidgetPage.getInstance());
        // Previous loads another photo; the page number and the image both arrive later, so the
        // wait checks both.
        Phone.waitUntil(() -> (Integer) Phone.field(WidgetPage.getInstance(), "page") == 2
                && Phone.field(WidgetPage.getInstance(), "image") != null);
        choose("Add / Remove friend");
        // The friend action needs a login, so the app goes to the login menu first; after logging
        // in, the home menu shows the member's name as its title.
        Phone.waitFor(LoginMenu.getInstance());
        Phone.ok();
        Phone.waitFor(LoginScreen.getInstance());
        Phone.enter("anna@picstream.test", "secret1");
        Phone.waitFor(HomeMenu.getInstance());
        assertEquals("Anna", HomeMenu.getInstance().getTitle());
    }

    @Test
    public void c_friendFavouritesBlockAndReportFromAProfile() throws Exception {
        Member anna = Phone.server.byNick("Anna"), clara = Phone.server.byNick("Clara");
        Phone.open("Browse", BrowseScreen.getInstance());
        openList("Most recent");
        openProfile("Clara");
        choose("Add / Remove friend");
        assertEquals("Add friend", Phone.waitFor(ui.MessageBox.class).getTitle());
        Phone.ok();
        assertTrue(Phone.text(Phone.dialog()).startsWith("Your friend request has been sent to"));
        assertEquals(2, Phone.server.requests.size());
        Phone.ok();
        Phone.waitFor(WidgetPage.getInstance());

        choose("Block user");
        Phone.waitFor(WidgetPage.getInstance());
        // Block and Allow use one action whose label switches; the server's blocked set is polled
        // because the request is asynchronous.
        Phone.waitUntil(() -> anna.blocked.contains(clara.id));
        choose("Allow user");
        Phone.waitFor(WidgetPage.getInstance());
        Phone.waitUntil(() -> anna.blocked.isEmpty());

        choose("Report abuse");
        Phone.waitFor(ReportAbuseScreen.getInstance());
        Phone.ok(); // no reason: not sent
        assertEquals(ReportAbuseScreen.getInstance(), Phone.screen());
        Phone.selectAt(1);
        Phone.type("spam");
        Phone.ok();
        Phone.waitFor(WidgetPage.getInstance());
        // The server records the report as the widget id, the reason and the sender's serial.
        assertEquals("[1103: spam (ser2000000000101)]", Phone.server.reports.toString());

        choose("Add to favorites");
        // Adding a favourite opens the favourites list at once, and removing one from a profile
        // returns to that list too.
        Phone.waitFor(PhotoList.getInstance());
        assertEquals("Favorites", PhotoList.getInstance().getTitle());
        assertEquals("[Dave, Clara]", rows().toString());
        openProfile("Dave");
        choose("Remove from favorites");
        Phone.waitFor(PhotoList.getInstance());
        assertEquals("[Clara]", rows().toString());

        openProfile("Clara");
        choose("Messages");
        Phone.waitFor(MessagesForm.getInstance());
        assertEquals("1103", Phone.field(MessagesForm.getInstance(), "photoId"));
        Phone.back();
        Phone.waitFor(WidgetPage.getInstance());
        choose("Browse");
        Phone.waitFor(BrowseScreen.getInstance());
        Phone.back();
        Phone.waitFor(WidgetPage.getInstance());
        choose("Home");
        Phone.waitFor(HomeMenu.getInstance());
        // The favourite removed above is no longer in the server's set.
        assertFalse(anna.favorites.contains(Phone.server.byNick("Dave").widgetId));

        Phone.open("Browse", BrowseScreen.getInstance());
        openList("Most recent");
        openProfile("Bela");
        choose("Add / Remove friend");
        // For a member who is already a friend, the same action offers removal, and confirming it
        // ends at the home menu.
        assertEquals("Remove friend", Phone.waitFor(ui.MessageBox.class).getTitle());
        Phone.ok();
        Phone.waitFor(HomeMenu.getInstance());
        assertFalse(anna.friends.contains(Phone.server.byNick("Bela").id));
    }
}
