package flipboard.model;

/**
 * A user mentioned in a comment: the id and the span of the mention in the text.
 */
public class MentionLink {
    public String userid;
    public String username;
    public String service;
    public int start;
    public int end;

    public MentionLink() {
    }

    public MentionLink(String userid, String username, String service, int start, int end) {
        this.userid = userid;
        this.username = username;
        this.service = service;
        this.start = start;
        this.end = end;
    }
}
