/*
 * Shows the results of a forum search. It titles the toolbar with the query and hosts a
 * ForumTopicFragment in Search display mode, which lists the matching topics. When a topic is
 * picked, the fragment calls onForumSelected. That method reads the topic from
 * NavigationState.selectedTopic and opens its web address instead of an in-app thread. Whoever
 * picks the topic must store it there first.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.academia.psc.learning.app.R;
import com.appyet.context.ApplicationContext;

import app.core.model.DisplayMode;
import app.forum.api.ApiResponse;
import app.forum.browse.ForumTopicFragment;
import app.forum.model.TopicItem;

/** The topics of a forum module that match a query (ARG_MODULE_ID, ARG_SEARCH_QUERY). */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        Toolbar toolbar = findViewById(R.id.forum_toolbar);
        setSupportActionBar(toolbar);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        getSupportActionBar().setTitle(query);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation. After a configuration change the fragment manager restores
        // the tagged fragment with its arguments, so building it again would throw away that
        // restored state.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing module id reaches the fragment as 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_search_frame, fragment, "ForumTopicFragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes, returning to whatever started this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens the topic's address on the forum's site. */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        // selectedTopic must already be set, because its title and announcement are read without a
        // null check.
        TopicItem topic = app.navigationState.selectedTopic;
        app.openUrl(ApiResponse.buildShareText(app.forumRepository.getForumModule(moduleId), topicId,
                topic.title, forumId, topic.announcement));
    }
}
