/*
 * Runs the feed list from app start against RSS, Atom and RDF served by FeedListTestBase. It
 * covers each module type, paging and ad slots, refresh and sync-driven reloads, search with saved
 * suggestions, previews of a viewed address, empty states, sort, hide-read, layout, tapping and
 * resuming. Every test first serves content, then points metadata feeds at it and syncs, and only
 * then opens a module. The fragment reads what the sync stored.
 */
package app.feed.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.academia.psc.learning.app.R;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed list, each test from the app's start with feeds served by the test. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemListTest extends FeedListTestBase {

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
        // An empty list shows the empty view and hides the recycler completely.
        assertEquals(View.GONE, recycler().getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilAShortOne() {
        serveRss("/news.rss", "News", 120, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        open("Feed", 1);
        waitFor(() -> titles().size() == 50);
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 120; i++) expected.add("News " + i);
        // Each scroll to the last entry can start only one page load, so the scroll is repeated
        // inside the wait until all 120 are in.
        waitFor(() -> {
            recycler().scrollToPosition(adapter().getItemCount() - 1);
            return titles().size() == 120;
        });
        assertEquals(expected, titles());
        // ad slots: one after the first item, then one after every 10 items, across the pages
        List<FeedItem> items = adapter().getFeedItems();
        for (int i = 0; i < items.size(); i++) {
            // With the leading null entry, the nulls fall at 0, 2, 13, 24 and so on, one every 11
            // entries.
            assertEquals("entry " + i, i == 0 || (i >= 2 && (i - 2) % 11 == 0), items.get(i) == null);
        }
    }

    @Test
    public void pagingGoesOnAfterTheShownRowsWhenTheListIsShownAgain() {
        serveRss("/news.rss", "News", 120, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        open("Feed", 1);
        waitFor(() -> titles().size() == 50);
        recycler().scrollToPosition(adapter().getItemCount() - 1);
        waitFor(() -> titles().size() == 100);
        open("Media", 2);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back navigation rebuilds the module-1 fragment, so the wait is for its arguments and a
        // fresh adapter.
        waitFor(() -> fragment().getArguments().getLong("ModuleId") == 1 && adapter() != null);
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 120; i++) expected.add("News " + i);
        waitFor(() -> {
            recycler().scrollToPosition(adapter().getItemCount() - 1);
            return titles().size() > 100;
        });
        expectTitles(expected.toArray(new String[0]));
    }

    @Test
    public void pullToRefreshSyncsTheModuleAndAnUpdateReloads() {
        serveRss("/news.rss", "News", 2, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        open("Feed", 1);
        expectTitles("News 1", "News 2");
        // Replaces the served document before refreshing, so the third item can only come from a
        // new fetch.
        serveRss("/news.rss", "News", 3, false);
        fragment().onRefresh();
        expectTitles("News 1", "News 2", "News 3");
        // a sync done elsewhere announces itself: the shown list reloads
        serveRss("/news.rss", "News", 4, false);
        // Syncing through the manager rather than the fragment checks that the shown list reloads
        // when told of a finished sync.
        app.syncManager.syncModule(1L, true);
        expectTitles("News 1", "News 2", "News 3", "News 4");

        serveRss("/news.rss", "News", 5, false);
        open("All", 6);
        fragment().onRefresh();
        // In All articles a refresh also shows the sync-started toast.
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        waitFor(() -> titles().size() == 5);
    }

    @Test
    public void searchListsTheMatchesAndKeepsTheQuery() {
        serveRss("/news.rss", "News", 12, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        open("All", 6).onQueryTextSubmit("News 1");
        expectTitles("News 1", "News 10", "News 11", "News 12");
        waitFor(() -> {
            // Reads the suggestion provider with an empty query, so the first row must be the
            // saved query text.
            Cursor c = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/search_suggest_query"), null, null, new String[]{""}, null);
            boolean saved = c != null && c.moveToFirst() && "News 1".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            if (c != null) c.close();
            return saved;
        });
    }

    @Test
    public void aFeedAddressOpenedWithViewIsPreviewedAsRssAtomOrRdf() {
        serveRss("/preview.rss", "Rss", 2, false);
        // These minimal Atom and RDF documents have no XML declaration and only a few fields.
        files.put("/preview.atom", ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title><entry><title>Atom 1</title><id>a1</id>"
                + "<link href=\"" + url("/a1") + "\"/><updated>2026-06-01T10:00:00Z</updated></entry></feed>").getBytes());
        files.put("/preview.rdf", ("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\">"
                + "<channel rdf:about=\"c\"><title>R</title></channel><item rdf:about=\"r1\"><title>Rdf 1</title><link>" + url("/r1") + "</link></item></rdf:RDF>").getBytes());
        String[][] cases = {{"/preview.rss", "Rss 1", "Rss 2"}, {"/preview.atom", "Atom 1"}, {"/preview.rdf", "Rdf 1"}};
        for (String[] c : cases) {
            activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url(c[0])))).setup().get();
            expectTitles(Arrays.copyOfRange(c, 1, c.length));
        }
    }

    @Test
    public void aPreviewOfAnAddressThatIsNoFeedSaysSo() {
        // The server returns 404 for the missing path and 4096 zero bytes for the mp3, so neither
        // parses. Both must end on the empty view.
        files.put("/episode.mp3", new byte[4096]);
        for (String path : new String[]{"/missing.rss", "/episode.mp3"}) {
            activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url(path)))).setup().get();
            waitFor(() -> fragment() != null && fragment().isResumed() && emptyShown());
        }
    }

    @Test
    public void anEmptyListShownAgainOrInAnotherLayoutSaysSo() {
        open("FeedGroup", 4);
        waitFor(this::emptyShown);
        open("Feed", 1);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // After going back, the restored fragment must still show its empty view.
        waitFor(() -> fragment().getArguments().getLong("ModuleId") == 4 && emptyShown());
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        // Looks up the index of GRID in PlaybackSpeedFragment.LAYOUTS, so the test does not depend
        // on the order of the dialog's entries.
        chooseInLatestDialog(Arrays.asList(PlaybackSpeedFragment.LAYOUTS).indexOf("GRID"));
        assertEquals("GRID", app.database.getModule(4L).getLayout());
        assertTrue(emptyShown());
    }

    @Test
    public void sortHideReadAndLayoutRedrawTheList() {
        serveRss("/news.rss", "News", 3, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        open("Feed", 1);
        expectTitles("News 1", "News 2", "News 3");
        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        // Choice 1 lists the oldest item first, and choice 2 brings back the original order.
        chooseInLatestDialog(1);
        expectTitles("News 3", "News 2", "News 1");
        chooseSort(2);
        expectTitles("News 1", "News 2", "News 3");

        // Marks the item read directly in the database, so the hide-read action must query the
        // stored state again.
        app.database.setRead(adapter().getItem(position("News 2")), true);
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        expectTitles("News 1", "News 3");
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        expectTitles("News 1", "News 2", "News 3");

        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        chooseInLatestDialog(Arrays.asList(PlaybackSpeedFragment.LAYOUTS).indexOf("GRID"));
        waitFor(() -> adapter().getItemViewType(position("News 1")) == R.layout.feeditem_grid_item_classic_simple);
        // The grid uses three columns, which the ad-slot positions in the grid test rest on.
        assertEquals(3, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
        assertEquals("GRID", app.database.getModule(1L).getLayout());
    }

    private void chooseSort(int which) {
        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        chooseInLatestDialog(which);
    }

    @Test
    public void tappingAnItemOpensItsLink() {
        serveRss("/news.rss", "News", 3, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        open("Feed", 1);
        row("News 2").performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The link is built in serveRss from the prefix with spaces turned into hyphens.
        assertEquals(url("/item/News-2"), opened.getDataString());
    }

    @Test
    public void comingBackReReadsTheShownItems() {
        serveRss("/news.rss", "News", 2, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        open("Feed", 1);
        assertEquals(View.VISIBLE, row("News 1").findViewById(R.id.feeditem_unread_mark).getVisibility());
        // The item is marked read while the activity is paused, so only a reload on resume can
        // hide the unread mark.
        controller.pause();
        app.database.setRead(adapter().getItem(position("News 1")), true);
        controller.resume();
        waitFor(() -> row("News 1").findViewById(R.id.feeditem_unread_mark).getVisibility() == View.INVISIBLE);
    }
}
