/*
 * Feeds a ScrollReporter with the list's touch events and scroll offsets, so gestures and scroll
 * positions reach whatever callbacks are set.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports scrolls and gestures to ObservableScrollViewCallbacks. It takes them
 * from its own touch and scroll methods, so the list's OnScrollListener stays free for the caller.
 * The scroll position is the ListView's scroll bar offset (100 units a row).
 */
public class ObservableListView extends ListView {
    private final ScrollReporter reporter = new ScrollReporter();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        // Null stops the reports, since the reporter checks for it.
        reporter.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent sees every event bound for the list, even ones a row would take, and
        // records the offset before the list acts on the event.
        reporter.onTouch(ev, computeVerticalScrollOffset());
        return super.dispatchTouchEvent(ev);
    }

    // AbsListView calls this whenever the rows scroll.
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reporter.onScroll(computeVerticalScrollOffset());
    }
}
