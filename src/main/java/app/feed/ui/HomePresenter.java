/*
 * Fills the main screen's RecyclerView with a header item, a search row and one item per module,
 * read from the database once at construction. search() rebuilds the list from those module items
 * and hands it to the adapter. A click on a module row opens that module through the activity.
 */
package app.feed.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.List;

import app.list.HomeListAdapter;

/**
 * Builds the home list: a header, the search row and one item per module. A search keeps the
 * modules whose title holds the query.
 */
public class HomePresenter {
    public static class Item {
        public String type;
        public String title;
        public String subtitle;
        public String badge;
        public boolean selected;
        public List<String> thumbUrls;
        public Module module;
    }

    private final MainActivity activity;
    /**
     * The header and search row are the same two objects in every list built and always come
     * first, so a search never removes them.
     */
    private final Item header = new Item();
    private final Item searchRow = new Item();
    /**
     * Filled once in the constructor; modules added to the database later appear only in a new
     * presenter.
     */
    private final List<Item> moduleItems = new ArrayList<Item>();
    public HomeListAdapter adapter;

    public HomePresenter(MainActivity activity, RecyclerView list) {
        this.activity = activity;
        ApplicationContext appContext = activity.appContext;
        header.type = "_HEADER";
        searchRow.type = "_SEARCH";
        for (Module module : appContext.database.getModules()) {
            Item item = new Item();
            item.title = module.getName();
            item.module = module;
            moduleItems.add(item);
        }
        adapter = new HomeListAdapter(appContext, this, filter(null), R.layout.home_list_item, false,
                appContext.themeManager.isDarkTheme());
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        ItemClickHelper.of(list).setOnItemClickListener((rv, position, view) -> open(adapter.getItem(position)));
    }

    public void search(String query) {
        adapter.updateItems(filter(query));
    }

    private List<Item> filter(String query) {
        List<Item> items = new ArrayList<Item>();
        items.add(header);
        items.add(searchRow);
        for (Item item : moduleItems) {
            // A case-insensitive substring match on the module name; an empty query keeps every
            // module, since every string contains the empty string.
            if (query == null || item.title.toLowerCase().contains(query.toLowerCase())) {
                items.add(item);
            }
        }
        return items;
    }

    private void open(Item item) {
        // The header and search row carry no module, so clicks on them do nothing here.
        if (item.module != null) {
            Module module = item.module;
            activity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
        }
    }
}
