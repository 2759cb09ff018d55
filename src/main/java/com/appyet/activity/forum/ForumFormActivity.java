package com.appyet.activity.forum;

import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.academia.psc.learning.app.R;
import com.appyet.context.ApplicationContext;

import app.core.task.BackgroundTask;
import app.forum.api.ApiResponse;
import app.util.ErrorLogger;

/**
 * A forum form (sign in, new topic, new conversation): its fields must all be filled; Send posts
 * them off the main thread, and on success the screen closes with RESULT_FIRST_USER. A refusal
 * shows the server's message and the form stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    protected ApplicationContext app;
    protected long moduleId;
    private EditText[] fields;

    protected void setUpForm(int layoutId, int titleId, int... fieldIds) {
        setContentView(layoutId);
        setSupportActionBar(findViewById(R.id.forum_toolbar));
        getSupportActionBar().setTitle(titleId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        app = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        fields = new EditText[fieldIds.length];
        for (int i = 0; i < fieldIds.length; i++)
            fields[i] = findViewById(fieldIds[i]);
        findViewById(R.id.forum_submit).setOnClickListener(v -> submit());
    }

    /** Posts the fields' values (in the order given to setUpForm); runs off the main thread. */
    protected abstract ApiResponse.ActionResult send(String[] values) throws Exception;

    private void submit() {
        final String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString();
            if (TextUtils.isEmpty(values[i].trim())) {
                Toast.makeText(this, R.string.forum_field_required, Toast.LENGTH_LONG).show();
                return;
            }
        }
        findViewById(R.id.forum_submit).setEnabled(false);
        new BackgroundTask<Void, Void, ApiResponse.ActionResult>() {
            @Override
            protected ApiResponse.ActionResult doInBackground(Void... params) {
                try {
                    return send(values);
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse.ActionResult result) {
                findViewById(R.id.forum_submit).setEnabled(true);
                if (result != null && result.success) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else if (result != null && !TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(ForumFormActivity.this, result.errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForumFormActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
