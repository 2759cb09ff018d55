/*
 * Forwards every received intent to the FeedActions given at construction; onLeaveFeed is never
 * called from here.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the feed-update broadcast to the screen that registered it. */
public class FeedReceiver extends BroadcastReceiver {
    private final FeedActions actions;

    public FeedReceiver(FeedActions actions) {
        this.actions = actions;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not checked, so whatever the registration lets through reaches
        // onFeedUpdated.
        actions.onFeedUpdated(intent);
    }
}
