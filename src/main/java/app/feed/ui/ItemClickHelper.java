/*
 * Sends taps and long presses on a RecyclerView's item views to two listeners that can be swapped,
 * passing the adapter position found at the moment of the press. One click object and one
 * long-click object are shared by all item views. They are put on each view as it attaches, and on
 * the views already present when the helper is built. The setters only replace the fields these
 * shared objects read, so nothing has to be put on the views again.
 */
package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;

/**
 * Item clicks and long clicks for a RecyclerView, with the item's adapter position. One helper per
 * RecyclerView (kept in a view tag), so setting the listeners again replaces them.
 */
public class ItemClickHelper {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The position is read at tap time, not at bind time, so rows that moved report where
            // they are now. NO_POSITION, for a view being removed or not yet laid out, drops the
            // tap.
            int position = recyclerView.getChildAdapterPosition(view);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, view);
            }
        }
    };

    private final View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int position = recyclerView.getChildAdapterPosition(view);
            // Returns false when there is no listener or no position, so the long press is not
            // consumed and the view's own handling goes on.
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClicked(recyclerView, position, view);
        }
    };

    private ItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Runs on every attach, so recycled and newly created item views always carry the shared
        // listeners. Detaching leaves them in place.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClick);
                view.setOnLongClickListener(onLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // Views attached before this helper existed never trigger the attach callback, so they are
        // wired here.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(onClick);
            recyclerView.getChildAt(i).setOnLongClickListener(onLongClick);
        }
    }

    public static ItemClickHelper of(RecyclerView recyclerView) {
        // The tag is keyed by a resource id, so a second call for the same RecyclerView finds this
        // helper instead of adding another attach listener.
        ItemClickHelper helper = (ItemClickHelper) recyclerView.getTag(R.id.item_click_helper);
        if (helper == null) {
            helper = new ItemClickHelper(recyclerView);
            recyclerView.setTag(R.id.item_click_helper, helper);
        }
        return helper;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }
}
