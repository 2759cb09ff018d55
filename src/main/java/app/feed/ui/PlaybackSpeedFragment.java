/*
 * Shows a single-choice dialog of item layout names, with the module's current layout checked.
 * Picking an entry first saves it for moduleId through the app's database, then tells the
 * listener, then closes the dialog. The close is passed on to an optional dismiss listener. The
 * caller sets moduleId, module and listener on the new instance before showing it.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The feed list's layout chooser (the list's "Layout" menu entry opens it): a dialog listing the
 * layout names. Choosing one stores it as the module's layout and hands it to the listener.
 */
public class PlaybackSpeedFragment extends DialogFragment {
    /**
     * The order here is the order shown, and the dialog's index picks the entry. The value stored
     * is the name itself.
     */
    static final String[] LAYOUTS = {"LIST", "LIST_RICH", "CARD_FLAT", "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "GRID", "GRID_COMPACT", "TILE"};

    public interface OnLayoutChangeListener {
        void changeLayout(String newLayout);
    }

    public Long moduleId;
    public com.appyet.data.Module module;
    public OnLayoutChangeListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static PlaybackSpeedFragment newInstance() {
        return new PlaybackSpeedFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays -1, meaning nothing is checked, when there is no module or its layout is not in
        // the list.
        int checked = -1;
        String current = module != null ? module.getLayout() : null;
        for (int i = 0; i < LAYOUTS.length; i++) {
            if (LAYOUTS[i].equals(current)) checked = i;
        }
        return new MaterialAlertDialogBuilder(requireActivity())
                .setSingleChoiceItems(LAYOUTS, checked, (dialog, which) -> {
                    choose(LAYOUTS[which]);
                    // Runs after choose, so the layout is saved and reported before the dismiss
                    // listener runs.
                    dialog.dismiss();
                })
                .create();
    }

    private void choose(String layout) {
        // Without a moduleId nothing is saved, but the listener is still told.
        if (moduleId != null) {
            ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
            appContext.database.setModuleLayout(moduleId, layout);
        }
        if (listener != null) {
            listener.changeLayout(layout);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
