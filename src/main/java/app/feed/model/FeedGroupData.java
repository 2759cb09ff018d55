/*
 * One public list of feed ids with no behaviour; nothing here sets it, so it stays null until
 * filled.
 */
package app.feed.model;

import java.util.List;

/** The JsonData of a FeedGroup module: the ids of the feeds it joins. */
public class FeedGroupData {
    public List<Long> feeds;
}
