/*
 * Turns a module or forum name into a screen title by trimming it; null becomes an empty title,
 * and inner blanks stay.
 */
package app.core.common;

import android.content.Context;

public class TitleFormatter {

    /**
     * The text shown as a screen title for a module or forum name: the name without surrounding
     * blanks, or an empty title for none.
     */
    public static CharSequence format(Context context, String title) {
        return title == null ? "" : title.trim();
    }
}
