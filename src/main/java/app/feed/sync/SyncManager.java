/*
 * Runs feed syncs on one daemon worker thread, so syncs never overlap and run in the order they
 * were asked for. A sync walks every stored feed and keeps those of the given module, or all feeds
 * for a null id. It tries the RSS, Atom and RDF parsers in turn on each feed and saves the items
 * of the first parse that succeeds. pending counts each sync from the request until the worker
 * finishes it. sendUpdate() sends the package-scoped broadcast once per sync rather than once per
 * feed.
 */
package app.feed.sync;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.sync.parser.AtomFeedParser;
import app.feed.sync.parser.FeedParseResult;
import app.feed.sync.parser.RdfFeedParser;
import app.feed.sync.parser.RssFeedParser;
import app.util.ErrorLogger;

/**
 * Fetches feeds on a background thread, one sync after the other, stores the items that are new,
 * and then sends the appContext.feedUpdateAction broadcast.
 */
public class SyncManager {
    private final ApplicationContext appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "feed-sync");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Incremented on the caller's thread before the work is queued and decremented in the worker's
     * finally. A queued sync therefore counts, and a failed one still stops counting.
     */
    private final AtomicInteger pending = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs the feeds of the module; notify sends the update broadcast when done. */
    public void syncModule(Long moduleId, boolean notify) {
        sync(moduleId, notify);
    }

    /** Syncs every feed; notify sends the update broadcast when done. */
    public void syncAll(boolean notify) {
        sync(null, notify);
    }

    /** The syncs asked for and not yet finished. */
    public int getPendingSyncCount() {
        return pending.get();
    }

    public void saveItem(Feed feed, FeedItem item) {
        // Unlike saveItems(), this sets the item's feed first; items from the parsers already
        // carry theirs.
        item.setFeed(feed);
        appContext.database.saveFeedItem(item);
    }

    /** Stores the items (nulls skipped) under their feeds; notify sends the update broadcast. */
    public void saveItems(List<FeedItem> items, boolean notify) {
        for (FeedItem item : items) {
            if (item != null) appContext.database.saveFeedItem(item);
        }
        if (notify) sendUpdate();
    }

    private void sync(final Long moduleId, final boolean notify) {
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                for (Feed feed : appContext.database.getFeeds()) {
                    // A null moduleId matches every feed; with a non-null id, equals() skips feeds
                    // whose module id is null.
                    if (moduleId == null || moduleId.equals(feed.getModuleId())) syncFeed(feed);
                }
                // Sent even when some feeds failed, because syncFeed() logs and swallows its own
                // errors.
                if (notify) sendUpdate();
            } catch (Exception ex) {
                // Only an error outside syncFeed(), such as one from reading the feed list, lands
                // here, and no broadcast is sent then.
                ErrorLogger.logException(ex);
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Parses the feed as RSS, then Atom, then RDF, and stores its new items. */
    private void syncFeed(Feed feed) {
        try {
            // Each parser fetches the link anew, so a feed that is not RSS may be downloaded up to
            // three times. An IOException from any parser ends this feed's attempt without trying
            // the rest.
            FeedParseResult result = new RssFeedParser(appContext).parse(feed);
            if (result.status() == FeedParseResult.Status.Failed) result = new AtomFeedParser(appContext).parse(feed);
            if (result.status() == FeedParseResult.Status.Failed) result = new RdfFeedParser(appContext).parse(feed);
            // NoChange stops the chain like Success but stores nothing. Saving with notify false
            // leaves the single broadcast to sync().
            if (result.status() == FeedParseResult.Status.Success) saveItems(result.feed().getFeedItems(), false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    private void sendUpdate() {
        Intent intent = new Intent(appContext.feedUpdateAction);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }
}
