/*
 * Robolectric tests of the forum topic and conversation lists against the stub server. They cover
 * row contents, opening a topic, refreshing, paging on scroll and the per-user tabs. Several tests
 * first seed extra data with data() and add(), then start the server with startServer before
 * opening the forum. scrollAll and post are shared steps that wait on asynchronous page loads and
 * on form results handed back to the main activity. A background task latch lets one test hold a
 * page load while the user moves to another screen.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.academia.psc.learning.app.R;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import app.api.ForumApi;
import app.core.task.BackgroundTask;
import app.forum.model.ForumModule;
import app.forum.model.TopicItem;

public class ForumTopicListTest extends ForumTestBase {

    /**
     * A hidden field comes back as null rather than its stale text, so tests can assert that a
     * count is not shown.
     */
    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void browseModeListsAnnouncementsAndStickiesFirstWithTheirRowsAndRefreshes() throws Exception {
        openForum();
        ForumTopicFragment topics = browseTo(ForumTopicFragment.class, "Community", "General discussion", "General discussion");
        // Announcement and sticky topics come before the normal ones, and the normal ones follow
        // in their own order.
        assertEquals(Arrays.asList("Welcome, read this first", "Forum rules", "Posting pictures", "Night owls",
                "Tabs or spaces", "Learning to cook", "Coffee or tea", "Best text editor", "Weekend plans",
                "Favourite podcasts"), titles(topics));

        View rules = row(topics, "Forum rules");
        assertEquals("alice", text(rules, R.id.topicauthor));
        assertEquals("20", text(rules, R.id.view_num));
        // The reply count is hidden on this row, while the view count shows.
        assertEquals(null, text(rules, R.id.reply_num));
        assertTrue(shows(rules, R.id.topic_sticky) && shows(rules, R.id.close) && !shows(rules, R.id.topic_ann));
        assertTrue(text(rules, R.id.topictime).length() > 0);
        View weekend = row(topics, "Weekend plans");
        assertEquals("2", text(weekend, R.id.reply_num));
        assertTrue(!shows(weekend, R.id.topic_sticky) && !shows(weekend, R.id.close));
        assertTrue(shows(row(topics, "Welcome, read this first"), R.id.topic_ann));

        // tapping a topic opens its address
        tap(topics, "Night owls");
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The expected address is the site base without "/mobiquo/mobiquo.php", plus viewtopic.php
        // with forum 2 and topic t10.
        assertEquals(module.url.replace("/mobiquo/mobiquo.php", "") + "/viewtopic.php?f=2&t=t10", open.getDataString());

        // a topic posted meanwhile shows after a refresh
        ForumModule other = new ForumModule();
        other.url = module.url;
        ForumApi bob = new ForumApi(other);
        bob.call("login", ForumApi.bytes("bob"), ForumApi.bytes("hunter2"));
        bob.call("new_topic", "2", ForumApi.bytes("Fresh news"), ForumApi.bytes("Just posted"));
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // The refresh runs as a background task, so the titles can only be read once loadTask
        // reports FINISHED.
        waitFor(() -> topics.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // Index 3 is right after the announcement and the two stickies, which puts the new topic
        // first among the normal topics.
        assertEquals("Fresh news", waitTitles(topics).get(3));
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilAShortOne() throws Exception {
        JsonObject data = data();
        // Twenty-five extra topics go into forum 3, each on its own January day, so Extra 0 is the
        // oldest.
        for (int i = 0; i < 25; i++)
            add(data, "topics", String.format("{id: 'x%d', forum: '3', title: 'Extra %d', author: '2',"
                    + " created: '2025-01-%02dT10:00:00', updated: '2025-01-%02dT10:00:00'}", i, i, i + 1, i + 1));
        startServer(data);
        openForum();
        ForumTopicFragment topics = browseTo(ForumTopicFragment.class, "Community", "General discussion", "Off-topic");
        // A first page holds 20 rows, and the footer shows that more may follow.
        assertEquals(20, titles(topics).size());
        assertEquals(1, list(topics).getFooterViewsCount());
        tapFooter(topics);

        scrollToEnd(topics);
        // Forum 3 ends up with 26 rows: its one seeded topic plus the 25 extras. The second page
        // holds 6 rows, which is short, so it ends the list.
        waitFor(() -> titles(topics).size() == 26);
        assertEquals("Extra 0", titles(topics).get(25));
        // After a short page the footer is gone.
        assertEquals(0, list(topics).getFooterViewsCount());
        scrollToEnd(topics);
        // Scrolling again starts no new load, so the task is still FINISHED and the count stays at
        // 26.
        assertEquals(BackgroundTask.TaskStatus.FINISHED, topics.loadTask.getStatus());
        assertEquals(26, titles(topics).size());
    }

    /** From a first page with its footer, scrolls to the end: all n rows, each once, and no footer. */
    static void scrollAll(Fragment list, int n) {
        waitFor(() -> !titles(list).isEmpty());
        assertEquals(1, list(list).getFooterViewsCount());
        // Each poll scrolls again, because a page only loads when the end is reached. The loop
        // ends when the footer is gone and there are n distinct titles.
        waitFor(() -> {
            scrollToEnd(list);
            return list(list).getFooterViewsCount() == 0 && new HashSet<>(titles(list)).size() == n;
        });
        // The size must equal the distinct count, so a page loaded twice would show up here as
        // duplicate rows.
        assertEquals(n, titles(list).size());
    }

    /** Fills and sends the form the menu or button just asked for, and hands its result back. */
    void post(Class<? extends Activity> type, int[] ids, String... texts) {
        // The form is the activity the main screen asked to start for a result, built with that
        // same intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(type, request.intent).setup().get();
        // ids and texts are matched by index, so each field id gets the text at its own position.
        for (int i = 0; i < ids.length; i++)
            ForumPostingTest.fill(form, ids[i], texts[i]);
        ForumPostingTest.send(form);
        // Only the form's result code is passed back, with null data, as the main activity would
        // receive it.
        shadowOf(main).receiveResult(request.intent, shadowOf(form).getResultCode(), null);
    }

    @Test
    public void afterARefreshOrANewPostScrollingLoadsEveryPageAgain() throws Exception {
        JsonObject data = data();
        // Fifty-four extras plus the forum's one topic make 55 rows, which takes three pages of
        // 20. The 30 conversations plus the inbox's seeded ones make 32.
        for (int i = 0; i < 54; i++)
            add(data, "topics", String.format("{id: 'x%d', forum: '3', title: 'Extra %d', author: '2',"
                    + " created: '2025-01-01T10:00:00', updated: '2025-01-01T10:%02d:00'}", i, i, i));
        for (int i = 0; i < 30; i++)
            add(data, "conversations", String.format("{id: 'c%d', subject: 'Old %d', text: '-', starter: '3',"
                    + " participants: ['3', '1'], date: '2025-02-01T10:%02d:00'}", i, i, i));
        startServer(data);
        signInAs("alice", "secret");
        openForum();
        ForumTopicFragment topics = browseTo(ForumTopicFragment.class, "Community", "General discussion", "Off-topic");
        // The same check after the menu refresh, after a pull-to-refresh and after a new topic
        // shows that each reset lets scrolling load every page again. The new topic makes 56.
        scrollAll(topics, 55);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        scrollAll(topics, 55);
        topics.onRefresh();
        scrollAll(topics, 55);
        topics.fab.performClick();
        post(ForumNewTopicActivity.class, new int[]{R.id.forum_subject, R.id.forum_text}, "Dark theme?", "Is there one?");
        scrollAll(topics, 56);

        selectTab(7);
        ForumConversationBoxFragment inbox = waitShown(ForumConversationBoxFragment.class);
        scrollAll(inbox, 32);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        scrollAll(inbox, 32);
        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
        post(ForumNewConversationActivity.class, new int[]{R.id.forum_recipient, R.id.forum_subject, R.id.forum_text},
                "carol", "Lunch?", "At noon");
        scrollAll(inbox, 33);
    }

    @Test
    public void theOtherTabsListWhatTheServerHoldsForTheSignedInUser() {
        signInAs("alice", "secret");
        openForum();
        waitTitles(waitShown(ForumBrowseFragment.class));
        // There is one expected line for each of tabs 1 to 6. Forum rows are written as "f" plus
        // the forum id and topics as their topic id, in list order.
        String[] expected = {"f5 t12 t5", "t13 t12 t11 t10 t9 t8 t7 t6", "t13 t12 t11 t10 t9 t8 t7 t6 t5 t4 t3 t2 t1",
                "t12 t10 t9 t7 t5 t4 t2 t1", "t10 t7 t4 t2 t1", "t12 t9 t7 t5"};
        for (int tab = 1; tab <= 6; tab++) {
            selectTab(tab);
            ForumTopicFragment topics = waitShown(ForumTopicFragment.class);
            waitTitles(topics);
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < topics.adapter.getCount(); i++) {
                TopicItem item = topics.adapter.getItem(i);
                // A row of type Forum has no topic id, so its forum id names it instead.
                ids.append(ids.length() > 0 ? " " : "").append(item.type == TopicItem.ItemType.Forum ? "f" + item.forumId : item.topicId);
            }
            assertEquals("tab " + tab, expected[tab - 1], ids.toString());
        }
        // a subscribed forum's row opens that forum
        selectTab(1);
        ForumTopicFragment subscribed = waitShown(ForumTopicFragment.class);
        waitTitles(subscribed);
        tap(subscribed, "Help");
        waitFor(() -> waitShown(ForumTopicFragment.class) != subscribed);
        assertEquals(Arrays.asList("How do I export my feeds?", "App crashes on start"),
                waitTitles(waitShown(ForumTopicFragment.class)));
    }

    @Test
    public void aPageThatCameWhileAForumWasOpenIsAskedForAgainOnComingBack() throws Exception {
        JsonObject data = data();
        for (int i = 0; i < 25; i++) {
            add(data, "topics", String.format("{id: 'x%d', forum: '3', title: 'Extra %d', author: '2',"
                    + " created: '2025-01-01T10:00:00', updated: '2025-01-01T10:%02d:00'}", i, i, i));
            // Every extra topic is also added to the first user's subscriptions, which makes the
            // subscribed tab long enough to page.
            data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("subscribedTopics").add("x" + i);
        }
        startServer(data);
        signInAs("alice", "secret");
        openForum();
        waitTitles(waitShown(ForumBrowseFragment.class));
        selectTab(1);
        ForumTopicFragment subscribed = waitShown(ForumTopicFragment.class);
        waitTitles(subscribed);
        // holdTasks keeps background tasks waiting, so the page asked for by scrollToEnd is still
        // pending when another forum opens.
        CountDownLatch release = holdTasks();
        scrollToEnd(subscribed);
        tap(subscribed, "Help");
        waitFor(() -> waitShown(ForumTopicFragment.class) != subscribed);
        // Releasing the latch lets that page finish while its list is off screen.
        release.countDown();
        waitFor(() -> subscribed.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        main.onBackPressed();
        waitFor(() -> waitShown(ForumTopicFragment.class) == subscribed);
        waitFor(() -> {
            scrollToEnd(subscribed);
            // 28 rows are the tab's three seeded rows (f5, t12, t5) plus the 25 subscribed extras.
            // They are reached only if the page is asked for again after coming back.
            return titles(subscribed).size() == 28;
        });
    }

    @Test
    public void aRefusedListShowsTheServersMessage() {
        openForum();
        waitTitles(waitShown(ForumBrowseFragment.class));
        // Tab 5 is opened without signing in, so the server refuses the list.
        selectTab(5);
        ForumTopicFragment startedBy = waitShown(ForumTopicFragment.class);
        // A refused list leaves the empty view showing, and the server's message appears as a
        // toast.
        waitFor(() -> startedBy.emptyView.getVisibility() == View.VISIBLE);
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
    }
}
