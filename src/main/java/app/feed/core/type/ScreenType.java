package app.feed.core.type;

/** The screen the user is on. */
public enum ScreenType { FeedArticleView }
