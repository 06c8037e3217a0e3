package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of search results (topics, magazines, people...).
 */
public class SearchResultCategory {
    public String category;
    public String categoryTitle;
    public List<SearchResultItem> searchResultItems = new ArrayList<>();
}
