package app.feed.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.academia.psc.learning.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed list's jobs, each from the app's start with feeds served by the test. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemListJobsTest extends FeedListTestBase {

    @Test
    public void eachModuleTypeListsItsItemsAndAnEmptyOneSaysSo() {
        serveRss("/news.rss", "News", 3, false);
        serveRss("/podcast.rss", "Podcast", 2, true);
        serveRss("/journal.rss", "Journal lesson", 2, false);
        pointFeed("news-rss", "/news.rss");
        pointFeed("podcast-atom", "/podcast.rss");
        pointFeed("journal-rdf", "/journal.rss");
        syncAll();

        open("Feed", 1);
        expectTitles("News 1", "News 2", "News 3");
        open("Media", 2);
        expectTitles("Podcast 1", "Podcast 2");
        open("FeedQuery", 3);
        expectTitles("Journal lesson 1", "Journal lesson 2");
        open("FeedGroup", 4);
        expectTitles("Journal lesson 1", "Journal lesson 2");
        open("All", 6);
        waitFor(() -> titles().size() == 7);
        open("Download", 5);
        assertTrue(emptyShown());
        assertEquals(View.GONE, recycler().getVisibility());
    }
}
