package app.feed.core.type;

/** The source of the items a feed item list shows. */
public enum FeedDisplayType { Module, Media, Search, FeedQuery, FeedGroup, Preview, Download, All }
