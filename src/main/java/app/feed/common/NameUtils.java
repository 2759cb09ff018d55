/*
 * Trims a module name for its title; a name of only blanks also gives "", and inner blanks stay.
 */
package app.feed.common;

import android.content.Context;

public class NameUtils {

    /**
     * The title shown for a module name: the name without surrounding blanks, or "" for none.
     */
    public static String getDisplayName(Context context, String name) {
        return name == null ? "" : name.trim();
    }
}
