/*
 * Shows a list of magazines in a RecyclerView. The constructor creates the inner adapter, installs
 * a two-column grid or a linear layout manager when the view has none, and attaches the adapter.
 * Rows are an optional header first, then either a single loading row while showLoading is set or
 * one text row per item. Changes to items or showLoading appear only after recyclerAdapter is
 * notified. A tap on a magazine row goes to onItemClickListener.
 */
package flipboard.gui.section.magazines;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a list of magazines to a RecyclerView (installing itself on it), with an optional header
 * view and a loading row while {@link #showLoading} is set.
 */
public class MagazineAdapter {

    public interface OnItemClickListener {
        void onItemClick(MagazineListItem item);
    }

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_LOADING = 2;
    private static final int VIEW_TYPE_MAGAZINE = 3;

    public OnItemClickListener onItemClickListener;
    public boolean showLoading = true;
    public final List<MagazineListItem> items = new ArrayList<>();
    public final RecyclerView.Adapter<RecyclerView.ViewHolder> recyclerAdapter;

    private final boolean grid;
    private final boolean showCount;
    private final View headerView;

    public MagazineAdapter(RecyclerView recyclerView, boolean grid, boolean showCount, View headerView) {
        this.grid = grid;
        this.showCount = showCount;
        this.headerView = headerView;
        recyclerAdapter = new Adapter();
        // A layout manager the caller has already set is kept.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(grid
                    ? new android.support.v7.widget.GridLayoutManager(recyclerView.getContext(), 2)
                    : new LinearLayoutManager(recyclerView.getContext()));
        }
        recyclerView.setAdapter(recyclerAdapter);
    }

    /**
     * This offset of 0 or 1 shifts item positions when a header view is present.
     */
    private int headerCount() {
        return headerView != null ? 1 : 0;
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            if (position < headerCount()) {
                return VIEW_TYPE_HEADER;
            }
            // While loading, every position after the header is the loading row, whatever items
            // holds.
            if (showLoading) {
                return VIEW_TYPE_LOADING;
            }
            return VIEW_TYPE_MAGAZINE;
        }

        @Override
        public int getItemCount() {
            // With a header and 3 items, the count is 2 while loading (header and loading row) and
            // 4 once loading ends.
            return headerCount() + (showLoading ? 1 : items.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == VIEW_TYPE_HEADER) {
                // The caller's header view is used as the row view itself.
                view = headerView;
            } else if (viewType == VIEW_TYPE_LOADING) {
                ProgressBar progress = new ProgressBar(parent.getContext());
                progress.setIndeterminate(true);
                view = progress;
            } else {
                TextView title = new TextView(parent.getContext());
                // 16dp is converted to pixels; at a density of 2 the padding is 32 pixels.
                int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
                title.setPadding(pad, pad, pad, pad);
                title.setGravity(Gravity.CENTER_VERTICAL);
                view = title;
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) != VIEW_TYPE_MAGAZINE) {
                return;
            }
            // The header offset is removed: with a header, position 1 maps to items[0].
            final MagazineListItem item = items.get(position - headerCount());
            TextView title = (TextView) holder.itemView;
            // Only magazine entries set the row text.
            if (item instanceof MagazineListItem.MagazineItem) {
                title.setText(((MagazineListItem.MagazineItem) item).magazine.title);
            }
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it can be set or replaced after rows
                    // are bound.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(item);
                    }
                }
            });
        }
    }
}
