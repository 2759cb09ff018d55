/*
 * Robolectric tests of the main activity: the home list of modules, its search row, toolbar title
 * and up state while moving between screens, and the files screen. Rows are tapped through tapRow,
 * which lays the RecyclerView out at a fixed size so view holders exist, and the main looper is
 * then idled so posted work has run. titles reads the home adapter's items directly, so filtering
 * can be checked without any views.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.ui.FeedItemListFragment;
import app.feed.ui.HomePresenter;
import app.list.FileListAdapter;
import app.list.HomeListAdapter;
import q.rorbin.badgeview.QBadgeView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the module titles in home order. Their home list positions are offset by 2 because
     * the header and search rows come first.
     */
    private static final List<String> MODULES = Arrays.asList("News", "Podcasts", "Lessons", "Journals",
            "Downloads", "All articles", "Forum", "Files");

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<String>();
        for (HomePresenter.Item item : activity.homePresenter.adapter.items) {
            // The header and search rows carry a type string, and module rows have a null type, so
            // only modules are collected.
            if (item.type == null) {
                titles.add(item.title);
            }
        }
        return titles;
    }

    private static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Without a measure and layout pass, the RecyclerView holds no view holder for the
        // position and findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeListsTheModulesAfterHeaderAndSearchRow() {
        MainActivity activity = start();
        List<HomePresenter.Item> items = activity.homePresenter.adapter.items;
        assertEquals("_HEADER", items.get(0).type);
        assertEquals("_SEARCH", items.get(1).type);
        assertEquals(MODULES, titles(activity));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.home_list);
        // Position 2 is the first module row, right after the header and search rows.
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("News", ((TextView) row.findViewById(R.id.home_item_title)).getText().toString());
    }

    /** A module row shows its subtitle and badge, and a row bound again drops the thumbnail it had. */
    @Test
    public void homeRowsShowSubtitleAndBadgeAndNoOldThumbnail() throws Exception {
        MainActivity activity = start();
        HomeListAdapter adapter = activity.homePresenter.adapter;
        HomePresenter.Item news = adapter.getItem(2);
        news.subtitle = "3 new";
        news.badge = "3";
        news.thumbUrls = Arrays.asList("http://127.0.0.1:1/news.png");
        // Binding by hand reuses one holder for two items, as recycling would.
        HomeListAdapter.ItemViewHolder holder = (HomeListAdapter.ItemViewHolder) adapter.createViewHolder((RecyclerView) activity.findViewById(R.id.home_list), 1);
        adapter.bindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, holder.subtitle.getVisibility());
        // QBadgeView's text field is private, so it is read by reflection.
        Field text = QBadgeView.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("3", text.get(holder.badge));
        assertNotNull(holder.thumb.getController());
        adapter.bindViewHolder(holder, 3);
        // Item 3 has no thumbnail URLs, so the rebind must clear the controller that was left from
        // item 2.
        assertNull(holder.thumb.getController());
    }

    @Test
    public void searchFiltersTheModulesByTitleAndClearingRestoresThem() {
        MainActivity activity = start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.home_list);
        TextView search = (TextView) list.findViewById(R.id.search_edittext);
        // The surrounding spaces are trimmed and the match ignores case. "le" thus matches
        // "Lessons", "All articles" and "Files".
        search.setText("  le ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Lessons", "All articles", "Files"), titles(activity));

        // The touch lands at the last pixel on the field's right edge, which clears the text and
        // brings back the full list.
        int x = search.getWidth() - 1;
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("", search.getText().toString());
        assertEquals(MODULES, titles(activity));
    }

    @Test
    public void toolbarTitleAndUpFollowTheShownScreen() {
        MainActivity activity = start();
        RecyclerView home = (RecyclerView) activity.findViewById(R.id.home_list);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Position 8 is Forum. Selecting tab 7 and pressing back returns home, where the title is
        // the app name and the up arrow is off.
        tapRow(home, 8);
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(7).select();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Position 7 is All articles, and its title becomes the toolbar title.
        tapRow(home, 7);
        assertEquals("All articles", toolbar.getTitle().toString());
        ((FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame))
                .onQueryTextSubmit("lesson");
        shadowOf(Looper.getMainLooper()).idle();
        // A submitted search shows its query as the title, and back brings back the module's
        // title.
        assertEquals("lesson", toolbar.getTitle().toString());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All articles", toolbar.getTitle().toString());

        String address = "http://127.0.0.1:1/feed.xml";
        // A new activity started with an ACTION_VIEW intent titles its screen with the intent's
        // address.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(address)))
                .setup().get();
        assertEquals(address, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void filesScreenListsTheDownloadFolderAndDeletesAFile() throws Exception {
        MainActivity activity = start();
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File small = makeFile(folder, "notes.txt", 500);
        makeFile(folder, "photo.png", 2048);
        makeFile(folder, "talk.mp3", 1572864);

        // Position 9 is Files, which lists the app's external Downloads folder.
        tapRow((RecyclerView) activity.findViewById(R.id.home_list), 9);
        RecyclerView files = (RecyclerView) activity.findViewById(R.id.file_list);
        FileListAdapter adapter = (FileListAdapter) files.getAdapter();
        List<String> sizes = new ArrayList<String>();
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 800);
        int smallPosition = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            View row = files.findViewHolderForAdapterPosition(i).itemView;
            sizes.add(((TextView) row.findViewById(R.id.size)).getText().toString());
            if (adapter.getItem(i).equals(small)) {
                smallPosition = i;
            }
        }
        // The size strings are sorted as text, which puts "1.5 MB" before "2 KB" before "500
        // bytes" regardless of their byte counts.
        sizes.sort(null);
        // a row bound again to another kind of file loses the generic icon's tint
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileListAdapter.FileViewHolder row = (FileListAdapter.FileViewHolder) files.findViewHolderForAdapterPosition(i);
            // Binding each holder to the text file first, then back to its own file, shows that
            // the tint is cleared on rebind. Only the text file's own row keeps a color filter.
            adapter.bindViewHolder(row, smallPosition);
            adapter.bindViewHolder(row, i);
            assertEquals(i == smallPosition, row.icon.getColorFilter() != null);
        }
        assertEquals(Arrays.asList("1.5 MB", "2 KB", "500 bytes"), sizes);

        files.findViewHolderForAdapterPosition(smallPosition).itemView.findViewById(R.id.context).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Clicking the popup's first item deletes the file, removes it from the adapter and leaves
        // 2 rows.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertFalse(small.exists());
        assertEquals(2, adapter.getItemCount());
        assertFalse(adapter.files.contains(small));
    }

    private static File makeFile(File folder, String name, int length) throws Exception {
        File file = new File(folder, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength sets the file size without writing content. 2048 bytes shows as "2 KB" and
            // 1572864 bytes (1.5 × 1048576) as "1.5 MB".
            raf.setLength(length);
        }
        return file;
    }
}
