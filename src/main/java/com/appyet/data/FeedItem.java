/*
 * Carries one article in two kinds of fields. Private fields with getters and setters hold what
 * the row stores, and public fields hold download and playback state that the stored fields don't
 * cover. compare tells whether two copies would show the same, and applyChange copies the stored
 * fields across, so an existing object and the live state on it stay in place. The media address
 * is the enclosure link, which the download code uses to find the item's download.
 */
package com.appyet.data;

import android.content.Context;

import java.util.Date;
import java.util.Objects;

/** An article of a feed (a row of the FeedItem table), with the live download and playback state of its row. */
public class FeedItem {
    /**
     * Only one value, None, which every new item starts with.
     */
    public enum FlagEnum { None }

    private Long feedItemId;
    /**
     * The owning feed object itself, not just its id.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Boxed, like the duration and position below, so an unknown value can stay null.
     */
    private Long enclosureLength;
    private Long enclosureDuration;
    private Long enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    /** ExoPlayer's Download.STATE_* of the item's media, -1 when there is no download. */
    public int DownloadState = -1;
    /**
     * Download progress; neither this nor the two fields below is read by compare or copied by
     * applyChange.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Long getEnclosureLength() { return enclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { this.enclosureLength = enclosureLength; }
    public Long getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Long enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Long getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    /**
     * Takes a primitive long, so this setter can never set the position back to null; the value is
     * boxed on the way in.
     */
    public void setEnclosureCurrentPosition(long position) { this.enclosureCurrentPosition = position; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The address of the item's media: its enclosure link. */
    public String getMediaUrl() { return enclosureLink; }

    /** True when nothing a row shows differs between this item and the other one. */
    public boolean compare(FeedItem other, Context context) {
        // Objects.equals makes two nulls equal, and pubDate compares by millisecond value. Guid,
        // ids, feed, flag, enclosure type and length, and the live download fields are left out,
        // so two items that differ only there count as the same. The context is not used.
        return other != null
                && Objects.equals(title, other.title)
                && Objects.equals(link, other.link)
                && Objects.equals(description, other.description)
                && Objects.equals(pubDate, other.pubDate)
                && Objects.equals(imageLink, other.imageLink)
                && Objects.equals(enclosureLink, other.enclosureLink)
                && Objects.equals(enclosureDuration, other.enclosureDuration)
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && isRead == other.isRead
                && isStar == other.isStar
                && isDeleted == other.isDeleted;
    }

    /** Copies the stored state of the updated item into this one, keeping this object. */
    public void applyChange(FeedItem updated) {
        // Guid, ids, feed and flag are not copied, and neither are the public download and
        // playback fields, so the object keeps its identity and its live state. A null updated
        // throws NullPointerException at this first read.
        title = updated.title;
        link = updated.link;
        description = updated.description;
        pubDate = updated.pubDate;
        imageLink = updated.imageLink;
        enclosureLink = updated.enclosureLink;
        enclosureType = updated.enclosureType;
        enclosureLength = updated.enclosureLength;
        enclosureDuration = updated.enclosureDuration;
        enclosureCurrentPosition = updated.enclosureCurrentPosition;
        isRead = updated.isRead;
        isStar = updated.isStar;
        isDeleted = updated.isDeleted;
    }
}
