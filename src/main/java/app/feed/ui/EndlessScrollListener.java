/*
 * Triggers paged loading for a grid RecyclerView by checking, on each scroll callback, how close
 * the last visible row is to the item count. previousTotal and waiting act as a latch. It is set
 * when onLoadMore fires, released when the count grows or shrinks, and cleared by resetState() for
 * a fresh list.
 */
package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once the last visible row comes within a few rows of the end of the list, at
 * most once per list size: the next call waits until the list has grown.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean waiting = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    /** Starts over, as for a list that is being loaded again from its first page. */
    public void resetState() {
        currentPage = 0;
        previousTotal = 0;
        waiting = false;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (total < previousTotal) {
            // The list was replaced by a shorter one.
            previousTotal = total;
            // currentPage keeps counting after a shrink; only resetState() starts the numbering at
            // page 1 again.
            waiting = false;
        }
        if (waiting && total > previousTotal) {
            waiting = false;
            previousTotal = total;
        }
        // Example: 20 items with row 15 last visible gives 15 + 5 ≥ 20, so page 1 is asked for and
        // previousTotal becomes 20. Nothing more fires until the count passes 20. lastVisible is
        // -1 when nothing is laid out, and that never triggers a load.
        if (!waiting && lastVisible >= 0 && lastVisible + VISIBLE_THRESHOLD >= total) {
            currentPage++;
            previousTotal = total;
            waiting = true;
            onLoadMore(currentPage);
        }
    }
}
