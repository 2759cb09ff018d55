/*
 * Feeds a ScrollReporter with the recycler's touch events and pixel scroll offsets, in the same
 * way ObservableListView does for a ListView.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports scrolls and gestures to ObservableScrollViewCallbacks. It takes them
 * from its own touch and scroll methods, so clearOnScrollListeners() does not stop them.
 * The scroll position is the layout manager's scroll offset in pixels.
 */
public class ObservableRecyclerView extends RecyclerView {
    private final ScrollReporter reporter = new ScrollReporter();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        // Null stops the reports.
        reporter.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reported before super, so a down event records the offset the gesture starts from; every
        // event sent to this view passes here, even one a child item consumes.
        reporter.onTouch(ev, computeVerticalScrollOffset());
        return super.dispatchTouchEvent(ev);
    }

    // RecyclerView calls this whenever the content scrolls.
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reporter.onScroll(computeVerticalScrollOffset());
    }
}
