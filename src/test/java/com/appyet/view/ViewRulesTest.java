package com.appyet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void touchOnClearIconClearsTextAndTellsListener() {
        ClearableEditText edit = new ClearableEditText(context, null);
        boolean[] cleared = {false};
        edit.setListener(() -> cleared[0] = true);
        edit.setClearIconLocation(ClearableEditText.Location.LEFT);
        edit.setText("news");
        edit.layout(0, 0, 400, 100);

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
                return true;
            }
        };
        list.setId(1);
        View empty = new View(context);
        empty.setId(2);
        layout.addView(list);
        layout.addView(empty);
        layout.setSwipeableChildren(1, 2);

        assertTrue(layout.canChildScrollUp());
        list.setVisibility(View.GONE);
        assertFalse(layout.canChildScrollUp());
    }

    private static MotionEvent up(float x) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 50, 0);
    }
}
