/*
 * A single shared menu of three list kinds for one country; setCountry has to store the country
 * before the menu is shown. Confirming hands the request to BrowseScreen.requestList with
 * operation 30, 31 or 32 by row and the stored iso2 code as the fourth argument, so the answer
 * goes back through BrowseScreen.callBack, which returns here. Back returns to the country list.
 */
package app.account;

import ui.MainCanvas;
import ui.IconTextItem;
import ui.SpriteList;

import javax.microedition.lcdui.Command;

/**
 * The lists of one country: most recent, most active and most popular.
 */
public final class CountryDetails extends SpriteList {
    private static final CountryDetails instance = new CountryDetails();
    private String iso2;

    protected static final CountryDetails getInstance() {
        return instance;
    }

    private CountryDetails() {
        super(Icons.countryIcon, "By country");
        append(new IconTextItem(Icons.mostRecentWidgetIcon, "Most recent"));
        append(new IconTextItem(Icons.mostActiveWidgetIcon, "Most active"));
        append(new IconTextItem(Icons.mostPopularWidgetIcon, "Most popular"));
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    protected void setCountry(String name, String iso2) {
        this.iso2 = iso2;
        setIconAndTitle(Icons.countryIcon, name);
    }

    protected void onCommand(Command c) {
        if (c == Commands.okCommand) {
            onConfirm();
        } else {
            MainCanvas.getInstance().pushScreen(CountryList.getInstance(), 0);
        }
    }

    protected void onConfirm() {
        IconTextItem item = (IconTextItem) getSelectedItem();
        // The title joins the country name and the row text, e.g. "Hungary: Most active", and
        // becomes the title of the result list.
        String title = getTitle() + ": " + item.getText();
        BrowseScreen.getInstance().requestList(this, item, 30 + getSelectedIndex(), new String[] { title, "10", "0", iso2 });
    }
}
