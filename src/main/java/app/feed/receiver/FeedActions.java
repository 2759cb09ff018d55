/*
 * Implemented by a feed screen; FeedReceiver calls onFeedUpdated with each broadcast it receives.
 */
package app.feed.receiver;

import android.content.Intent;

/** What a feed screen does when its feeds were updated or it is left. */
public interface FeedActions {
    void onFeedUpdated(Intent intent);

    void onLeaveFeed();
}
