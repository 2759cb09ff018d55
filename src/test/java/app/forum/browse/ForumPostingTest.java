/*
 * Follows posting from a signed-out topic list: New thread opens the sign-in form, which is tried
 * without a password, with a bad one and with the right one. Once signed in, the floating button
 * opens the new-topic form for the Help forum, which is sent first without text and then complete.
 * Each form is built as its own activity from the intent main started, and its result is handed
 * back to main by hand.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.academia.psc.learning.app.R;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ForumPostingTest extends ForumTestBase {

    static void fill(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Waits until the form either finishes or has its submit button enabled again, which covers
     * both a successful and a refused send.
     */
    static void send(Activity form) {
        form.findViewById(R.id.forum_submit).performClick();
        waitFor(() -> form.isFinishing() || form.findViewById(R.id.forum_submit).isEnabled());
    }

    @Test
    public void signedOutNewThreadSignsInThenPostsATopicAndTheListReloads() {
        openForum();
        ForumTopicFragment topics = browseTo(ForumTopicFragment.class, "Help");
        assertFalse(module.isSignedIn());
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);
        Intent signIn = nextStarted();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());

        Activity form = Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get();
        fill(form, R.id.forum_username, "alice");
        send(form);
        // A missing password is refused in the form itself with the field-required message, before
        // any request.
        assertEquals(form.getString(R.string.forum_field_required), ShadowToast.getTextOfLatestToast());
        fill(form, R.id.forum_password, "wrong");
        send(form);
        // A bad password brings the server's message as a toast; the form stays open and the
        // module stays signed out.
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing() || module.isSignedIn());
        fill(form, R.id.forum_password, "secret");
        send(form);
        assertTrue(form.isFinishing() && module.isSignedIn());
        assertEquals("alice", app.authHelper.getUsername(module));

        // signed in, the button opens the new topic form for this forum
        topics.fab.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), request.intent.getComponent().getClassName());
        // Help's forum id, 5, is handed to the form under ARG_FORUM_ID.
        assertEquals("5", request.intent.getStringExtra("ARG_FORUM_ID"));
        Activity post = Robolectric.buildActivity(ForumNewTopicActivity.class, request.intent).setup().get();
        fill(post, R.id.forum_subject, "Dark theme?");
        send(post);
        // Without text the form refuses to send and stays open.
        assertFalse(post.isFinishing());
        fill(post, R.id.forum_text, "Is there one?");
        send(post);
        assertTrue(post.isFinishing());
        // Success finishes with RESULT_FIRST_USER, the code delivered to main below to make the
        // list reload.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(post).getResultCode());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_FIRST_USER, null);
        // Help lists three topics after the reload, the new one first.
        waitFor(() -> titles(topics).size() == 3);
        assertEquals("Dark theme?", titles(topics).get(0));
    }
}
