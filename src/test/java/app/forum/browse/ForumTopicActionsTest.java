/*
 * Robolectric tests of the long-press menu on a forum's topic list, driven through the activity's
 * context-menu entry point rather than a real long press. contextItem builds a menu item that
 * carries a list position, toggleSubscribe selects it and waits for the request to finish, and
 * subscribedOnServer reads back what the server holds. The test checks each subscribe toggle
 * twice: once on the row's icon and once on the server.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.academia.psc.learning.app.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.forum.model.TopicData;

public class ForumTopicActionsTest extends ForumTestBase {

    /** A long-press menu's item for the row at the list position given. */
    static RoboMenuItem contextItem(int id, int position) {
        // The target view is null and the id is 0, so the position is the only thing the menu
        // handler gets to choose a row.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // getMenuInfo is overridden so the handler reads the same AdapterContextMenuInfo it would
        // get after a real long press.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    List<String> subscribedOnServer() throws Exception {
        List<String> ids = new ArrayList<>();
        // The subscribed list is read through the app's repository, so it shows server state that
        // the row icon alone cannot prove.
        for (TopicData topic : app.forumRepository.getSubscribedTopics(FORUM, 0, 20))
            ids.add(topic.topicId);
        return ids;
    }

    void toggleSubscribe(ForumTopicFragment topics, int position) {
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.menu_toggle_subscribe, position));
        // The progress view going back to GONE marks the toggle request as done; idle then runs
        // the posted UI work so the icon is current.
        waitFor(() -> topics.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
        idle();
    }

    @Test
    public void longPressSubscribesUnsubscribesAndShares() throws Exception {
        signInAs("alice", "secret");
        openForum();
        ForumTopicFragment topics = browseTo(ForumTopicFragment.class, "Help");
        // rows: "How do I export my feeds?" (t13), "App crashes on start" (t12, subscribed)
        assertEquals(View.GONE, row(topics, "How do I export my feeds?").findViewById(R.id.subscribe_icon).getVisibility());
        assertEquals(View.VISIBLE, row(topics, "App crashes on start").findViewById(R.id.subscribe_icon).getVisibility());

        // the menu's position counts the list's header row
        toggleSubscribe(topics, 2);
        assertEquals(View.GONE, row(topics, "App crashes on start").findViewById(R.id.subscribe_icon).getVisibility());
        assertFalse(subscribedOnServer().contains("t12"));
        // A second toggle on the same row must undo the first, on the row's icon and on the server
        // alike.
        toggleSubscribe(topics, 2);
        assertEquals(View.VISIBLE, row(topics, "App crashes on start").findViewById(R.id.subscribe_icon).getVisibility());
        assertTrue(subscribedOnServer().contains("t12"));

        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.menu_share, 2));
        // The share action starts a chooser, and the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text is the topic title, a blank line, then the site base (module.url
        // without "/mobiquo/mobiquo.php") followed by viewtopic.php with forum 5 and topic t12.
        assertEquals("App crashes on start\n\n" + module.url.replace("/mobiquo/mobiquo.php", "")
                + "/viewtopic.php?f=5&t=t12", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
