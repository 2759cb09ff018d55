/*
 * Holds one feed's identity, header fields and the items parsed from it, while each FeedItem
 * points back through its feed field. The item list is created once and handed out as is, so
 * callers fill it in place.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

/** A subscribed feed (a row of the Feed table), or a feed just parsed from its address. */
public class Feed {
    /**
     * One value per document format, RSS, Atom or RDF; the field stays null until set.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    /**
     * Boxed ids stay null until set, as for a feed just parsed and not yet stored.
     */
    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    /**
     * Final and built here, so getFeedItems never returns null and every caller sees the same
     * list.
     */
    private final List<FeedItem> feedItems = new ArrayList<FeedItem>();

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }

    /** The items read from the feed document; a mutable list. */
    public List<FeedItem> getFeedItems() { return feedItems; }
}
