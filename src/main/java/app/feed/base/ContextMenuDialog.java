/*
 * Adds nothing to BottomSheetDialog; the context and theme resource go straight to its
 * constructor.
 */
package app.feed.base;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet that holds a feed item's long-press menu. */
public class ContextMenuDialog extends BottomSheetDialog {
    public ContextMenuDialog(Context context, int theme) {
        super(context, theme);
    }
}
