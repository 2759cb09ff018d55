/*
 * Collects a username and a password through ForumFormActivity's form and sends them to the
 * repository's signIn for the module.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.academia.psc.learning.app.R;

import app.forum.api.ApiResponse;

/** Signs in to the forum of ARG_MODULE_ID; the credentials are kept by authHelper. */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_sign_in, R.string.forum_sign_in, R.id.forum_username, R.id.forum_password);
    }

    @Override
    protected ApiResponse.ActionResult send(String[] values) throws Exception {
        // values[0] is the username and values[1] the password, in the order of the view ids given
        // to setUpForm.
        return app.forumRepository.signIn(moduleId, values[0], values[1]);
    }
}
