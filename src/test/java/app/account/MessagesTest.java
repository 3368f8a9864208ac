/*
 * Tests the message board, the support board and the chat rooms in name order on the shared phone,
 * starting with a login. The rows helper reads the list now shown and keeps only items of one
 * class, so fields, buttons and the pager drop out. row reads message rows by their place on the
 * message form. Each test except the last goes back to the Home menu, because the next test opens
 * its screen from there.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import ui.ScrollList;
import ui.TextInputBox;

/**
 * The tests depend on each other's screen and server state, so they must run in a_, b_, c_ order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {

    /** The rows of the list shown, as "sender: text" or as the item's text. */
    private static List<String> rows(Class type) {
        List<String> rows = new ArrayList<String>();
        ScrollList list = (ScrollList) Phone.screen();
        for (int i = 0; i < list.size(); i++) {
            // Filtering by class skips the input field, the buttons and the pager, which are items
            // of other classes.
            if (type.isInstance(list.getItem(i))) {
                Object item = list.getItem(i);
                // For a MessageRow, field 2 gives the sender and field 0 gives the text, as in the
                // doc comment's "sender: text".
                rows.add(item instanceof MessageRow ? ((MessageRow) item).getField(2) + ": " + ((MessageRow) item).getField(0) : item.toString());
            }
        }
        return rows;
    }

    private static MessageRow row(int i) {
        // Message rows start at index 4, so row(0) is the newest message. After a send, the new
        // message takes index 4 and pushes the others down.
        return (MessageRow) MessagesForm.getInstance().getItem(4 + i);
    }

    @Test
    public void a_messagesListSendAndOpenTheSender() throws Exception {
        Phone.start();
        Phone.login("anna@picstream.test", "secret1");
        Phone.waitFor(HomeMenu.getInstance());
        Object messagesItem = Phone.field(HomeMenu.getInstance(), "messagesItem");
        // Before Messages is opened, the Home item's blinkInterval is 500; opening the form sets
        // it to -1.
        assertEquals(500L, Phone.field(messagesItem, "blinkInterval"));
        Phone.open("Messages", MessagesForm.getInstance());
        assertEquals(-1L, Phone.field(messagesItem, "blinkInterval"));
        assertEquals("[Clara: Hello from Berlin, Bela: Nice photos!]", rows(MessageRow.class).toString());
        // Waits until the first row's wait icon has been replaced and its photo field has loaded.
        Phone.waitUntil(() -> row(0).getIcon() != Icons.waitIcon && Phone.field(row(0), "photo") != null);

        Phone.selectAt(1); // Send, with nothing written: the editor opens instead
        // Row 1 holds the Private check box and then Send; key '6' moves right onto Send.
        Phone.key('6');
        Phone.fire();
        Phone.waitUntil(() -> Phone.displayed() instanceof TextInputBox);
        TextInputBox box = (TextInputBox) Phone.displayed();
        box.setString("Thanks, Clara!");
        // Calling commandAction with okCommand confirms the text box as the OK soft key would.
        box.commandAction(Commands.okCommand, box);
        Phone.waitFor(MessagesForm.getInstance());
        Phone.selectAt(1);
        Phone.key('4'); // back to the check box
        Phone.fire(); // Private: off
        Phone.key('6');
        Phone.fire(); // Send
        Phone.waitFor(MessagesForm.getInstance());
        Phone.waitUntil(() -> rows(MessageRow.class).get(0).equals("Anna: Thanks, Clara!"));
        // The server now keeps three messages with widget id 1101.
        assertEquals(3, Phone.server.messages.stream().filter(m -> m.widgetId == 1101).count());

        // The pager is the last item of the form.
        Phone.selectAt(MessagesForm.getInstance().size() - 1);
        Phone.key('6'); // the pager's Next
        Phone.fire();
        Phone.waitFor(MessagesForm.getInstance());
        assertEquals("Messages # 2", MessagesForm.getInstance().getTitle());
        // The second page has no message rows, and its title carries the page number.
        assertEquals(0, rows(MessageRow.class).size());
        // Check new messages goes back to the first page, whose title has no number.
        Phone.open("Check new messages", MessagesForm.getInstance());
        assertEquals("Messages", MessagesForm.getInstance().getTitle());

        // After the send, the rows at 4, 5 and 6 are the new message, the earlier first message
        // and the earlier second message.
        Phone.selectAt(5); // Clara's message
        Phone.fire();
        Phone.waitFor(WidgetPage.getInstance());
        // The widget page opened belongs to the sender of the row that was fired.
        assertEquals("Clara", Phone.field(WidgetPage.getInstance(), "displayName"));
        Phone.back();
        Phone.waitFor(MessagesForm.getInstance());
        // A second Back reaches the Home menu, where the next test starts.
        Phone.back();
        Phone.waitFor(HomeMenu.getInstance());
    }

    @Test
    public void b_supportBoardTakesAMessage() throws Exception {
        Phone.open("Support", MessagesForm.getInstance());
        assertEquals("Support", MessagesForm.getInstance().getTitle());
        assertEquals("[Wauwee: Welcome to the support board. Ask anything here!]", rows(MessageRow.class).toString());
        // The support board's welcome row uses the logo icon rather than a member photo.
        assertEquals(Icons.logoIcon, row(0).getIcon());
        Phone.selectAt(0);
        Phone.type("How do I upload?");
        Phone.selectAt(1);
        Phone.fire(); // Send: still focused, Private still off
        Phone.waitFor(MessagesForm.getInstance());
        Phone.waitUntil(() -> rows(MessageRow.class).get(0).equals("Anna: How do I upload?"));
        Phone.back();
        Phone.waitFor(HomeMenu.getInstance());
    }

    @Test
    public void c_chatRoomsLinesSendAndOpenAMember() throws Exception {
        Phone.open("Chat", ChatListScreen.getInstance());
        // Chat list rows are IconTextItems that show each room name with a bracketed number.
        assertEquals("[Lobby [2], Photo talk [1]]", rows(ui.IconTextItem.class).toString());
        Phone.selectAt(1);
        Phone.ok();
        Phone.waitFor(ChatScreen.getInstance());
        assertEquals("Lobby", ChatScreen.getInstance().getTitle());
        // Chat lines are shown as "[sender]: text", newest first.
        assertEquals("[[Dave]: Hello Bela, [Bela]: Hi everybody]", rows(ui.IconTextItem.class).toString());
        Phone.selectAt(0);
        Phone.type("Hi all");
        Phone.selectAt(1);
        Phone.fire(); // Send
        Phone.waitFor(ChatScreen.getInstance());
        Phone.waitUntil(() -> rows(ui.IconTextItem.class).get(0).equals("[Anna]: Hi all"));
        // The server's first room now holds three lines, the new one among them.
        assertEquals(3, Phone.server.rooms.get(0).lines.size());

        // Key '6' moves from Send to Refresh on row 1.
        Phone.selectAt(1);
        Phone.key('6'); // Refresh
        Phone.fire();
        Phone.waitFor(ChatScreen.getInstance());
        Phone.waitUntil(() -> rows(ui.IconTextItem.class).size() == 3);

        // Chat lines start at index 3: the new line, then the two earlier ones at 4 and 5.
        Phone.selectAt(5); // Bela's line
        Phone.fire();
        Phone.waitFor(PhotoList.getInstance());
        assertEquals("Bela", ((ContactRow) PhotoList.getInstance().getItem(1)).getName());
        // With one member there is no pager, so the list is just the ad row and the member row.
        assertEquals(2, PhotoList.getInstance().size()); // the ad row and Bela, no pager
        Phone.back();
        Phone.waitFor(ChatScreen.getInstance());
        Phone.selectAt(4); // Dave's line
        Phone.fire();
        Phone.waitFor(PhotoList.getInstance());
        // Firing the member row at index 1 opens that member's widget page.
        Phone.selectAt(1);
        Phone.fire();
        Phone.waitFor(WidgetPage.getInstance());
        assertEquals("Dave", Phone.field(WidgetPage.getInstance(), "displayName"));
    }
}
