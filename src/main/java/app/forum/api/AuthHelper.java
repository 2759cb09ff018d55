/*
 * Stores and reads a user name and password for each forum module in a private preferences file,
 * under keys made from the module id.
 */
package app.forum.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.forum.model.ForumModule;

/** The forum credentials of each module, kept in SharedPreferences. */
public class AuthHelper {
    private final SharedPreferences prefs;

    public AuthHelper(Context context) {
        prefs = context.getSharedPreferences("forum_auth", Context.MODE_PRIVATE);
    }

    public String getUsername(ForumModule module) {
        // With moduleId 5 the key is "5.username". The result is null until credentials have been
        // set.
        return prefs.getString(module.moduleId + ".username", null);
    }

    public String getPassword(ForumModule module) {
        return prefs.getString(module.moduleId + ".password", null);
    }

    public void setCredentials(ForumModule module, String username, String password) {
        // Both values go in one edit, which apply writes in the background without waiting for the
        // disk.
        prefs.edit()
                .putString(module.moduleId + ".username", username)
                .putString(module.moduleId + ".password", password)
                .apply();
    }
}
