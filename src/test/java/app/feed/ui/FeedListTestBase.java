/*
 * Shared setup for the feed-list UI tests. It runs a loopback HTTP server that serves bytes from
 * the files map, and it has helpers to generate RSS, point metadata feeds at the server, sync, and
 * open modules in MainActivity. It also reads the list through the fragment, adapter and recycler,
 * and drives row sheets, dialogs and snackbars. Every wait alternates advancing the main looper
 * with a short real sleep. Worker threads and server threads can then finish while the
 * looper-driven UI catches up.
 */
package app.feed.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.material.snackbar.Snackbar;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.feed.base.ContextMenuDialog;
import app.feed.ui.adapter.FeedItemAdapter;

/** The app as it starts, with feeds served by the test on a free port. */
abstract class FeedListTestBase {
    /**
     * A concurrent map, because server threads read it while the test thread adds to it during a
     * test.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Media is sent in 4 KB chunks with this pause between them. */
    volatile int chunkDelayMs;
    /**
     * Started fresh before each test and stopped after it, so each test serves only what it put in
     * files.
     */
    HttpServer server;
    ApplicationContext app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets several requests be served at once, such as a feed sync next to a
        // slow media download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A missing path gets 404 with length -1, which means no body is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    // Writes and flushes in 4 KB chunks, so the client sees partial progress and
                    // chunkDelayMs can slow a download.
                    for (int i = 0; i < body.length; i += 4096) {
                        out.write(body, i, Math.min(4096, body.length - i));
                        out.flush();
                        if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, so the stopping server thread can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** RSS items "prefix 1".."prefix n", newest first; with media each has an enclosure at /media/prefix-i. */
    void serveRss(String path, String prefix, int n, boolean media) {
        // Each item gets a title "prefix i", a link and guid built from prefix and i, and a
        // falling pubDate.
        StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>" + prefix + " feed</title>");
        for (int i = 1; i <= n; i++) {
            String id = prefix.replace(' ', '-') + "-" + i;
            // The id turns spaces into hyphens: "Journal lesson" with i = 2 gives
            // Journal-lesson-2.
            xml.append("<item><title>").append(prefix).append(' ').append(i).append("</title><link>").append(url("/item/" + id))
                    .append("</link><guid>").append(id).append("</guid><pubDate>")
                    .append(String.format("Mon, 01 Jun 2026 %02d:%02d:00 GMT", 23 - i / 60, 59 - i % 60)).append("</pubDate>");
            if (media) {
                // 64 KB of zero bytes, matching the length attribute. At 4 KB per write that makes
                // 16 chunks.
                files.put("/media/" + id, new byte[64 * 1024]);
                xml.append("<enclosure url=\"").append(url("/media/" + id)).append("\" type=\"audio/mpeg\" length=\"65536\"/>");
            }
            xml.append("</item>");
        }
        files.put(path, xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Points the metadata feed with this guid at path on the test's server. */
    void pointFeed(String guid, String path) {
        // Rewrites the stored link directly, so a following sync fetches from this server.
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE Guid = ?", new Object[]{url(path), guid});
    }

    void syncAll() {
        app.syncManager.syncAll(false);
        // Sync runs off the main thread, so the wait polls the pending count until it reaches
        // zero.
        waitFor(() -> app.syncManager.getPendingSyncCount() == 0);
    }

    MainActivity start() {
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Opens the module from the home screen and waits for its list. */
    FeedItemListFragment open(String type, long moduleId) {
        if (activity == null) start();
        // Starts the app first if no activity exists yet, so tests can call open without start.
        activity.openModule(type, moduleId, null, true, true);
        // Waits until the fragment is resumed and has either built its adapter or shown its empty
        // view.
        waitFor(() -> fragment() != null && fragment().isResumed() && (adapter() != null || emptyShown()));
        return fragment();
    }

    boolean emptyShown() {
        return fragment().getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE;
    }

    FeedItemListFragment fragment() {
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    RecyclerView recycler() {
        return fragment().getView().findViewById(R.id.feeditem_recycler);
    }

    FeedItemAdapter adapter() {
        // Returns null while no fragment or view exists yet, so waits can poll this during
        // start-up.
        View view = fragment() == null ? null : fragment().getView();
        return view == null ? null : (FeedItemAdapter) ((RecyclerView) view.findViewById(R.id.feeditem_recycler)).getAdapter();
    }

    /** Titles of the listed items, in list order (header and ad slots left out). */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        if (adapter() != null) {
            for (FeedItem item : adapter().getFeedItems()) {
                if (item != null) titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /** Waits for the list to show exactly these titles, in this order. */
    void expectTitles(String... expected) {
        // Up to 600 rounds of looper idling and a short sleep. The final assert then reports the
        // expected and actual lists if they never matched.
        for (int i = 0; i < 600 && !titles().equals(java.util.Arrays.asList(expected)); i++) {
            idle();
            sleep();
        }
        org.junit.Assert.assertEquals(java.util.Arrays.asList(expected), titles());
    }

    /**
     * The index counts the null entries too, so it equals the adapter position that row() scrolls
     * to.
     */
    int position(String title) {
        List<FeedItem> items = adapter().getFeedItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && title.equals(items.get(i).getTitle())) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** The row view of the item with this title, scrolled into view. */
    View row(String title) {
        int position = position(title);
        recycler().scrollToPosition(position);
        // The view holder exists only after the scroll is laid out, so the wait polls for it.
        waitFor(() -> recycler().findViewHolderForAdapterPosition(position) != null);
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an entry of the list in the dialog on show. */
    void chooseInLatestDialog(int which) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Passes which as both position and id to the list's click handling.
        list.performItemClick(list, which, which);
        idle();
    }

    /** Long-presses the row and waits for its menu sheet. */
    Dialog sheet(String title) {
        row(title).performLongClick();
        // The sheet is a ContextMenuDialog, which tells it apart from the AlertDialog list
        // choices.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ContextMenuDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses an entry of the row's menu sheet. */
    void sheet(String title, int entry) {
        sheet(title).findViewById(entry).performClick();
        idle();
    }

    /** The stored copy of the item with this title. */
    FeedItem stored(String title) {
        // Reads up to 1000 stored items from offset 0. Returns null if no item has the title.
        for (FeedItem item : app.database.loadAllItems(1000, 0)) {
            if (title.equals(item.getTitle())) return item;
        }
        return null;
    }

    /** The snackbar on show (the newest one). */
    View snackbar() {
        List<View> found = new ArrayList<>();
        // Searches the coordinator's views depth-first and takes the last snackbar found, which is
        // treated as the newest.
        collect(activity.findViewById(R.id.main_coordinator_layout), found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void collect(View view, List<View> found) {
        if (view instanceof Snackbar.SnackbarLayout) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), found);
        }
    }

    String snackbarText() {
        waitFor(() -> snackbar() != null);
        return ((TextView) snackbar().findViewById(R.id.snackbar_text)).getText().toString();
    }

    void undo() {
        waitFor(() -> snackbar() != null);
        snackbar().findViewById(R.id.snackbar_action).performClick();
        idle();
    }

    void idle() {
        // Advances the paused main looper by 50 ms and runs the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // 600 rounds of 50 ms looper time plus 10 ms real sleep give about 6 s of real waiting
        // before the test fails.
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            sleep();
        }
        fail("timed out");
    }

    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure instead of waiting on silently.
            throw new AssertionError(e);
        }
    }
}
