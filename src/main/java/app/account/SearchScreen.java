/*
 * Provides a search form with a free-text query and a picker for the search type. Holding left or
 * right while the picker is selected steps it backward or forward. Confirming sends a query of at
 * least two characters to RequestQueue, using an operation chosen by the picker, and BrowseScreen
 * receives the results; back returns to BrowseScreen.
 */
package app.account;

import javax.microedition.lcdui.Command;
import ui.MainCanvas;
import ui.LabelItem;
import ui.OptionPicker;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.Widget;

public final class SearchScreen extends SelectionList {
    private final TextFieldItem searchField;
    private final OptionPicker searchType;
    private static final SearchScreen instance = new SearchScreen();

    protected static final SearchScreen getInstance() {
        return instance;
    }

    private SearchScreen() {
        super(Icons.browseIcon, "Search");
        // Query field of up to 128 characters; this screen receives its editor events.
        this.searchField = new TextFieldItem(Icons.captionIcon, "Search", "", 128, 0, this);
        this.searchType = new OptionPicker(Icons.captionIcon, Texts.searchByOptions);
        append(new LabelItem("Search"));
        append(this.searchField);
        append(new LabelItem("By"));
        append(this.searchType);
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    /**
     * The held-key flags come from the superclass after super.handleKeys; they only move the
     * picker when it is the selected row, and left wins if both are set.
     */
    protected final void handleKeys() {
        super.handleKeys();
        if (this.leftHeld) {
            if (getSelectedItem() == this.searchType) {
                setSearchMode(true);
            }
        } else if (this.rightHeld && getSelectedItem() == this.searchType) {
            setSearchMode(false);
        }
    }

    /**
     * reverse steps the picker to the previous option, and false steps it to the next.
     */
    private void setSearchMode(boolean reverse) {
        if (reverse) {
            this.searchType.previous();
        } else {
            this.searchType.next();
        }
    }

    /**
     * Activating the query row opens its full-screen text editor; other rows do nothing here.
     */
    protected void onItemActivated(Widget item) {
        if (item == this.searchField) {
            MainCanvas.getInstance().show(this.searchField.getEditor());
        }
    }

    /**
     * Any command other than back is treated as a search request.
     */
    protected void onCommand(Command c) {
        if (c == Commands.backCommand) {
            MainCanvas.getInstance().pushScreen(BrowseScreen.getInstance(), 0);
            return;
        }
        String query = this.searchField.getText().trim();
        // A trimmed query shorter than two characters is ignored with no message; for example, " a
        // " trims to "a", with length 1, so nothing is sent.
        if (query.length() < 2) {
            return;
        }
        WaitScreen.getInstance().show(this, Icons.browseIcon, "Search");
        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
        // The first picker option searches with operation 36, and every other option uses 37.
        int operation = 36;
        if (this.searchType.getIndex() != 0) {
            operation = 37;
        }
        String[] params = {query, "10", "0"};
        PhotoList.getInstance().reset();
        RequestQueue.getInstance().enqueue(operation, params, BrowseScreen.getInstance(), true);
    }
}
