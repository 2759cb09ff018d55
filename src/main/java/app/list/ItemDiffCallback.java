package app.list;

import androidx.recyclerview.widget.DiffUtil;

import app.feed.ui.HomePresenter;

import java.util.List;

/**
 * Tells the home list which rows a search kept, dropped or brought back: rows are the same item
 * objects.
 */
public class ItemDiffCallback extends DiffUtil.Callback {
    private final List<HomePresenter.Item> newItems;
    private final List<HomePresenter.Item> oldItems;

    public ItemDiffCallback(List<HomePresenter.Item> newItems, List<HomePresenter.Item> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition) == newItems.get(newItemPosition);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return areItemsTheSame(oldItemPosition, newItemPosition);
    }
}
