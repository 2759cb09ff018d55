/*
 * Drives the forum's Browse screens through MainActivity under Robolectric, using ForumTestBase's
 * helpers to open the module, tap rows and wait for background loads. The long test walks down the
 * forum tree and back, checks that refresh from the menu and from a swipe replaces the module's
 * item list, that scroll direction toggles the toolbars, and that Back finally returns to the home
 * list. The other tests cover a load that ends after the forum is left, and the Search item's
 * visibility on the first screen.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.academia.psc.learning.app.R;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.core.task.BackgroundTask;

public class ForumBrowseTest extends ForumTestBase {
    /**
     * The top-level rows in the order the server data lists them.
     */
    static final List<String> TOP = Arrays.asList("Community", "Help", "Project website");

    @Test
    public void browsesTheForumTreeOpensLinksGoesBackAndRefreshes() throws Exception {
        openForum();
        ForumBrowseFragment top = waitShown(ForumBrowseFragment.class);
        assertEquals(TOP, waitTitles(top));

        // A forum that carries a url opens as a VIEW intent for that url instead of a new list.
        tap(top, "Project website");
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8082/", link.getDataString());

        ForumBrowseFragment community = browseTo(ForumBrowseFragment.class, "Community");
        assertEquals(Arrays.asList("General discussion", "News"), titles(community));
        // A forum with sub-forums opens another browse list; a forum without them opens a topic
        // list directly, as Off-topic does next.
        ForumBrowseFragment general = browseTo(ForumBrowseFragment.class, "General discussion");
        // the forum itself first (its own topics), then its sub-forum
        assertEquals(Arrays.asList("General discussion", "Off-topic"), titles(general));
        ForumTopicFragment offTopic = browseTo(ForumTopicFragment.class, "Off-topic");
        assertEquals(Arrays.asList("Random photos"), titles(offTopic));

        // Each Back pops one level: the first returns to General discussion, two more reach the
        // top list, and idle lets the fragment transactions run.
        main.onBackPressed();
        assertEquals(general, waitShown(ForumBrowseFragment.class));
        main.onBackPressed();
        main.onBackPressed();
        idle();
        ForumBrowseFragment back = waitShown(ForumBrowseFragment.class);
        assertEquals(TOP, waitTitles(back));

        // refresh, from the menu and by a swipe, fetches the tree again
        List<?> before = module.items;
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> back.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        List<?> second = module.items;
        assertNotSame(before, second);
        back.onRefresh();
        // The check on items is needed as well, since the loop below shows items can be null while
        // a load is under way.
        waitFor(() -> back.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED && module.items != null);
        assertNotSame(second, module.items);
        assertEquals(TOP, waitTitles(back));
        // a refresh while a load runs leaves that load to fill the list
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // Polls for at most 400 × 25 ms without running the main looper, until the menu-started
        // load has set items again, then swipes while that load is still finishing.
        for (int i = 0; i < 400 && module.items == null; i++)
            Thread.sleep(25);
        back.onRefresh();
        waitFor(() -> back.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(TOP, waitTitles(back));

        // scrolling up hides the bars, down shows them again
        offTopic = browseTo(ForumTopicFragment.class, "Help");
        offTopic.onUpOrCancelMotionEvent(ScrollState.UP);
        assertTrue(main.areToolbarsHidden());
        offTopic.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertFalse(main.areToolbarsHidden());

        // Back leaves the forum for the home list
        main.onBackPressed();
        main.onBackPressed();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.home_tab_frame).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_list).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ForumTab"));
    }

    @Test
    public void aLoadThatFailsAfterTheForumIsLeftShowsNoError() {
        openForum();
        ForumBrowseFragment top = waitShown(ForumBrowseFragment.class);
        waitTitles(top);
        // With the worker held, the refresh cannot reach the server until it is stopped and the
        // forum left; once released it fails with nothing left to show, and the test only needs
        // the home list to stay up without a crash.
        CountDownLatch release = holdTasks();
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        server.stop();
        main.onBackPressed();
        idle();
        release.countDown();
        waitFor(() -> top.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_list).getVisibility());
    }

    /** On the first screen, Search shows with guest search or signed in, after each (re)load. */
    @Test
    public void theFirstScreensSearchFollowsGuestSearchAndSignIn() throws Exception {
        openForum();
        ForumBrowseFragment top = waitShown(ForumBrowseFragment.class);
        waitTitles(top);
        assertTrue(searchShown());
        // The server restarts from the same data with guestSearch off, so each reload below must
        // read the option again.
        JsonObject data = data();
        data.addProperty("guestSearch", false);
        startServer(data);
        // First pass signed out, second signed in: after each menu refresh Search must be hidden
        // for a guest and shown once signed in.
        for (boolean signedIn : new boolean[]{false, true}) {
            if (signedIn)
                signInAs("alice", "secret");
            shadowOf(main).clickMenuItem(R.id.menu_refresh);
            waitFor(() -> top.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
            assertEquals(signedIn, searchShown());
        }
    }

    boolean searchShown() {
        // Idles first so the menu rebuilt after the load is applied before the item is read.
        idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).isVisible();
    }
}
