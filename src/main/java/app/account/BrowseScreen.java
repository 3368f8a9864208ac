/*
 * A single shared Browse menu that starts list requests and also receives every answer queued
 * through requestList. The first three rows queue operations by their position, with the row text
 * as title followed by "10" and "0". The country and search rows open their own screens, which
 * call requestList with their own operation numbers. callBack picks the screen to return to from
 * the queue's current operation, parses the XML answer and hands the root's children to PhotoList,
 * or shows the network error when that fails. Back goes to whatever screen setReturnScreen last
 * stored.
 */
package app.account;

import app.core.Callback;
import app.net.HttpClient;
import ui.BaseScreen;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.SpriteList;
import xml.XmlDocument;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The Browse menu, and the receiver of every list answer.
 */
public final class BrowseScreen extends SpriteList implements Callback {
    private static final BrowseScreen instance = new BrowseScreen();
    private final IconTextItem recentItem = new IconTextItem(Icons.mostRecentWidgetIcon, "Most recent");
    private final IconTextItem activeItem = new IconTextItem(Icons.mostActiveWidgetIcon, "Most active");
    private final IconTextItem popularItem = new IconTextItem(Icons.mostPopularWidgetIcon, "Most popular");
    private final IconTextItem countryItem = new IconTextItem(Icons.countryIcon, "By country");
    private final IconTextItem searchItem = new IconTextItem(Icons.findIcon, "Search");
    private BaseScreen returnScreen;

    protected static final BrowseScreen getInstance() {
        return instance;
    }

    private BrowseScreen() {
        super(Icons.browseIcon, "Browse");
        append(recentItem);
        append(activeItem);
        append(popularItem);
        append(countryItem);
        append(searchItem);
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    protected void setReturnScreen(BaseScreen screen) {
        returnScreen = screen;
    }

    protected void onCommand(Command c) {
        if (c == Commands.okCommand) {
            onConfirm();
        } else {
            MainCanvas.getInstance().pushScreen(returnScreen, 0);
        }
    }

    protected void onConfirm() {
        IconTextItem item = (IconTextItem) getSelectedItem();
        if (item == countryItem) {
            CountryList.getInstance().fillList();
            MainCanvas.getInstance().pushScreen(CountryList.getInstance(), 1);
        } else if (item == searchItem) {
            MainCanvas.getInstance().pushScreen(SearchScreen.getInstance(), 1);
        } else {
            // The operation is 17 plus the row index, so the first three rows give 17, 18 and 19;
            // args[0] later titles both the wait screen and the result list.
            requestList(this, item, 17 + getSelectedIndex(), new String[] { item.getText(), "10", "0" });
        }
    }

    /** Asks for a list; the answer comes back to this screen. */
    protected void requestList(BaseScreen from, IconTextItem item, int operation, String[] args) {
        // The wait screen keeps from as its way back, and PhotoList is reset before the request is
        // queued, ahead of the answer.
        WaitScreen.getInstance().show(from, item.getIcon(), args[0]);
        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
        PhotoList.getInstance().reset();
        RequestQueue.getInstance().enqueue(operation, args, this, true);
    }

    public void callBack(Object sender, Object answer) {
        // The return screen follows the operation: 26, 46 and 51 go to the home menu, 30 to 32
        // (the country lists) go to CountryDetails, 36 and 37 go to SearchScreen, and any other
        // goes to this menu.
        int op = RequestQueue.getInstance().getOperation();
        BaseScreen back = this;
        if (op == 26 || op == 46 || op == 51) {
            back = HomeMenu.getInstance();
        } else if (op >= 30 && op <= 32) {
            back = CountryDetails.getInstance();
        } else if (op == 36 || op == 37) {
            back = SearchScreen.getInstance();
        }
        // args[0] is the list title, because every requestList caller shown puts the title first.
        String[] args = (String[]) RequestQueue.getInstance().getArgs();
        showResults(WaitScreen.getInstance().getIcon(), args[0], answer, back);
    }

    /** Shows a list answer: the root's children are the entries. */
    protected void showResults(Image icon, String title, Object answer, BaseScreen back) {
        Vector entries = null;
        XmlDocument doc = new XmlDocument();
        // entries stays null when the answer is null, the parse fails or there is no root, and the
        // network error is then shown.
        if (answer != null && doc.parseString((String) answer, HttpClient.getInstance().getUrl()) && doc.getRoot() != null) {
            entries = doc.getRoot().getChildren();
        }
        // PhotoList.load also gets the operation and args; if it returns false, the network error
        // is shown with the same back screen.
        if (entries != null && PhotoList.getInstance().load(icon, title, entries, back,
                RequestQueue.getInstance().getOperation(), (String[]) RequestQueue.getInstance().getArgs())) {
            MainCanvas.getInstance().pushScreen(PhotoList.getInstance(), 1);
        } else {
            HomeMenu.getInstance().showNetworkError(back);
        }
    }
}
