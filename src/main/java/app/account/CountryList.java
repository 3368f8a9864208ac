package app.account;

import ui.MainCanvas;
import ui.IconTextItem;
import ui.SpriteList;

import app.core.ResourceReader;

import storage.KeyValueStore;

import javax.microedition.lcdui.Command;

/**
 * User interface screen for selecting the user's country.
 */
public final class CountryList extends SpriteList {
    /**
     * Singleton instance of this class.
     */
    private static final CountryList instance = new CountryList();

    /**
     * Restores the saved selection under this key. 149 is the same fallback used by
     * findCountryIndex and getCountryCode. A stored non-numeric value makes parseInt throw during
     * class initialization.
     */
    private int countryIndex = Integer.parseInt(KeyValueStore.getInstance().getOrDefault("country_code_Wauwwee_27", Integer.toString(149)));
    /** The list of countries read from resources. */
    private final String[] countries;

    /**
     * Returns the single instance of this class.
     * @return the CountryList instance.
     */
    protected static final CountryList getInstance() {
        return instance;
    }

    /**
     * Constructor.
     */
    private CountryList() {
        super(Icons.countryIcon, "By country");
        this.countries = ResourceReader.readResourceLines("countries.txt");
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    /**
     * Populates the list.
     */
    protected void fillList() {
        clearItems();
        for (int i = 0; i < countries.length; i++) {
            String[] fields = parseCountry(countries[i]);
            append(new IconTextItem(fields[2]));
        }
        // Assumes the saved index is within the loaded list.
        setSelectedIndex(countryIndex);
    }

    /**
     * Responds to the user selecting a country.
     */
    protected void onConfirm() {
        countryIndex = getSelectedIndex();
        String[] fields = parseCountry(countries[countryIndex]);
        CountryDetails.getInstance().setCountry(fields[2], fields[1]);
        MainCanvas.getInstance().pushScreen(CountryDetails.getInstance(), 1);
    }

    /**
     * Parses a line of resource text.
     * @param line a country entry from the resources.
     * @return the split fields defining the country.
     */
    protected String[] parseCountry(final String line) {
        // Each line needs at least two spaces, or substring throws. The name may contain spaces:
        // "44 GB United Kingdom" gives {"44", "GB", "United Kingdom"}.
        int space1 = line.indexOf(' ');
        String code = line.substring(0, space1);
        int space2 = line.indexOf(' ', space1 + 1);
        String iso2 = line.substring(space1 + 1, space2);
        String name = line.substring(space2 + 1).trim();
        return new String[] { code, iso2, name };
    }

    /**
     * Returns the index of the country matching the provided code.
     * @param phoneCode the country's code.
     * @return the index of the country, or 149 if not found.
     */
    protected int findCountryIndex(String phoneCode) {
        if (phoneCode == null) {
            // A null code falls back to "2".
            phoneCode = "2";
        }
        for (int i = 0; i < countries.length; i++) {
            String entry = countries[i];
            // startsWith is only a cheap filter; the exact compare rejects longer codes, such as
            // code "1" against a "12 ..." line.
            if (entry.startsWith(phoneCode)) {
                String[] fields = parseCountry(entry);
                if (fields[0].equals(phoneCode)) {
                    return i;
                }
            }
        }
        return 149;
    }

    /**
     * Returns the country's code.
     * @param i the country index.
     * @return the country's code.
     */
    protected String getCountryCode(int i) {
        // Out-of-range indexes fall back to 149, as findCountryIndex does.
        if (i < 0 || i >= countries.length) {
            i = 149;
        }
        String[] fields = parseCountry(countries[i]);
        return fields[0];
    }

    /**
     * Returns the second field of the country's entry.
     * @param i the country index.
     * @return the second field of the country's entry.
     */
    protected String getCountryName(int i) {
        if (i < 0 || i >= countries.length) {
            i = 149;
        }
        String[] fields = parseCountry(countries[i]);
        // This is the two-letter second field from parseCountry, not the display name in
        // fields[2].
        return fields[1];
    }

    /**
     * Returns the list of country resource lines.
     * @return the countries.
     */
    protected String[] getCountries() {
        return countries;
    }

    /**
     * Handles the back and menu commands.
     * @param command the command.
     */
    protected void onCommand(final Command command) {
        if (command == Commands.okCommand) {
            onConfirm();
        } else {
            MainCanvas.getInstance().pushScreen(BrowseScreen.getInstance(), 0);
        }
    }
}
