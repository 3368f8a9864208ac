/*
 * JUnit tests for friend requests, the friend finder and sharing by e-mail and SMS, run in name
 * order on one phone session. The first test logs in and accepts a pending request. It then places
 * a second request directly in the test server and feeds a count answer into HomeMenu by hand, so
 * the request can be denied. The later tests rely on that login. Rows are read from whichever
 * ScrollList is on screen, taking names from ContactRow entries and text from IconTextItem
 * entries.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import server.CommunityServer.Member;
import ui.ScrollList;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

    private static List<String> rows() {
        List<String> names = new ArrayList<String>();
        ScrollList list = (ScrollList) Phone.screen();
        for (int i = 0; i < list.size(); i++) {
            Object item = list.getItem(i);
            if (item instanceof ContactRow || item instanceof ui.IconTextItem) {
                names.add(item instanceof ContactRow ? ((ContactRow) item).getName() : item.toString());
            }
        }
        return names;
    }

    private static void choose(String label) throws Exception {
        Phone.choose(WidgetPage.getInstance(), WidgetPage.getInstance().getLabels(), label);
    }

    @Test
    public void a_friendRequestsAreAcceptedOrDeniedAndFriendsListed() throws Exception {
        Phone.start();
        Phone.login("anna@picstream.test", "secret1");
        Phone.waitFor(HomeMenu.getInstance());
        // The home menu's fourth entry shows the pending count, and its blinkInterval is checked
        // as 500.
        Phone.waitUntil(() -> "Friend requests (1)".equals(HomeMenu.getInstance().getItem(3).toString()));
        assertEquals(500L, Phone.field(HomeMenu.getInstance().getItem(3), "blinkInterval"));
        Phone.open("Friend requests", PhotoList.getInstance());
        assertEquals("[Clara]", rows().toString());
        Phone.selectAt(1);
        Phone.fire();
        Phone.waitFor(WidgetPage.getInstance());
        Phone.choose(WidgetPage.getInstance(), WidgetPage.getInstance().getLabels(), "Accept friend request");
        Phone.waitFor(PhotoList.getInstance());
        assertEquals("Friends", PhotoList.getInstance().getTitle());
        assertEquals("[Bela, Clara]", rows().toString());
        assertTrue(Phone.server.byNick("Clara").friends.contains(101));

        Member dave = Phone.server.byNick("Dave");
        // 101 is the logged-in member's id, as the accept check above shows; the new request under
        // key 99 comes from another member.
        Phone.server.requests.put(99, new int[] { dave.id, 101 });
        Phone.back();
        Phone.waitFor(HomeMenu.getInstance());
        // This one-count answer is what turns the menu label into "Friend requests (1)".
        HomeMenu.getInstance().handleCountResponse("<response><result>1</result></response>"); // as op 50 tells
        Phone.open("Friend requests (1)", PhotoList.getInstance());
        Phone.selectAt(1);
        Phone.fire();
        Phone.waitFor(WidgetPage.getInstance());
        choose("Deny friend request");
        Phone.waitFor(PhotoList.getInstance());
        // Denying leaves the friends list as it was and empties the server's request map.
        assertEquals("[Bela, Clara]", rows().toString());
        assertTrue(Phone.server.requests.isEmpty());
        Phone.back();
        Phone.waitFor(HomeMenu.getInstance());
        // With no requests left, the entry goes back to plain "Friends".
        assertEquals("Friends", HomeMenu.getInstance().getItem(3).toString());
    }

    @Test
    public void b_friendFinderShowsMembersAndInvitesTheOthers() throws Exception {
        Phone.open("Friend finder", FriendFinderScreen.getInstance());
        // The finder lists phone-book contacts; a registered contact opens as a one-row member
        // list, and an unregistered one leads to an e-mail invitation.
        assertEquals("[Bela Kovacs, Erika Nagy, Clara Schmidt]", rows().toString());
        Phone.open("Bela Kovacs", PhotoList.getInstance());
        assertEquals("[Bela]", rows().toString());
        Phone.back();
        Phone.waitFor(FriendFinderScreen.getInstance());
        Phone.select("Erika Nagy");
        Phone.fire();
        assertTrue(Phone.text(Phone.waitFor(ui.MessageBox.class)).contains("is not registered"));
        Phone.ok();
        Phone.waitFor(FriendFinderScreen.getInstance());
        // Only the unregistered contact's address is recorded as an invitation.
        assertEquals("[erika@mail.test]", Phone.server.invitations.toString());
        Phone.back();
        Phone.waitFor(HomeMenu.getInstance());
    }

    @Test
    public void c_shareByEmailChecksTheAddressAndSends() throws Exception {
        Phone.open("Share", ShareScreen.getInstance());
        Phone.open("Share by Email", ShareByEmailScreen.getInstance());
        Phone.selectAt(1);
        Phone.type("friend@mail");
        Phone.ok();
        assertEquals("Invalid Email address\n \nfriend@mail\nInvalid format", Phone.text(Phone.dialog()));
        Phone.back();
        Phone.waitFor(ShareByEmailScreen.getInstance());
        Phone.selectAt(1);
        Phone.type("friend@mail.test");
        Phone.ok();
        // The dialog text is passed as the assertion message, so a failure shows what appeared.
        assertTrue(Phone.text(Phone.dialog()), Phone.text(Phone.screen()).contains("successfully"));
        assertEquals("[friend@mail.test: Anna shares widget 1101]", Phone.server.shares.toString());
        Phone.ok();
        Phone.waitFor(HomeMenu.getInstance());
    }

    @Test
    public void d_shareBySmsFromTheContactsIsRecorded() throws Exception {
        Phone.open("Share", ShareScreen.getInstance());
        Phone.open("Share by SMS", SmsShareForm.getInstance());
        Phone.ok(); // no number yet: nothing is sent
        assertEquals(SmsShareForm.getInstance(), Phone.screen());
        Phone.select("Select from list");
        Phone.fire();
        // "Select from list" reads the phone book and shows the contacts in a callback list.
        Phone.waitFor(ui.CallbackList.class);
        Phone.select("Erika Nagy");
        Phone.ok();
        Phone.waitFor(SmsShareForm.getInstance());
        Phone.ok();
        assertTrue(Phone.text(Phone.dialog()).contains("successfully"));
        // The SMS sent is checked in the phone's SMS file as the number, a tab, the message and a
        // newline.
        assertEquals("+36301112222\tHi, check my photo widget: http://my.widgets.example/Anna\n",
                new String(Files.readAllBytes(Phone.sms.toPath()), "UTF-8"));
        Phone.ok();
        Phone.waitFor(HomeMenu.getInstance());
    }
}
