/*
 * Builds a menu screen of wrapped text lines followed by a Login/Sign up toggle. The constructor
 * splits the menu text into lines that fit the screen width and adds each as a label, padded with
 * blank labels on large screens. Activating the toggle opens the login screen in its current mode
 * or the sign-up screen, both returning here. Back returns to the screen given to show, so show
 * must be called before back is used.
 */
package app.account;

import ui.BaseScreen;
import ui.BitmapFont;
import ui.MainCanvas;
import ui.LabelItem;
import ui.MessageBox;
import ui.SelectionList;
import ui.ToggleItem;
import ui.Widget;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class LoginMenu extends SelectionList
{
  private static final LoginMenu INSTANCE = new LoginMenu();
  private final ToggleItem authCommands = new ToggleItem(Icons.countryIcon, "Login",
                                                         Icons.signupIcon, "Sign up");
  /**
   * Screen restored on back; set by show.
   */
  private BaseScreen target;

  protected static final LoginMenu getInstance()
  {
    return INSTANCE;
  }

  private LoginMenu()
  {
    super(Icons.uploadIcon, "Login");

    String[] users;
    int i;

    if (MainCanvas.IS_LARGE)
      append(new LabelItem(""));

    users = MessageBox.wrapLines(Texts.MENU_ITEMS, MainCanvas.SCREEN_WIDTH);

    for (i = 0; i < users.length; i ++)
      addUser(users[i]);

    if (MainCanvas.IS_LARGE)
      append(new LabelItem(""));

    append(authCommands);
    addCommand(Commands.backCommand);
    addCommand(Commands.okCommand);
  }

  protected void onItemActivated(Widget item)
  {
    if (item instanceof ToggleItem)
    {
      // The toggle's current value picks the next screen; holding left or right changes it in
      // handleKeys.
      if (authCommands.getValue() == "Login")
      {
        final int mode = LoginScreen.getInstance().getMode();
        // The login screen keeps its own mode and is only told where to return and which icon and
        // title to show.
        LoginScreen.getInstance().initState(this, mode, getIcon(), getTitle());
        MainCanvas.getInstance().pushScreen(LoginScreen.getInstance(), 1);
      }
      else
      {
        SignUpScreen.getInstance().setReturnScreen(this);
        MainCanvas.getInstance().pushScreen(SignUpScreen.getInstance(), 1);
      }
    }
  }

  private void addUser(String name)
  {
    LabelItem item = new LabelItem(name);
    item.setAlignment(0);
    item.setFont(BitmapFont.PLAIN);
    append(item);
  }

  protected void show(BaseScreen target, Image icon, String title)
  {
    setIconAndTitle(icon, title);
    this.target = target;
  }

  protected void onCommand(Command cmd)
  {
    if (cmd == Commands.backCommand)
      MainCanvas.getInstance().pushScreen(target, 0);
    else
      activateSelected();
  }

  protected final void handleKeys()
  {
    super.handleKeys();

    if ((leftHeld || rightHeld) && getSelectedItem() == authCommands)
    {
      authCommands.toggle();
    }
  }
}
