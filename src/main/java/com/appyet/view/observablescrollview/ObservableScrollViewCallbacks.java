/*
 * The calls ScrollReporter makes to whatever reacts to the lists.
 */
package com.appyet.view.observablescrollview;

/**
 * What an observable list reports: each scroll, the finger going down, and the finger going up
 * (or the gesture being cancelled) with the gesture's direction.
 */
public interface ObservableScrollViewCallbacks {
    /**
     * firstScroll is true only for the first report after a finger down, and dragging stays true
     * until the finger lifts or the gesture is cancelled.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
