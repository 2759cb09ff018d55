package com.appyet.data;

/** A feed item (minimal: the members the downloads use; the feed data issue completes it). */
public class FeedItem {

    private Long feedItemId;
    private String mediaUrl;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    /** The address of the item's media enclosure. */
    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }
}
