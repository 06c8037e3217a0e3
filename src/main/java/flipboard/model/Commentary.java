/*
 * A single comment as parsed from JSON, with the author's name, username, image, service and user
 * id, plus an optional parent comment id for replies. CommentVote lists the vote states up, down
 * and none.
 */
package flipboard.model;

/**
 * One comment on an item.
 */
public class Commentary {

    public enum CommentVote {
        up, down, none
    }

    public String id;
    public String service;
    public String userid;
    public String authorUsername;
    public String authorDisplayName;
    public Image authorImage;
    public String parentCommentId;
    public String text;
    public long dateCreated;
}
