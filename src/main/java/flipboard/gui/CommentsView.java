/*
 * Stacks an item preview, a progress spinner and a scrolling comment list vertically. loadComments
 * either shows the item's cached thread at once or asks FlipboardManager for fresh activity and
 * stores the result on the item. The list is refilled from onCommentaryChanged, which posts to the
 * view's thread and ignores any item other than the current one. Each row sets the reply target on
 * tap. For comments by other users, a long press also offers flag and votes.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.gui.comments.CommentaryHandler;
import flipboard.gui.comments.ReplyMode;
import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.app.R;
import flipboard.util.ActionSheetBuilder;
import flipboard.util.SocialHelper;
import kotlin.Unit;

/**
 * The comment thread of an item: an optional item preview above the list of comments.
 * Tapping a comment makes it the reply target of the comment input.
 */
public class CommentsView extends LinearLayout implements FeedItem.CommentaryChangedObserver {

    /**
     * Holds an item, its text and a reply target together. The single static instance is shared by
     * every CommentsView and is read and written only through the static getter and setter.
     */
    public static class CommentCache {
        public final FeedItem item;
        public final String text;
        public final FeedItem replyToItem;

        public CommentCache(FeedItem item, String text, FeedItem replyToItem) {
            this.item = item;
            this.text = text;
            this.replyToItem = replyToItem;
        }
    }

    private static CommentCache commentCache;

    public Section section;
    public FeedItem item;
    public CommentaryHandler commentaryHandler;
    public ConfigService configService;

    private final SocialItemPreview preview;
    private final ProgressBar progress;
    private final RecyclerView recyclerView;
    private final CommentsAdapter adapter = new CommentsAdapter();
    /**
     * Kept from the last loadComments call, so a list redrawn later still scrolls to that author.
     */
    private String lastFromUser;

    public CommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(android.graphics.Color.WHITE);
        preview = new SocialItemPreview(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setClipToPadding(false);
        // Height 0 with weight 1 lets the list take whatever space the preview and spinner leave.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public static CommentCache getCommentCache() {
        return commentCache;
    }

    public static void setCommentCache(CommentCache cache) {
        commentCache = cache;
    }

    public SocialItemPreview getPreview() {
        return preview;
    }

    public RecyclerView getCommentaryRecyclerView() {
        return recyclerView;
    }

    public void setPreviewClickListener(View.OnClickListener listener) {
        preview.setOnClickListener(listener);
    }

    /**
     * Fetches the item's comments (always when {@code reload}, else only when the cached thread
     * is missing or stale) and shows them, scrolled to the first comment by {@code fromUser}.
     */
    public void loadComments(boolean reload, String fromUser) {
        // Stored before the null-item check, so it still applies when no item is set yet.
        lastFromUser = fromUser;
        if (item == null) {
            return;
        }
        CommentaryResult cached = item.getCommentary();
        // The cache is used only when reload is false, comments were already fetched, and the item
        // reports no fetch due at the current time.
        if (!reload && cached.getComments() != null && !item.shouldFetchActivity(System.currentTimeMillis())) {
            showComments(cached.getComments());
            return;
        }
        progress.setVisibility(VISIBLE);
        // Captured so that a late reply can be matched against the item the view shows when the
        // reply arrives.
        final FeedItem forItem = item;
        FlipboardManager.getInstance().fetchItemActivity(Collections.singletonList(forItem.getItemActivityId()), new FlapClient.ResultCallback() {
            @Override
            public void onSuccess(final Object result) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(GONE);
                        // The result is dropped if the view was given another item meanwhile, or
                        // if the result is of another type. This branch does not call showComments
                        // itself.
                        if (forItem == item && result instanceof CommentaryResult) {
                            forItem.setCommentary((CommentaryResult) result);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onCommentaryChanged(final FeedItem changed) {
        post(new Runnable() {
            @Override
            public void run() {
                if (changed == item) {
                    List<Commentary> comments = changed.getCommentary().getComments();
                    // A thread with no comments list clears the rows instead of leaving the old
                    // ones in place.
                    showComments(comments != null ? comments : Collections.<Commentary>emptyList());
                }
            }
        });
    }

    private void showComments(List<Commentary> comments) {
        // The adapter works on its own copy, so removing a flagged row does not change the list
        // held by the item.
        adapter.comments = new ArrayList<>(comments);
        adapter.notifyDataSetChanged();
        if (lastFromUser != null) {
            for (int i = 0; i < comments.size(); i++) {
                Commentary c = comments.get(i);
                // Scrolls to the first comment whose username or display name equals lastFromUser.
                // For example, with "ann" and comments by bob, ann, ann, row 1 is shown.
                if (lastFromUser.equals(c.authorUsername) || lastFromUser.equals(c.authorDisplayName)) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    private class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<Commentary> comments = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            // Twelve density-independent pixels: at density 2 that is 24 px at the sides and 12 px
            // above and below.
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad / 2, pad, pad / 2);
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Commentary comment = comments.get(position);
            TextView text = (TextView) holder.itemView;
            String author = comment.authorDisplayName != null ? comment.authorDisplayName : comment.authorUsername;
            int indent = comment.parentCommentId != null ? (int) (24 * text.getResources().getDisplayMetrics().density) : 0;
            // Left padding is rebuilt from the right padding rather than the current left, so a
            // recycled row does not stack indents. At density 2 a reply gets 24 + 48 = 72 px.
            text.setPadding(text.getPaddingRight() + indent, text.getPaddingTop(), text.getPaddingRight(), text.getPaddingBottom());
            // A missing author drops the "name: " prefix, and missing text shows as empty.
            text.setText((author != null ? author + ": " : "") + (comment.text != null ? comment.text : ""));
            text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commentaryHandler != null) {
                        // Sets the reply target and mode on the shared handler; nothing happens if
                        // no handler was set.
                        commentaryHandler.replyToCommentary = comment;
                        commentaryHandler.replyMode = ReplyMode.COMMENT;
                        commentaryHandler.showReplyTarget(comment);
                    }
                }
            });
            // Another user's comment offers flag and votes on a long press.
            text.setOnLongClickListener(!SocialHelper.isOtherFlipboardComment(comment) ? null : new OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    ActionSheetBuilder.create(getContext()).addActionFromResource(R.string.flag_inappropriate, vh -> {
                        SocialHelper.confirmFlagComment(comment, section, item, ((FragmentActivity) getContext()).getSupportFragmentManager(), () -> {
                            // Removes only the adapter's copy of the comment.
                            comments.remove(comment);
                            notifyDataSetChanged();
                        }, CommentsView.this); // the request outlives the row, which leaves with the comment
                        return Unit.INSTANCE;
                    }).addActionFromResource(R.string.upvoted_label, vh -> vote(comment, Commentary.CommentVote.up))
                            .addActionFromResource(R.string.downvoted_label, vh -> vote(comment, Commentary.CommentVote.down)).show();
                    // Returning true marks the long press as handled, so no reply click follows
                    // it.
                    return true;
                }
            });
        }

        /**
         * Wraps voteComment so that it returns the Unit the action sheet's callback expects.
         */
        private Unit vote(Commentary comment, Commentary.CommentVote vote) {
            SocialHelper.voteComment(comment, vote);
            return Unit.INSTANCE;
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
    }
}
