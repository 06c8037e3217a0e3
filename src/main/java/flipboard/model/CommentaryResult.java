package flipboard.model;

import java.util.List;

/**
 * Social activity of an item: its comments and profile metrics.
 */
public class CommentaryResult {
    public List<Metric> profileMetrics;
    public List<Commentary> comments;
    public int commentCount;
    public int likeCount;
    public int shareCount;

    public List<Metric> getProfileMetrics() {
        return profileMetrics;
    }

    public List<Commentary> getComments() {
        return comments;
    }
}
