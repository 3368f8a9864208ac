/*
 * Stand-in for the client of the outside ad service, which can't be had: send
 * answers a house ad that links to the community's site, check tells whether a
 * text is such an ad. The account and site ids the MIDlet passes are placeholders.
 */
package app.store;

public final class TagService {
    private static final TagService instance = new TagService();
    private static final String HOUSE_AD = "<a href=\"http://www.photoapp.example/\">Wauwwee: invite your friends!</a>";

    private TagService() {
    }

    public static TagService getInstance() {
        return instance;
    }

    /** Reports the shown-ad counts and answers the next ad. */
    public String send(String accountId, String siteId, TagCounts counts) {
        return HOUSE_AD;
    }

    public boolean check(String html) {
        return HOUSE_AD.equals(html);
    }
}
