/*
 * Shows one chatroom as a list: an input field, a Send/Refresh toggle, the results toolbar and up
 * to 20 message rows scraped from the HTML reply. open queues request 58 behind the wait screen,
 * and callBack rebuilds the list from the reply; a sent message (59) simply reopens the room.
 * Selecting a message row queues a user-info request (56) whose answer goes to the browse screen.
 * The messages vector runs parallel to the rows from index 3 on, each entry holding the serial and
 * nick of one row.
 */
package app.account;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import app.core.Callback;
import app.core.Log;
import app.core.TickScheduler;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.ToggleItem;
import ui.Widget;
import xml.ByteScanner;

public final class ChatScreen extends SelectionList implements Callback
{
  private static final ChatScreen INSTANCE = new ChatScreen();
  /**
   * Maximum message length handed to the text field.
   */
  private final int maxLength = 100;
  private final TextFieldItem input = new TextFieldItem(Icons.chatroomIcon,
                                             "Your message", "Your message",
                                                   maxLength, 0, this);
  private final ToggleItem sendCommands = new ToggleItem(Icons.photoNextIcon, "Send",
                                     Icons.refreshIcon, "Refresh");
  private String chatroom;
  /**
   * String pairs {serial, nick}, cleared in open and filled in row order while parsing.
   */
  private final Vector messages = new Vector();
  /**
   * Set once the editor has been shown. Until then Send opens the editor instead of sending, and
   * the first showing clears the field.
   */
  private boolean inputShown = false;

  protected static final ChatScreen getInstance()
  {
    return INSTANCE;
  }

  private ChatScreen()
  {
    super(Icons.chatroomIcon, "Chat");
    addCommand(Commands.backCommand);
    addCommand(Commands.okCommand);
  }

  /**
   * Clears both the rows and the parallel messages vector so their indexes stay aligned, and
   * remembers the room id for later refresh and send requests.
   */
  protected void open(Image icon, String title, String chatroom)
  {
    clearItems();
    messages.removeAllElements();
    setIconAndTitle(icon, title);
    this.chatroom = chatroom;
    WaitScreen.getInstance().show(this, getIcon(), getTitle());
    MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
    // 58: open chatroom
    RequestQueue.getInstance().enqueue(58, chatroom, this, true);
  }

  protected void onCommand(Command cmd)
  {
    if (cmd == Commands.backCommand)
      MainCanvas.getInstance().pushScreen(ChatListScreen.getInstance(), 0);
    else if (cmd == Commands.okCommand)
      handleSelect();
  }

  protected void handleKeys()
  {
    super.handleKeys();

    // Holding left or right while the toggle is selected flips it between Send and Refresh.
    if ((leftHeld || rightHeld) && getSelectedItem() == sendCommands)
    {
      sendCommands.toggle();
    }
  }

  public void callBack(Object sender, Object param)
  {
    if (sender != RequestQueue.getInstance())
    {
      return; // only the answers to this screen's requests
    }

    int op = RequestQueue.getInstance().getOperation();

    // 56: user info, 59: message sent
    if (op == 56)
    {
      // The wait screen's title still holds the nick set by handleSelect, so it names the results.
      String name = WaitScreen.getInstance().getTitle();
      BrowseScreen.getInstance().showResults(Icons.avatarUnknownIcon, name, param, this);
      return;
    }

    if (op == 59)
    {
      // After a message is sent the room is reloaded so the new message appears.
      open(getIcon(), getTitle(), chatroom);
    }
    else
    {
      String cap = (String)param;

      if (cap == null || !cap.startsWith("ok"))
      {
        HomeMenu.getInstance().showNetworkError(ChatListScreen.getInstance());
        return;
      }

      byte[] body = RequestQueue.getInstance().takeResponseBytes();

      if (body == null)
      {
        HomeMenu.getInstance().showNetworkError(ChatListScreen.getInstance());
        return;
      }

      // Rows are appended in fixed order (input, toggle, results toolbar), so message rows start
      // at index 3.
      input.setText("");
      append(input);
      append(sendCommands);
      ResultsScreen.getInstance().clearResults();
      append(ResultsScreen.getInstance());
      MainCanvas.getInstance().pushScreen(this, 1);
      ByteScanner scanner = null;

      try
      {
        scanner = new ByteScanner(body);

        byte[] separator = "<hr size='1' />".getBytes();

        // Everything before the separator is skipped; without it no message is parsed.
        if (!scanner.seek(separator))
          throw new Exception("separator not found");

        byte[] patternSerialBegin = "login=ser".getBytes();
        byte[] patternSerialEnd = "&".getBytes();
        byte[] patternNickBegin = "alt='".getBytes();
        byte[] patternNickEnd = "'".getBytes();
        byte[] patternMessageBegin = "&nbsp;".getBytes();
        byte[] patternMessageEnd = "<br".getBytes();

        // Read up to 20 messages
        for (int i = 0; i < 20; i ++)
        {
          // Short pause between records
          TickScheduler.sleepMillis(100);

          // Each record is read in three steps, each taking the bytes between a begin and an end
          // pattern: the serial, then the nick, then the message text. For example login=ser123&
          // yields serial 123.
          if (!scanner.seek(patternSerialBegin))
            throw new Exception("patternSerialBegin not found");
          else
            scanner.skip(patternSerialBegin.length);

          int beginPos = scanner.getPosition();

          if (!scanner.seek(patternSerialEnd))
            throw new Exception("patternSerialEnd not found");

          // Field length is the end-pattern position minus the position just after the begin
          // pattern.
          int len = scanner.getPosition() - beginPos;
          String serial = scanner.substring(beginPos, len);

          if (!scanner.seek(patternNickBegin))
            throw new Exception("patternNickBegin not found");
          else
            scanner.skip(patternNickBegin.length);

          beginPos = scanner.getPosition();

          if (!scanner.seek(patternNickEnd))
            throw new Exception("patternNickEnd not found");

          len = scanner.getPosition() - beginPos;
          String nick = scanner.substring(beginPos, len);
          // The pair is stored before its row is appended; handleSelect looks it up by row
          // position.
          messages.addElement(new String[] {serial, nick});

          if (!scanner.seek(patternMessageBegin))
            throw new Exception("patternMessageBegin not found");
          else
            scanner.skip(patternMessageBegin.length);

          beginPos = scanner.getPosition();

          if (!scanner.seek(patternMessageEnd))
            throw new Exception("patternMessageEnd not found");

          len = scanner.getPosition() - beginPos;
          String msg = scanner.substring(beginPos, len);

          // The serial also selects a 16x16 avatar for the row.
          String imageUrl = "http://www.chatwidget.example/w/v140/widget.asp?command=avatar&login=ser" +
                            serial + "&data=16x16";
          append(new IconTextItem(imageUrl, "[" + nick + "]: " + msg));
        }
      } catch (Throwable e) {
        // When a pattern is missing, for instance after the last record on the page, the exception
        // ends the loop and is logged; rows already appended stay on screen.
        Log.errorWithTrace(this, "Unable to parse chatroom", e);
      }
    }
  }

  protected void onItemActivated(Widget item)
  {
    handleSelect();
  }

  private void showInput()
  {
    if (!inputShown)
    {
      inputShown = true;
      input.setText("");
    }

    // Opens the text editor on every call; only the first call clears the text.
    MainCanvas.getInstance().show(input.getEditor());
  }

  protected void handleSelect()
  {
    Widget item = getSelectedItem();

    if (item == ResultsScreen.getInstance())
    {
      ResultsScreen.getInstance().open(this);
    }
    else if (item == input)
    {
      showInput();
    }
    else if (item == sendCommands)
    {
      if (sendCommands.getValue() == "Send")
      {
        String s = input.getText().trim();

        // Empty or whitespace-only text, or a field never edited, reopens the editor instead of
        // sending.
        if (!inputShown || s.length() < 1)
          showInput();
        else
        {
          WaitScreen.getInstance().show(this, getIcon(), getTitle());
          MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
          // The send request carries the room id and the trimmed text.
          String[] args = new String[] {chatroom, s};
          // 59: send message
          RequestQueue.getInstance().enqueue(59, args, this, true);
        }
      }
      else // = Refresh
      {
        open(getIcon(), getTitle(), chatroom);
      }
    }
    else
    {
      // Maps the row to the messages vector: row 3 is message 0, row 5 is message 2.
      int index = getSelectedIndex() - 3; // input message, send commands, toolbar
      String[] info = (String[])messages.elementAt(index);
      String serial = info[0];
      String nick = info[1];
      WaitScreen.getInstance().show(this, Icons.avatarUnknownIcon, nick);
      MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
      // The serial gets back the ser prefix it had in the page's login= field.
      String[] args = new String[] {"ser" + serial, "10", "0"};
      // 56: user info
      RequestQueue.getInstance().enqueue(56, args, this, true);
    }
  }
}
