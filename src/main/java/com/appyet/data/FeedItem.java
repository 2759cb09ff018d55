package com.appyet.data;

/** A feed item (minimal: the members the downloads use; the feed data issue completes it). */
public class FeedItem {
    private Long feedItemId;
    private String enclosureLink;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }

    /** The address of the item's media: its enclosure link. */
    public String getMediaUrl() { return enclosureLink; }
}
