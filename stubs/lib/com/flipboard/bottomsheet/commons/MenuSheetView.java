package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the bottom-sheet menu view of the "bottomsheet-commons" library (its MenuSheetView),
 * which is not served here. Written from the app's callers only: it inflates a menu resource,
 * lists the menu's visible items as a vertical list of rows (each row's view id is the menu item's
 * id) and calls the listener when a row is clicked. The app's copy takes an extra dark-theme flag
 * and hides a list of item ids when it inflates the menu. Only the list form is offered.
 */
public class MenuSheetView extends FrameLayout {

    /** How the items are laid out; the app uses only LIST. */
    public enum MenuType {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;
    private final LinearLayout list;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (title != null) {
            list.addView(row(title));
        }
    }

    /**
     * Inflates menuRes and shows its visible items, leaving out every item whose id is in
     * hiddenIds (ids missing from the menu and repeated ids are fine).
     */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || (hiddenIds != null && hiddenIds.contains(item.getItemId()))) {
                continue;
            }
            // Each row shows only the item's title. The library's list rows also show the menu
            // item's icon beside it.
            TextView row = row(item.getTitle());
            row.setId(item.getItemId());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuItemClick(item);
                    }
                }
            });
            list.addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setText(text);
        return row;
    }
}
