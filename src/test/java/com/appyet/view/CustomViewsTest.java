/*
 * Robolectric tests of three custom views, driven by direct calls and synthetic MotionEvents. They
 * cover hit-testing of ClearableEditText's clear icon, MultiSwipeRefreshLayout's canChildScrollUp
 * over its listed child ids, and the scroll direction ObservableRecyclerView reports on finger up.
 * The views are never attached to a window, so each test sizes them by hand with layout() or
 * measure() before sending events.
 */
package com.appyet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void touchOnClearIconClearsTextAndTellsListener() {
        ClearableEditText edit = new ClearableEditText(context, null);
        // A one-element array so that the listener lambda can record the call.
        boolean[] cleared = {false};
        edit.setListener(() -> cleared[0] = true);
        // With the icon on the left of a 400 px wide view, x=10 should hit it and x=390 should
        // not. The test assumes the icon's touch area covers only the first.
        edit.setClearIconLocation(ClearableEditText.Location.LEFT);
        edit.setText("news");
        // Called by hand because no window lays the view out. Without it the width would be 0 and
        // the two x positions could not be told apart.
        edit.layout(0, 0, 400, 100);

        // Only ACTION_UP events are sent, with no ACTION_DOWN before them, so the clear must be
        // decided on the up event alone.
        edit.onTouchEvent(up(390));
        assertEquals("news", edit.getText().toString());
        assertFalse(cleared[0]);

        edit.onTouchEvent(up(10));
        assertEquals("", edit.getText().toString());
        assertTrue(cleared[0]);
    }

    @Test
    public void refreshWaitsWhileTheVisibleListedChildCanScrollUp() {
        MultiSwipeRefreshLayout layout = new MultiSwipeRefreshLayout(context);
        View list = new View(context) {
            @Override
            public boolean canScrollVertically(int direction) {
                // Always true, as for a list that is scrolled away from its top.
                return true;
            }
        };
        list.setId(1);
        View empty = new View(context);
        empty.setId(2);
        layout.addView(list);
        layout.addView(empty);
        // Both ids are listed, so the layout consults both children when asked whether it can
        // scroll up.
        layout.setSwipeableChildren(1, 2);

        assertTrue(layout.canChildScrollUp());
        list.setVisibility(View.GONE);
        // Once the list is GONE, only the empty view is left. It cannot scroll, so the refresh is
        // no longer held back.
        assertFalse(layout.canChildScrollUp());
    }

    @Test
    public void listReportsUpOnFingerUpAfterScrollingTowardTheEndAndDownAfterScrollingBack() {
        ObservableRecyclerView list = new ObservableRecyclerView(context, null);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(context);
                // 50 rows of 100 px give 5000 px of content in a 400 px view. The scroll of 500
                // and the later scroll back of 300, which ends at offset 200, both stay in range
                // and take full effect.
                row.setMinimumHeight(100);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 50;
            }
        });
        // Measured and laid out by hand, since no window does it, so that the list has a size and
        // rows to scroll.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        List<ScrollState> states = new ArrayList<ScrollState>();
        list.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                states.add(scrollState);
            }
        });
        list.clearOnScrollListeners();

        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        list.scrollBy(0, 500);
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        list.scrollBy(0, -300);
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        // Scrolling toward the end (positive dy) must give UP at the next finger up, and scrolling
        // back must give DOWN, with one report per ACTION_UP.
        assertEquals(Arrays.asList(ScrollState.UP, ScrollState.DOWN), states);
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and the position stays at (200, 200), so the events
        // carry no movement. All scrolling comes from scrollBy.
        return MotionEvent.obtain(now, now, action, 200, 200, 0);
    }

    private static MotionEvent up(float x) {
        long now = SystemClock.uptimeMillis();
        // y=50 is the middle of the 100 px high view, so only x decides whether the icon is hit.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 50, 0);
    }
}
