/*
 * Checks the forum's conversation inbox: listing, paging, refresh, starting a conversation through
 * its form, opening one in a browser, and the signed-out case. The inbox is reached by opening the
 * forum, waiting for Browse to load and selecting tab 7. Twenty extra conversations are added to
 * the data before the server restarts, so the list runs past one page.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.academia.psc.learning.app.R;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ForumInboxTest extends ForumTestBase {

    /**
     * Browse titles are awaited first so the tab switch happens after the forum's first load.
     */
    ForumConversationBoxFragment openInbox() {
        openForum();
        waitTitles(waitShown(ForumBrowseFragment.class));
        selectTab(7);
        return waitShown(ForumConversationBoxFragment.class);
    }

    @Test
    public void inboxListsPagesRefreshesStartsAndOpensConversations() throws Exception {
        JsonObject data = data();
        // Twenty older conversations from user 3 to user 1, each on its own zero-padded day so
        // they sort by index, Old 0 being the oldest.
        for (int i = 0; i < 20; i++)
            add(data, "conversations", String.format("{id: 'old%d', subject: 'Old %d', text: '-', starter: '3',"
                    + " participants: ['3', '1'], date: '2025-02-%02dT10:00:00'}", i, i, i + 1));
        startServer(data);
        signInAs("alice", "secret");
        ForumConversationBoxFragment inbox = openInbox();
        waitTitles(inbox);
        // The first page shows 20 of the 22 conversations; the rest come only when a further page
        // is fetched, which scrolling to the end checks below.
        assertEquals(20, titles(inbox).size());
        tapFooter(inbox);
        View thanks = row(inbox, "Thanks for the help");
        View meetup = row(inbox, "Meetup next week");
        // The author column shows the starter's name, and only the row whose user has an icon gets
        // an image controller.
        assertEquals("alice", ((TextView) thanks.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("bob", ((TextView) meetup.findViewById(R.id.conversationauthor)).getText().toString());
        assertNotNull(((SimpleDraweeView) thanks.findViewById(R.id.usericon)).getController());
        assertNull(((SimpleDraweeView) meetup.findViewById(R.id.usericon)).getController());

        scrollToEnd(inbox);
        // Reaching the last row fetches the next page; with 22 in all, the oldest, Old 0, ends up
        // last.
        waitFor(() -> titles(inbox).size() == 22);
        assertEquals("Old 0", titles(inbox).get(21));

        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // Refresh drops the fetched page and returns to the first 20 rows.
        waitFor(() -> titles(inbox).size() == 20);

        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The form is started for a result; its request is kept so the result fed back below
        // matches it.
        assertEquals(8, request.requestCode);
        Activity form = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        ((EditText) form.findViewById(R.id.forum_recipient)).setText("carol");
        ((EditText) form.findViewById(R.id.forum_subject)).setText("Lunch?");
        ((EditText) form.findViewById(R.id.forum_text)).setText("Tomorrow at noon");
        form.findViewById(R.id.forum_submit).performClick();
        waitFor(form::isFinishing);
        // Robolectric does not hand the form's result to main on its own, so it is passed back by
        // hand; the inbox then reloads with the new conversation first.
        shadowOf(main).receiveResult(request.intent, shadowOf(form).getResultCode(), null);
        waitFor(() -> !titles(inbox).isEmpty() && titles(inbox).get(0).equals("Lunch?"));

        tap(inbox, "Thanks for the help");
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Opening a conversation starts a VIEW intent for the site's private-message page, built
        // from the module url with the mobiquo path removed and the conversation id appended.
        assertEquals(module.url.replace("/mobiquo/mobiquo.php", "") + "/ucp.php?i=pm&mode=view&p=c2", open.getDataString());
    }

    @Test
    public void signedOutTheInboxShowsTheServersMessageAndNewConversationSignsIn() {
        ForumConversationBoxFragment inbox = openInbox();
        // Signed out, the load fails: the empty view shows and the server's message comes up as a
        // toast, and New conversation leads to the sign-in form instead.
        waitFor(() -> inbox.getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
