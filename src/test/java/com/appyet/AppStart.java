/*
 * The decor view tree is walked depth-first and the text of each visible, non-empty TextView is
 * printed in tree order. The stub servers are started first through their main methods, so the
 * activity's first load reaches them.
 */
package com.appyet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.feed.FeedFileServer;
import stub.forum.ForumServer;

/**
 * The README's start command (not part of the test run): starts the stub forum and feed servers
 * at metadata.json's addresses, launches MainActivity under Robolectric and prints what its first
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Both servers must be running before the activity is set up, because setup starts the
        // first screen's loading.
        ForumServer.main(new String[0]);
        FeedFileServer.main(new String[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view skips its whole subtree, so text inside hidden containers is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The TextView check comes before the ViewGroup check, so a view that is both prints its
        // own text and then its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
