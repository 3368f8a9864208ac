/*
 * Shows the list of chatrooms as a singleton scroll list. load clears the list, shows the wait
 * screen and queues request 57. The queue later answers through callBack, which parses the XML
 * reply, puts the results toolbar first and adds one row per room element. onConfirm maps the
 * selected row back to the stored room elements and opens the chat screen for that room, so a
 * reply must have been parsed before a room row can be confirmed.
 */
package app.account;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import app.core.Callback;
import app.core.ImageCache;
import app.core.TickScheduler;
import app.net.Codec;
import app.net.HttpClient;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.ScrollList;
import xml.XmlDocument;
import xml.XmlElement;

public final class ChatListScreen extends ScrollList implements Callback
{
  private static final ChatListScreen INSTANCE = new ChatListScreen();
  /**
   * Child elements of the reply's root, one per room. Row i+1 of the list shows element i because
   * the results toolbar takes row 0; null until a reply has been parsed.
   */
  private Vector chatrooms;

  protected static final ChatListScreen getInstance()
  {
    return INSTANCE;
  }

  private ChatListScreen()
  {
    super(Icons.chatroomIcon, "Chat");
    addCommand(Commands.backCommand);
    addCommand(Commands.okCommand);
  }

  protected void onCommand(Command cmd)
  {
    if (cmd == Commands.backCommand)
      MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 0);
    else if (cmd == Commands.okCommand)
      onConfirm();
  }

  protected void load()
  {
    clearItems();
    chatrooms = null;
    WaitScreen.getInstance().show(this, getIcon(), getTitle());
    MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
    // 57: list chatrooms
    RequestQueue.getInstance().enqueue(57, null, this, true);
  }

  public void callBack(Object sender, Object param)
  {
    String cap = (String)param;

    // A status string that is null or does not start with ok counts as a network failure and
    // returns the user to the home menu.
    if (cap == null || !cap.startsWith("ok"))
    {
      HomeMenu.getInstance().showNetworkError(HomeMenu.getInstance());
      return;
    }

    byte[] body = RequestQueue.getInstance().takeResponseBytes();

    if (body == null)
    {
      HomeMenu.getInstance().showNetworkError(HomeMenu.getInstance());
      return;
    }

    if (RequestQueue.getInstance().getOperation() == 57)
    {
      String s = Codec.getInstance().decodeBytes(body);
      XmlDocument xml = new XmlDocument();
      
      // The request URL is handed to the parser along with the decoded text; a parse failure shows
      // an error and leaves the list empty.
      if (!xml.parseString(s, HttpClient.getInstance().getUrl()))
      {
        MainCanvas.getInstance().showError("Error!", "Communication error!", HomeMenu.getInstance());
        return;
      }
      
      ResultsScreen.getInstance().clearResults();
      append(ResultsScreen.getInstance());
      MainCanvas.getInstance().pushScreen(this, 1);
      XmlElement root = xml.getRoot();
      chatrooms = root.getChildren();

      // Each room element is read by child position: 0 is the image name, 1 the room name and 3
      // the user count. Child 2 is only read by onConfirm.
      for (int i = 0; i < chatrooms.size(); i ++)
      {
        Vector v = ((XmlElement)chatrooms.elementAt(i)).getChildren();
        String imageName = ((XmlElement)v.elementAt(0)).getText();
        String name = ((XmlElement)v.elementAt(1)).getText();
        String count = ((XmlElement)v.elementAt(3)).getText();
        String imageUrl = "http://www.chatwidget.example/w/v140/images/" + imageName;
        // Pauses 100 ms per room, so ten rooms add about one second before the list is complete.
        TickScheduler.sleepMillis(100);
        append(new IconTextItem(imageUrl, name + " [" + count + "]"));
      }
    }
  }

  protected void onConfirm()
  {
    if (getSelectedItem() == ResultsScreen.getInstance())
    {
      ResultsScreen.getInstance().open(this);
    }
    else
    {
      // Subtracts one for the results toolbar at row 0; selecting row 3, for example, opens room
      // element 2.
      int index = getSelectedIndex() - 1;
      Vector v = ((XmlElement)chatrooms.elementAt(index)).getChildren();
      String uid = ((XmlElement)v.elementAt(0)).getText();
      String imageUrl = "http://www.chatwidget.example/w/v140/images/" + uid;
      String name = ((XmlElement)v.elementAt(1)).getText();
      // uid first holds the image name to build the icon URL, then is overwritten with child 2,
      // which the chat screen receives as its room id.
      uid = ((XmlElement)v.elementAt(2)).getText();
      Image iconImage = Icons.chatroomIcon;

      // The room icon is reused only if it is already in the image cache; otherwise the generic
      // chatroom icon is shown.
      if (ImageCache.isCached(imageUrl))
        iconImage = ImageCache.getCached(imageUrl);

      ChatScreen.getInstance().open(iconImage, name, uid);
    }
  }
}
