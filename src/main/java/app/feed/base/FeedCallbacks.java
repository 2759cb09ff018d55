package app.feed.base;

/** Callbacks a feed screen answers for its host. */
public interface FeedCallbacks {
    /** Returns true when the screen handled Back itself. */
    boolean onBackPressed();
}
