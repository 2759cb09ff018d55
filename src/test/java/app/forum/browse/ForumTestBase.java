/*
 * Shared setup and helpers for the forum UI tests. Each test gets a ForumServer on a free port,
 * fed from forum.json or a changed copy, and module 7 of the app's repository is pointed at it
 * before any activity starts. Helpers step Robolectric's main looper in 50 ms slices while
 * background tasks work on their own thread, find the deepest visible fragment of a type, read row
 * titles straight from a ListView's adapter, and tap rows, footers and tabs. The usual order is
 * the server first (by @Before, or again via startServer(data)), then openForum, then waitShown or
 * browseTo before reading any list.
 */
package app.forum.browse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.academia.psc.learning.app.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.task.BackgroundTask;
import app.forum.model.ForumModule;
import stub.forum.ForumServer;

/** Starts the stand-in forum server on a free port and the app on its Forum module. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    /**
     * The Forum module's id, used for the repository lookup and checked in intents.
     */
    static final long FORUM = 7;
    ForumServer server;
    ApplicationContext app;
    ForumModule module;
    MainActivity main;

    /** The data file's contents; a test may add to it before the server starts. */
    JsonObject data() throws Exception {
        // Parsed anew on every call, so changes a test makes to its copy never reach another test.
        try (InputStreamReader reader = new InputStreamReader(
                getClass().getResourceAsStream("/forum/forum.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Adds an entry, given as JSON, to one of the data's lists. */
    static void add(JsonObject data, String list, String json) {
        // The named list must already exist in the data; the entry text is parsed leniently, so
        // tests may write it with single quotes and unquoted names.
        data.getAsJsonArray(list).add(JsonParser.parseString(json));
    }

    @Before
    public void startServer() throws Exception {
        startServer(data());
    }

    void startServer(JsonObject data) throws Exception {
        // The old server is stopped first so a test can swap in new data midway; the module url is
        // then pointed at the new port.
        if (server != null)
            server.stop();
        server = new ForumServer(new StringReader(data.toString()));
        int port = server.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // This is the same module object the app uses, so the new url takes effect without
        // restarting anything.
        module = app.forumRepository.getForumModule(FORUM);
        module.url = "http://127.0.0.1:" + port + "/mobiquo/mobiquo.php";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void signInAs(String user, String password) {
        // Stores the credentials directly, without going through the sign-in form.
        app.authHelper.setCredentials(module, user, password);
    }

    /** The app from its start, with the Forum module opened. */
    MainActivity openForum() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openModule("Forum", FORUM, "forum", true, true);
        // Lets the module's fragments attach before the caller looks for them.
        idle();
        return main;
    }

    void selectTab(int position) {
        ((TabLayout) main.findViewById(R.id.home_tab_pager_tab)).getTabAt(position).select();
        idle();
    }

    /** Runs the main looper's due work, and the frames 50 ms bring. */
    static void idle() {
        // The main looper is paused under Robolectric; idleFor moves its clock on by 50 ms and
        // runs every message due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the background tasks and the main looper run until the condition holds (at most ~10 s). */
    static void waitFor(BooleanSupplier condition) {
        // 400 rounds of idling plus a 25 ms sleep give about 10 s; the sleep leaves the worker
        // thread time to run, and the last assert reports a timeout with one final check.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The deepest shown fragment of the class under the activity. */
    static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) {
        // Depth-first: a matching shown child wins over its parent, so the innermost list is
        // found; fragments not added or hidden are skipped, and a match also needs a view.
        for (Fragment f : fm.getFragments()) {
            if (!f.isAdded() || f.isHidden())
                continue;
            T child = shown(f.getChildFragmentManager(), type);
            if (child != null)
                return child;
            if (type.isInstance(f) && f.getView() != null)
                return type.cast(f);
        }
        return null;
    }

    <T extends Fragment> T waitShown(Class<T> type) {
        waitFor(() -> shown(main.getSupportFragmentManager(), type) != null);
        // Looked up again after the wait, since the condition's lambda cannot hand back the
        // fragment.
        return shown(main.getSupportFragmentManager(), type);
    }

    /** The title a row shows: a topic's, a forum's or a conversation's. */
    static String rowTitle(View row) {
        // Tries the ids in turn, topic rows, conversation rows, then forum rows, and gives null if
        // the row has none of them.
        for (int id : new int[]{R.id.topictitle, R.id.conversationtitle, R.id.title}) {
            TextView title = row.findViewById(id);
            if (title != null)
                return title.getText().toString();
        }
        return null;
    }

    /** The rows of a list (its header and footer left out). */
    static List<View> rows(Fragment fragment) {
        ListView list = list(fragment);
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Null items are taken for header and footer and skipped; each row is made fresh with no
        // view to reuse, so it shows the adapter's current data even if the list has not been laid
        // out.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) != null)
                rows.add(adapter.getView(i, null, list));
        return rows;
    }

    static List<String> titles(Fragment fragment) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(fragment))
            titles.add(rowTitle(row));
        return titles;
    }

    /** The titles once the list shows rows. */
    static List<String> waitTitles(Fragment fragment) {
        // Both conditions are needed, since the list can be visible before its rows arrive.
        waitFor(() -> list(fragment).getVisibility() == View.VISIBLE && !titles(fragment).isEmpty());
        return titles(fragment);
    }

    static View row(Fragment fragment, String title) {
        for (View row : rows(fragment))
            if (title.equals(rowTitle(row)))
                return row;
        // Fails the test with the missing title rather than returning null.
        throw new AssertionError("no row " + title);
    }

    static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    /** Taps the row whose title is the given one. */
    static void tap(Fragment fragment, String title) {
        ListView list = list(fragment);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && title.equals(rowTitle(adapter.getView(i, null, list)))) {
                // The click goes through the list's own item listener with the matching position
                // and id, as a real tap would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** From the Browse tab, taps through the forums named; the last one's list is returned. */
    <T extends Fragment> T browseTo(Class<T> type, String... forums) {
        Fragment shown = waitShown(ForumBrowseFragment.class);
        waitTitles(shown);
        for (String forum : forums) {
            Fragment before = shown;
            tap(before, forum);
            // Waits until the deepest shown fragment is another one; Fragment.class lets either a
            // browse list or a topic list count.
            waitFor(() -> waitShown(Fragment.class) != before);
            shown = waitShown(Fragment.class);
            waitTitles(shown);
        }
        // Throws ClassCastException if the last list is not of the requested type.
        return type.cast(shown);
    }

    /** Scrolls a list to its end, which asks for the next page. */
    static void scrollToEnd(Fragment fragment) {
        ListView list = list(fragment);
        // Selecting the last position brings the end of the list into view, which is what makes it
        // ask for more.
        list.setSelection(list.getCount() - 1);
        idle();
    }

    /** Taps the loading footer under the rows. */
    static void tapFooter(Fragment fragment) {
        ListView list = list(fragment);
        // The last position is the footer; no view and id 0 are passed, so only the position
        // identifies it.
        list.performItemClick(null, list.getCount() - 1, 0);
        idle();
    }

    /** Holds the tasks' worker thread, and so the tasks started meanwhile, until the latch is counted down. */
    static CountDownLatch holdTasks() {
        CountDownLatch release = new CountDownLatch(1);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The 10 s limit keeps a test that never counts down from hanging forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                return null;
            }
        }.execute();
        return release;
    }

    static Intent nextStarted() {
        idle();
        // Read from the application's shadow, so starts from any activity are seen; each call
        // takes one intent off the queue, and idle first lets pending starts go through.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
