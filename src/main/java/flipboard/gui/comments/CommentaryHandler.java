package flipboard.gui.comments;

import flipboard.gui.FLMentionEditText;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;

/**
 * Tracks what the comment input replies to: an item, or a comment of its thread.
 */
public class CommentaryHandler {

    private final FLMentionEditText input;

    public FeedItem replyToItem;
    public ReplyMode replyMode = ReplyMode.ITEM;
    public Commentary replyToCommentary;

    public CommentaryHandler(FLMentionEditText input) {
        this.input = input;
    }

    public void setReplyToItem(FeedItem item) {
        replyToItem = item;
        replyMode = ReplyMode.ITEM;
        replyToCommentary = null;
    }

    /** Prefills the input with a mention of the comment's author and focuses it. */
    public void showReplyTarget(Commentary commentary) {
        if (commentary.authorUsername != null) {
            String mention = "@" + commentary.authorUsername + " ";
            if (input.getText() == null || !input.getText().toString().startsWith(mention)) {
                input.getText().insert(0, mention);
            }
        }
        input.requestFocus();
        input.setSelection(input.length());
    }
}
