/*
 * A magazine as parsed for a grid. It can be turned into a magazine-typed FeedSectionLink that
 * carries its id, title, service and image, so code that opens sections from links can open it.
 */
package flipboard.model;

/**
 * A magazine as listed in a magazine grid.
 */
public class Magazine {
    public String remoteid;
    public String title;
    public String service;
    public String authorDisplayName;
    public Image image;

    public FeedSectionLink getSectionLink() {
        FeedSectionLink link = new FeedSectionLink(remoteid, title, FeedSectionLink.TYPE_MAGAZINE);
        link.service = service;
        link.image = image;
        return link;
    }
}
