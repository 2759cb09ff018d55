/*
 * Pairs a status with the feed it concerns. XmlFeedParser returns a null feed with Failed and the
 * filled feed with Success. SyncManager stores items only on Success and tries no further parser
 * on NoChange.
 */
package app.feed.sync.parser;

import com.appyet.data.Feed;

/** The outcome of parsing a feed document. */
public class FeedParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FeedParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status status() { return status; }

    public Feed feed() { return feed; }
}
