/*
 * Remembers the offset at finger down and whether a gesture is live, then labels each scroll and
 * the gesture's end from that.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/**
 * What the observable views share: turns their own touch and scroll events into
 * ObservableScrollViewCallbacks calls. On finger up, UP means the scroll offset grew since finger
 * down (toward the end), DOWN that it shrank.
 */
class ScrollReporter {
    ObservableScrollViewCallbacks callbacks;
    private int downScrollY;
    private boolean firstScroll;
    private boolean dragging;

    void onTouch(MotionEvent ev, int scrollY) {
        if (callbacks != null) {
            // Move events are ignored; only down, up and cancel change the state.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downScrollY = scrollY;
                    firstScroll = true;
                    dragging = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Example: down at 300 and up at 450 gives UP, up at 120 gives DOWN, and up at
                    // 300 gives STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
    }

    void onScroll(int scrollY) {
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Later scrolls of the gesture, including a fling after the finger lifts, report
            // firstScroll false.
            firstScroll = false;
        }
    }
}
