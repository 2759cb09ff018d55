/*
 * Collects a subject and a text through ForumFormActivity's form and posts them to the repository
 * as a new topic in the forum named by the intent.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.academia.psc.learning.app.R;

import app.forum.api.ApiResponse;

/** Posts a new topic in ARG_FORUM_ID of the forum of ARG_MODULE_ID. */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_topic, R.string.forum_new_topic, R.id.forum_subject, R.id.forum_text);
    }

    @Override
    protected ApiResponse.ActionResult send(String[] values) throws Exception {
        // values[0] is the subject and values[1] the text, in the order of the view ids given to
        // setUpForm.
        return app.forumRepository.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
