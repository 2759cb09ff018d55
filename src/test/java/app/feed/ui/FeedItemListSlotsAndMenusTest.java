/*
 * Checks how the feed list lays out a grid with ad slots, and which options-menu and item-sheet
 * entries appear for a module. The choice depends on display type, delete permission, enclosures
 * and download state. Each test serves generated RSS through FeedListTestBase, syncs, opens a
 * module, and then reads the adapter, the toolbar menu or the long-press sheet.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.academia.psc.learning.app.R;
import com.appyet.activity.MainActivity;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the feed list rests on: ad slots in a grid, menus by metadata and download state. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemListSlotsAndMenusTest extends FeedListTestBase {

    @Test
    public void aGridPlacesAdSlotsAfterEachFiveRowsAcrossTheFullWidth() {
        serveRss("/news.rss", "News", 30, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        // Sets the layout in the database before the module is opened, so the list is built as a
        // grid from the start.
        app.database.setModuleLayout(1L, "GRID");
        open("Feed", 1);
        waitFor(() -> titles().size() == 30);
        assertEquals(33, adapter().getItemCount());
        for (int i = 0; i < 33; i++) {
            int expected = i == 0 ? -1 : (i == 4 || i == 20) ? -2 : R.layout.feeditem_grid_item_classic_simple;
            assertEquals("entry " + i, expected, adapter().getItemViewType(i));
        }
    }

    /**
     * Invalidating and idling lets the activity rebuild its menu for the current fragment, so the
     * toolbar shows the current state rather than the state of an earlier screen.
     */
    private Menu optionsMenu() {
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void theOptionsMenuFollowsTheDisplayTypeAndMetadata() {
        serveRss("/news.rss", "News", 2, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        // With deletion turned off in the global settings, the delete-all and unsubscribe entries
        // must be hidden.
        app.metadata.MetadataSetting.IsAllowDelete = false;
        open("Feed", 1);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.menu_hide_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete_all).isVisible());
        assertFalse(menu.findItem(R.id.menu_unsubscribe).isVisible());
        assertTrue(menu.findItem(R.id.menu_layout).isVisible());
        assertTrue(menu.findItem(R.id.menu_sortby).isVisible());

        // Opening the feed address with ACTION_VIEW shows a preview instead of a module, and the
        // sort, mark-all-read and hide-read entries are hidden there.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url("/news.rss")))).setup().get();
        waitFor(() -> titles().size() == 2);
        menu = optionsMenu();
        assertFalse(menu.findItem(R.id.menu_sortby).isVisible());
        assertFalse(menu.findItem(R.id.menu_mark_all_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_hide_read).isVisible());
    }

    @Test
    public void theSheetFollowsMetadataEnclosuresAndDownloadState() {
        serveRss("/news.rss", "News", 1, false);
        serveRss("/podcast.rss", "Podcast", 1, true);
        pointFeed("news-rss", "/news.rss");
        pointFeed("podcast-atom", "/podcast.rss");
        syncAll();
        // Deletion is allowed for every feed except the news one, so only the podcast item gets a
        // delete entry.
        for (MetadataModuleFeed feed : app.metadata.MetadataModuleFeeds) feed.IsAllowDelete = !feed.Guid.equals("news-rss");
        open("Feed", 1);
        Dialog sheet = sheet("News 1");
        // The news item has no enclosure and sits in a plain feed module, so no media, played or
        // go-to-channel entries are built.
        for (int id : new int[]{R.id.feeditem_context_menu_delete, R.id.feeditem_context_menu_toggle_played, R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete, R.id.feeditem_context_menu_goto_channel}) {
            assertNull(sheet.findViewById(id));
        }
        sheet.dismiss();

        open("Media", 2);
        expectTitles("Podcast 1");
        sheet = sheet("Podcast 1");
        assertNotNull(sheet.findViewById(R.id.feeditem_context_menu_delete));
        assertNotNull(sheet.findViewById(R.id.feeditem_context_menu_toggle_played));
        assertNull(sheet.findViewById(R.id.menu_pause));
        assertNull(sheet.findViewById(R.id.menu_delete));
        sheet.findViewById(R.id.menu_media_download).performClick();
        // Waits on the adapter's own item, which must take up the completed download state from
        // the download machinery.
        waitFor(() -> adapter().getItem(position("Podcast 1")).DownloadState == Download.STATE_COMPLETED);
        // The sheet is opened again because its entries are chosen when it opens. It now offers
        // delete and no longer offers download, pause or resume.
        sheet = sheet("Podcast 1");
        assertNotNull(sheet.findViewById(R.id.menu_delete));
        for (int id : new int[]{R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume}) {
            assertNull(sheet.findViewById(id));
        }
    }
}
