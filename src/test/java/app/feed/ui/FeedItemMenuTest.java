/*
 * Exercises the long-press item sheet and the list's options menu from app start. It covers star,
 * read and played toggles and their stored values, delete with undo, go to channel, delete-all and
 * delete-all-read behind a confirmation, mark-all-read, and the download lifecycle. Actions go
 * through the sheet and menu helpers of FeedListTestBase. Their results are checked on the row
 * views and again in the database through stored().
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.academia.psc.learning.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The item sheet and the list's menu, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemMenuTest extends FeedListTestBase {

    /**
     * Serves n news items, syncs, opens the Feed module and waits until all n are listed.
     */
    private void news(int n) {
        serveRss("/news.rss", "News", n, false);
        pointFeed("news-rss", "/news.rss");
        syncAll();
        open("Feed", 1);
        waitFor(() -> titles().size() == n);
    }

    /**
     * Returns an empty string when the state view is not visible, so callers can compare text
     * without checking visibility.
     */
    private String downloadText(String title) {
        View state = row(title).findViewById(R.id.feeditem_download_state);
        return state.getVisibility() == View.VISIBLE ? ((TextView) state).getText().toString() : "";
    }

    @Test
    public void starReadAndPlayedShowOnTheRowAndPersist() {
        serveRss("/podcast.rss", "Podcast", 2, true);
        pointFeed("podcast-atom", "/podcast.rss");
        syncAll();
        open("Media", 2);
        expectTitles("Podcast 1", "Podcast 2");
        sheet("Podcast 1", R.id.feeditem_context_menu_toggle_star);
        waitFor(() -> row("Podcast 1").findViewById(R.id.feeditem_star).getVisibility() == View.VISIBLE);
        sheet("Podcast 1", R.id.feeditem_context_menu_toggle_read);
        waitFor(() -> row("Podcast 1").findViewById(R.id.feeditem_unread_mark).getVisibility() == View.INVISIBLE);
        // Marking an item played also marks it read and stores 1 as its enclosure position.
        // Toggling again clears both, storing 0.
        sheet("Podcast 2", R.id.feeditem_context_menu_toggle_played);
        waitFor(() -> row("Podcast 2").findViewById(R.id.feeditem_unread_mark).getVisibility() == View.INVISIBLE);
        assertTrue(stored("Podcast 1").getIsStar() && stored("Podcast 1").getIsRead());
        assertTrue(stored("Podcast 2").getIsRead());
        assertEquals(Long.valueOf(1), stored("Podcast 2").getEnclosureCurrentPosition());
        sheet("Podcast 2", R.id.feeditem_context_menu_toggle_played);
        waitFor(() -> row("Podcast 2").findViewById(R.id.feeditem_unread_mark).getVisibility() == View.VISIBLE);
        assertFalse(stored("Podcast 2").getIsRead());
        assertEquals(Long.valueOf(0), stored("Podcast 2").getEnclosureCurrentPosition());
    }

    @Test
    public void deleteRemovesTheRowAndUndoBringsItBack() {
        news(3);
        sheet("News 2", R.id.feeditem_context_menu_delete);
        expectTitles("News 1", "News 3");
        // The snackbar reports how many items were deleted, followed by the deleted text.
        assertEquals("1 " + app.getString(R.string.deleted), snackbarText());
        undo();
        expectTitles("News 1", "News 2", "News 3");
    }

    @Test
    public void goToChannelOpensTheItemsModule() {
        serveRss("/journal.rss", "Journal lesson", 1, false);
        pointFeed("journal-rdf", "/journal.rss");
        syncAll();
        // Going to the channel from a FeedQuery module must open the FeedGroup module (id 4) that
        // holds the item's feed.
        open("FeedQuery", 3);
        expectTitles("Journal lesson 1");
        sheet("Journal lesson 1", R.id.feeditem_context_menu_goto_channel);
        waitFor(() -> fragment().getArguments().getLong("ModuleId") == 4);
        assertEquals("FeedGroup", fragment().getArguments().getString("DisplayType"));
        expectTitles("Journal lesson 1");
    }

    @Test
    public void deleteAllAndDeleteAllReadAskFirstAndUndo_markAllRead() {
        news(3);
        // Only News 1 is read, so delete-all-read removes exactly one item.
        app.database.setRead(adapter().getItem(position("News 1")), true);
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        confirm();
        expectTitles("News 2", "News 3");
        assertEquals("1 " + app.getString(R.string.deleted), snackbarText());
        undo();
        expectTitles("News 1", "News 2", "News 3");

        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        confirm();
        waitFor(this::emptyShown);
        undo();
        expectTitles("News 1", "News 2", "News 3");

        // Mark-all-read asks through a plain AlertDialog and its positive button. The delete
        // actions use the custom confirm button.
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored("News 2").getIsRead() && stored("News 3").getIsRead());
        waitFor(() -> row("News 3").findViewById(R.id.feeditem_unread_mark).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void markAllReadInAllArticlesReadsTheShownItems() {
        news(2);
        open("All", 6);
        waitFor(() -> titles().size() == 2);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored("News 1").getIsRead() && stored("News 2").getIsRead());
        waitFor(() -> row("News 2").findViewById(R.id.feeditem_unread_mark).getVisibility() == View.INVISIBLE);
    }

    /**
     * Waits for the confirmation dialog with its own confirm button and then taps it.
     */
    private void confirm() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
    }

    @Test
    public void downloadFromTheSheetShowsProgressPausesResumesAndCancels() {
        serveRss("/podcast.rss", "Podcast", 1, true);
        pointFeed("podcast-atom", "/podcast.rss");
        syncAll();
        open("Media", 2);
        expectTitles("Podcast 1");
        // At 150 ms per 4 KB chunk, the 64 KB file takes 16 chunks, about 2.4 s. That leaves time
        // to see the downloading text and tap pause.
        chunkDelayMs = 150;
        sheet("Podcast 1", R.id.menu_media_download);
        assertEquals(app.getString(R.string.downloading) + ": Podcast 1", snackbarText());
        waitFor(() -> downloadText("Podcast 1").startsWith("Downloading"));
        Dialog sheet = sheet("Podcast 1");
        assertNull(sheet.findViewById(R.id.menu_resume));
        assertNull(sheet.findViewById(R.id.menu_media_download));
        sheet.findViewById(R.id.menu_pause).performClick();
        waitFor(() -> downloadText("Podcast 1").startsWith("Paused"));
        // Dropping the delay before resuming lets the rest of the file arrive at once.
        chunkDelayMs = 0;
        sheet("Podcast 1", R.id.menu_resume);
        waitFor(() -> downloadText("Podcast 1").equals(app.getString(R.string.download_done)));

        open("Download", 5);
        expectTitles("Podcast 1");
        // Deleting the downloaded media clears the row's state text. Opening the module again then
        // shows the empty view.
        sheet("Podcast 1", R.id.menu_delete);
        waitFor(() -> downloadText("Podcast 1").isEmpty());
        open("Download", 5);
        waitFor(this::emptyShown);
    }
}
