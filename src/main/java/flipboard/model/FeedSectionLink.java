/*
 * Describes a link from an item to another section, identified by remoteid and feedType. The TYPE_
 * constants are the feedType values FeedItem searches for. The empty constructor serves JSON
 * parsing, and the three-argument one builds links in code, as Magazine does.
 */
package flipboard.model;

/**
 * A link from an item to a section (author profile, magazine, topic, detail).
 */
public class FeedSectionLink {
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_DETAIL = "detail";

    public String remoteid;
    public String title;
    public String username;
    public String feedType;
    public String service;
    public String description;
    public Image image;

    public FeedSectionLink() {
    }

    public FeedSectionLink(String remoteid, String title, String feedType) {
        this.remoteid = remoteid;
        this.title = title;
        this.feedType = feedType;
    }
}
