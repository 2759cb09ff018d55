/*
 * Robolectric tests of the feed item queries in DatabaseHelper: each loader, sort order, hide
 * read, paging, and the star, read and delete changes. setUp saves four items across the three
 * feeds in metadata.json through the sync manager, and each test reads them back through the
 * loaders. Settings changes such as sort order and hide read take effect on the next load, so each
 * assertion shows how the query is built at that moment.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Settings;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroupData;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * This is the SQL condition the downloads loader is given: items with an enclosure that are
     * not deleted.
     */
    private static final String DOWNLOADS = "EnclosureLink is not null AND IsDeleted = 0";
    private ApplicationContext app;
    private DatabaseHelper db;
    private FeedItem library, lessons, episode, timetable;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.database;
        List<Feed> feeds = db.getFeeds();
        // metadata.json: feed 1 is module 1's (Feed), feed 2 module 2's (Media), feed 3 module 4's (FeedGroup)
        library = item(feeds.get(0), "Library hours", "Open late", 1, null);
        lessons = item(feeds.get(0), "Lesson plans", "Posted", 2, null);
        episode = item(feeds.get(1), "Episode one", "A lesson on memory", 3, "http://media.test/1.mp3");
        timetable = item(feeds.get(2), "Timetable", "Spring term", 4, null);
        app.syncManager.saveItems(Arrays.asList(library, lessons, episode, timetable), false);
    }

    private static FeedItem item(Feed feed, String title, String text, int day, String enclosure) {
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        item.setTitle(title);
        item.setLink("http://site.test/" + title);
        item.setDescription(text);
        // day × 86400000 ms is that many whole days after the epoch, so day 3 gives 259200000.
        item.setPubDate(new Date(day * 86400000L));
        item.setEnclosureLink(enclosure);
        return item;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<String>();
        for (FeedItem item : items) titles.add(item.getTitle());
        return titles;
    }

    private List<String> all() {
        // loadAllItems takes a count then an offset, so (50, 0) is the whole list at this size.
        return titles(db.loadAllItems(50, 0));
    }

    @Test
    public void eachLoaderReturnsItsItemsNewestFirst() {
        assertEquals(Arrays.asList("Lesson plans", "Library hours"), titles(db.loadModuleItems(1L, 50, 0)));
        // The search matches both titles and descriptions: "Lesson plans" by its title and
        // "Episode one" by "A lesson on memory".
        assertEquals(Arrays.asList("Episode one", "Lesson plans"), titles(db.searchItems("lesson", 50, 0)));
        FeedGroupData group = new Gson().fromJson(db.getModule(4L).getJsonData(), FeedGroupData.class);
        assertEquals(Arrays.asList("Timetable"), titles(db.loadGroupItems(group, 50, 0)));
        // Only the ids given are looked at, and Library hours has no enclosure, so the DOWNLOADS
        // condition drops it.
        assertEquals(Arrays.asList("Episode one"), titles(db.loadDownloadItems(DOWNLOADS,
                Arrays.asList(episode.getFeedItemId(), library.getFeedItemId()), 50, 0)));
        // Module 3's query loader returns only Lesson plans from the four items.
        assertEquals(Arrays.asList("Lesson plans"), titles(app.feedMetadata.loadFeedQuery(db.getModule(3L), 50, 0)));
        assertEquals(Arrays.asList("Timetable", "Episode one", "Lesson plans", "Library hours"), all());
        assertEquals(db.getFeeds().get(1).getFeedId(), db.loadModuleItems(2L, 50, 0).get(0).getFeed().getFeedId());

        // a second save of the same item stores nothing new
        app.syncManager.saveItems(Arrays.asList(item(db.getFeeds().get(0), "Library hours", "Open late", 1, null)), false);
        assertEquals(4, all().size());
    }

    @Test
    public void sortOrderHideReadAndPagingShapeTheList() {
        app.settings.setSortOrder(Settings.SORT_OLDEST_FIRST);
        assertEquals(Arrays.asList("Library hours", "Lesson plans", "Episode one", "Timetable"), all());
        app.settings.setSortOrder(Settings.SORT_TITLE);
        assertEquals(Arrays.asList("Episode one", "Lesson plans", "Library hours", "Timetable"), all());
        // With title order, count 2 from offset 1 skips Episode one and returns the next two
        // titles.
        assertEquals(Arrays.asList("Lesson plans", "Library hours"), titles(db.loadAllItems(2, 1)));

        db.setRead(lessons, true);
        app.settings.setHideRead(true);
        // Hide read drops the read Lesson plans from the list and from the search results. The
        // title order is still in effect.
        assertEquals(Arrays.asList("Episode one", "Library hours", "Timetable"), all());
        assertEquals(Arrays.asList("Episode one"), titles(db.searchItems("lesson", 50, 0)));
        app.settings.setHideRead(false);
        assertEquals(4, all().size());
    }

    @Test
    public void starReadDeleteRestoreAndMarkAllReadChangeTheLists() {
        db.setStarred(library.getFeedItemId(), true);
        db.setPlaybackPosition(episode.getFeedItemId(), 1200);
        // The null entry is dropped, so index 0 is library and index 1 is episode.
        List<FeedItem> reloaded = db.reloadItems(Arrays.asList(null, library, episode));
        assertTrue(reloaded.get(0).getIsStar());
        assertEquals(Long.valueOf(1200), reloaded.get(1).getEnclosureCurrentPosition());
        // compare is false because the star is now set in the database but not on the in-memory
        // library item.
        assertTrue(!reloaded.get(0).compare(library, app));
        library.applyChange(reloaded.get(0));
        assertTrue(library.getIsStar());

        db.setDeleted(library, true);
        assertEquals(Arrays.asList("Timetable", "Episode one", "Lesson plans"), all());
        db.setDeleted(library, false);
        assertEquals(4, all().size());
        // The count returned is 2 because the null entry is skipped.
        assertEquals(2, db.markItemsDeleted(Arrays.asList(null, episode, timetable), true));
        assertEquals(Arrays.asList("Lesson plans", "Library hours"), all());
        assertEquals(2, db.markItemsDeleted(Arrays.asList(episode, timetable), false));
        assertEquals(4, all().size());

        // mark all read, per module kind, seen through hide read
        app.settings.setHideRead(true);
        // With hide read on, deleting a module's items is seen as its items going read: module 1
        // drops Library hours and Lesson plans.
        db.deleteModuleItems(1L);
        assertEquals(Arrays.asList("Timetable", "Episode one"), all());
        db.deleteModuleItems(4L);
        assertEquals(Arrays.asList("Episode one"), all());
        db.setRead(episode, false);
        db.setRead(lessons, false);
        // Lesson plans is made unread first so the module query's mark-read can be seen hiding it
        // again.
        db.deleteQueryItems(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertEquals(Arrays.asList("Episode one"), all());
        // removeItems skips the null entry, and the one unread item left goes, so the list is
        // empty.
        db.removeItems(Arrays.asList(null, episode));
        assertEquals(0, all().size());
    }
}
