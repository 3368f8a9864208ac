/*
 * Routes the MIDlet's callbacks. For any sender other than a message box, it checks whether a
 * newer version is known and shows an update prompt, or else opens the home menu. A message-box
 * reply either exits to the stored update URL on OK or goes to the home menu.
 */
package fm.wauwwee;

import app.account.Commands;
import app.account.HomeMenu;
import app.account.Icons;
import app.account.RequestQueue;
import app.account.Texts;

import app.core.GameMidlet;

import storage.KeyValueStore;

import ui.MainCanvas;
import ui.MessageBox;


public class Wauwwee extends GameMidlet {
    /**
     * When false, the version check is skipped and startup goes straight to the home menu.
     */
    protected static boolean checkVersion = true;

    public void callBack(Object sender, Object data) {
        if (sender instanceof MessageBox) {
            if (data == Commands.okCommand) {
                this.exitToUrl(KeyValueStore.getInstance().get("url_Wauwwee_27"));
            } else {
                MainCanvas.getInstance().pushScreen(
                        HomeMenu.getInstance(), 0);
            }
        } else {
            if (checkVersion) {
                // currently installed version
                String ver = GameMidlet.getInstance().getAppProperty("MIDlet-Version");
                int cv = RequestQueue.getInstance().parseIntSafe(ver);
                // the latest known version
                String nv = KeyValueStore.getInstance().getOrDefault(
                    "version_Wauwwee_27", ver);
                // The latest known version defaults to the installed one, so with nothing stored
                // the two values compare equal and no prompt appears; a prompt also needs a stored
                // update URL.
                if (RequestQueue.getInstance().parseIntSafe(nv) > cv
                        && KeyValueStore.getInstance().get("url_Wauwwee_27") != null) {
                    MessageBox alert = new MessageBox(Icons.homeIcon, 
                            "New version!", Texts.newVersionMessage, this,
                              Commands.cancelCommand, Commands.okCommand);
                    MainCanvas.getInstance().pushScreen(
                            alert, -1);                
                    // Returning here leaves the move to the home menu to the alert's reply.
                    return;
                }
            }

            MainCanvas.getInstance().pushScreen(
                    HomeMenu.getInstance(), -1);
        }
    }
}
