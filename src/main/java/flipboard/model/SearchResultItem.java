package flipboard.model;

/**
 * One search result; remoteid is left untyped as the server sends it.
 */
public class SearchResultItem {
    public Object remoteid;
    public String title;
    public String feedType;
    public String service;
    public String imageURL;
    public String description;
}
