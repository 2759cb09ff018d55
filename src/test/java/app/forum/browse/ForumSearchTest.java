/*
 * Checks that submitting a query in the forum's search view, from the Browse list and from a topic
 * list, starts ForumSearchActivity with the query and the module id. Each started intent is then
 * built into that activity, whose topic fragment must list the matching topics. The menu is
 * rebuilt after loading so the search item reflects the options the load brought.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.appyet.activity.forum.ForumSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ForumSearchTest extends ForumTestBase {

    @Test
    public void searchFromTheBrowseOrTopicListOpensTheMatchingTopics() {
        openForum();
        ForumBrowseFragment browse = waitShown(ForumBrowseFragment.class);
        waitTitles(browse);
        // the menu made again now that the forum's options are known: guests may search
        main.invalidateOptionsMenu();
        idle();
        browse.searchView.setQuery("cook", true);
        Intent search = nextStarted();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("cook", search.getStringExtra("ARG_SEARCH_QUERY"));
        // 0 is the default, so a missing module id extra fails the check.
        assertEquals(FORUM, search.getLongExtra("ARG_MODULE_ID", 0));

        ForumSearchActivity found = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        // The results list is the fragment the activity adds under the tag "ForumTopicFragment".
        ForumTopicFragment results = (ForumTopicFragment) found.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        assertEquals(Arrays.asList("Learning to cook"), waitTitles(results));

        // from a topic list: the text is searched too
        ForumTopicFragment topics = browseTo(ForumTopicFragment.class, "Help");
        main.invalidateOptionsMenu();
        idle();
        // Passing true submits the query at once, which starts the search activity.
        topics.searchView.setQuery("export", true);
        search = nextStarted();
        found = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        results = (ForumTopicFragment) found.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        assertEquals(Arrays.asList("How do I export my feeds?"), waitTitles(results));
    }
}
