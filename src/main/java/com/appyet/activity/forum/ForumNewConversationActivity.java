package com.appyet.activity.forum;

import android.os.Bundle;

import com.academia.psc.learning.app.R;

import app.forum.api.ApiResponse;

/** Starts a conversation with another user of the forum of ARG_MODULE_ID. */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_conversation, R.string.forum_new_conversation,
                R.id.forum_recipient, R.id.forum_subject, R.id.forum_text);
    }

    @Override
    protected ApiResponse.ActionResult send(String[] values) throws Exception {
        return app.forumRepository.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
