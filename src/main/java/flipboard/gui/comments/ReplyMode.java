package flipboard.gui.comments;

/** What a new comment answers: the item itself or one comment of its thread. */
public enum ReplyMode {
    ITEM,
    COMMENT
}
