/*
 * Plain shared fields that one screen sets before opening the next, which reads them. Nothing here
 * clears them, so a value outlives the screen that set it.
 */
package com.appyet.context;

import app.feed.core.type.ScreenType;
import app.forum.model.ForumConversation;
import app.forum.model.TopicItem;

/**
 * What one screen hands on to the next.
 */
public class NavigationState {
    // feed list
    /** The screen on show. */
    public ScreenType currentScreen;

    public void setCurrentScreen(ScreenType screen) {
        currentScreen = screen;
    }

    // forum
    public TopicItem selectedTopic;
    public ForumConversation selectedConversation;
}
