/*
 * Shows feed items in a pull-to-refresh RecyclerView for a source picked from the fragment
 * arguments: a module, a search, a feed query, a feed group, downloads, media, a parsed preview
 * link, or all items. LoadItemsTask fills the module and feed lookups and the first page,
 * LoadMoreTask appends 50-row pages when the endless scroll listener fires, and RefreshItemsTask
 * copies database changes into the items already shown. applyLayout turns the module's layout name
 * and the screen width into a FeedItemAdapter and a GridLayoutManager. Null entries in the item
 * list mark a leading slot and ad slots. Per-item actions run as BackgroundTask subclasses that
 * update the adapter when they finish.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.academia.psc.learning.app.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.feed.base.ContextMenuDialog;
import app.feed.base.FeedCallbacks;
import app.core.task.BackgroundTask;
import app.core.task.IconTinter;
import app.feed.common.NameUtils;
import app.util.DensityUtils;
import app.feed.core.type.FeedDisplayType;
import app.feed.core.type.ScreenType;
import app.feed.helper.StatusBarUtils;
import app.feed.model.FeedGroupData;
import app.feed.receiver.FeedActions;
import app.feed.receiver.FeedReceiver;
import app.feed.sync.parser.AtomFeedParser;
import app.feed.sync.parser.FeedParseResult;
import app.feed.sync.parser.RdfFeedParser;
import app.feed.sync.parser.RssFeedParser;
import app.feed.ui.adapter.FeedItemAdapter;
import app.util.ColorUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedItemListFragment extends Fragment implements FeedActions, SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, FeedCallbacks, PlaybackSpeedFragment.OnLayoutChangeListener {
    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");

    private ApplicationContext appContext;
    /**
     * The running LoadItemsTask, or null once its onPostExecute has finished. loadItems starts a
     * new task only when this is null or FINISHED, so a reload requested during a load is dropped,
     * not queued.
     */
    private LoadItemsTask loadTask;
    /**
     * Guards RefreshItemsTask the same way loadTask guards loads. startRefreshing skips while a
     * refresh is still running, and the task clears the field at the end of its onPostExecute.
     */
    private RefreshItemsTask refreshTask;
    /**
     * The onLoadMore callback starts a new page only when this is null, PENDING or FINISHED. A
     * RUNNING task therefore blocks a second page request until it completes.
     */
    private LoadMoreTask loadMoreTask = null;
    /**
     * Set in onAttach from the host activity. openItem hands it the complete adapter list, so the
     * host receives the null slots as well.
     */
    private OnFeedItemListener listener;
    private MainActivity mainActivity;
    private EndlessScrollListener endlessScrollListener;
    private ObservableRecyclerView recyclerView;
    private TextView emptyView;
    private com.appyet.data.Module module;
    /**
     * Number of rows the first load covers. It is 50, or the adapter's entry count when a reload
     * keeps a longer list. LoadMoreTask computes each 50-row page offset from it.
     */
    private long pageSize;

    private String searchTerm;
    private String previewLink;
    private String previewTitle;
    /**
     * Decoded from the DisplayType argument, with All when the argument is absent. Each loading
     * task switches on it to pick its query.
     */
    private FeedDisplayType displayType;
    private MultiSwipeRefreshLayout swipeRefresh;

    private AppBarLayout appBarLayout;
    private TextView searchBarText;
    private SearchView searchView;
    private TabLayout tabLayout;
    private RelativeLayout homeTabFrame;
    private FeedReceiver receiver;

    private final Handler uiHandler = new Handler();

    /**
     * Feed lookup filled by LoadItemsTask and passed to every new adapter. The same table is
     * stored as appContext.feedMetadata.feedsById, so the preview branch's put into that shared
     * table lands here too.
     */
    private Hashtable<Long, Feed> feedsById;
    /**
     * Module lookup keyed by module id. It is created once and then updated in place on each load,
     * not replaced.
     */
    private Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * Read from the ModuleId argument whenever a DisplayType is present, and null for the
     * all-items list. Bundle.getLong returns 0 when the key is missing, so a typed list without
     * that key gets 0, not null.
     */
    private Long moduleId = null;
    /**
     * Item id to scroll back to. scrollToItem consumes it and clears it in its finally block, so
     * each stored id is tried at most once.
     */
    private Long scrollToItemId;
    /**
     * Count of operations that asked for the spinner. startRefreshingIndicator increments it and
     * resetRefreshState sets it back to zero. The delayed check shows the spinner only while the
     * count is above zero.
     */
    private int refreshCount = 0;
    private int itemCount;
    private List<String> previewImages;
    private MenuItem searchMenuItem = null;
    /**
     * Holds -1 until onActivityCreated reads the configuration. onConfigurationChanged and
     * onResume compare the current orientation with it to detect a rotation.
     */
    private int orientation = -1;
    private boolean hideTabStrip = true;
    /**
     * Saved to and restored from the instance state bundle together with pauseOnScroll, under
     * STATE_PAUSE_ON_FLING.
     */
    private boolean pauseOnFling = true;

    /**
     * Pixel value that dpToPx returns for 0 dp. applyLayout and insertAdPlaceholders add it twice
     * to their width thresholds, so a larger spacing would raise the width needed for two columns.
     */
    int gridSpacing;
    private boolean pauseOnScroll = false;
    /**
     * Layout manager state captured before a manager is dropped, on pause and on save. The next
     * GridLayoutManager that applyLayout builds restores it once and then clears it, so a later
     * rebuild does not jump back.
     */
    private Parcelable listState;
    /**
     * Endless-scroll page counter. LoadItemsTask resets it to 0, setupScrollListener resets it
     * when it replaces an existing listener, and each LoadMoreTask increments it before querying.
     */
    private int pageIndex = 0;
    /**
     * Set once a LoadMoreTask returns no rows or fewer than 50 entries. While it is true, later
     * LoadMoreTasks skip the query. LoadItemsTask clears it again.
     */
    private boolean noMoreItems = true;
    private FeedItemAdapter adapter;
    /**
     * True from onPause until the next onResume. That onResume then runs a RefreshItemsTask to
     * pick up changes made while the list was away.
     */
    private boolean paused = false;
    /**
     * Carries the first post of refreshVisibleRunnable from onResume, which onPause clears.
     * refreshVisibleItems posts its later repeats on the fragment's view instead.
     */
    private Handler delayHandler = new Handler();

    /**
     * One-second poll of the visible rows for download and playback changes. refreshVisibleItems
     * reposts it for as long as the fragment has a view.
     */
    private final Runnable refreshVisibleRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItems();
        }
    };

    // Reloads the list when the player bottom sheet is hidden or collapsed
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                // Both the hidden and the collapsed state trigger a full reload. Expanded,
                // dragging and settling states leave the list alone.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadItems();
                }
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Wiring that needs the host activity. It finds the shared app bar and tab views in the
     * activity layout, configures the RecyclerView and swipe layout, and decodes the arguments. It
     * then either starts the first load or, when an adapter already exists from before the view
     * was recreated, reattaches that adapter to the new view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            final View rootView = getView();
            // The app bar, tab strip and tab frame belong to the activity's layout, not to this
            // fragment's view, so they are looked up through getActivity().
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);

            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            homeTabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = rootView.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = rootView.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Uses the application-wide view pool, so row views recycled by other lists sharing
            // that pool can be reused here.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = rootView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // The swipe gesture may start from the list, the empty container or the empty text.
            // Pull-to-refresh therefore still works while the list is hidden and the empty view
            // shows.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            final Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                final String displayTypeString = args.getString("DisplayType");
                // Read before the type branch, so every typed list carries a module id. The value
                // comes from Bundle.getLong, which yields 0 when ModuleId is missing.
                moduleId = args.getLong("ModuleId");
                // Each DisplayType string maps to one enum value. "Feed" is folded into Module,
                // and only "Search" and "Preview" read extra arguments.
                if (displayTypeString.equals("Module")) {
                    displayType = FeedDisplayType.Module;
                } else if (displayTypeString.equals("Search")) {
                    displayType = FeedDisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayTypeString.equals("FeedQuery")) {
                    displayType = FeedDisplayType.FeedQuery;
                } else if (displayTypeString.equals("Feed")) {
                    displayType = FeedDisplayType.Module;
                } else if (displayTypeString.equals("FeedGroup")) {
                    displayType = FeedDisplayType.FeedGroup;
                } else if (displayTypeString.equals("Preview")) {
                    displayType = FeedDisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayTypeString.equals("Download")) {
                    displayType = FeedDisplayType.Download;
                } else if (displayTypeString.equals("Media")) {
                    displayType = FeedDisplayType.Media;
                }
            } else {
                displayType = FeedDisplayType.All;
            }

            // Hiding the tab strip is the default. Only an explicit HideTabStrip=false keeps it
            // visible.
            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Only a list that is not hosted by HomeTabsFragment asks the activity to configure
            // the action bar.
            if (!(getParentFragment() instanceof HomeTabsFragment)) {
                mainActivity.configureActionBar();
            }

            // The two pause flags come back from the bundle written by onSaveInstanceState.
            // Missing keys leave the field initialisers (false and true) in place.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            this.appContext.analytics.trackScreen("FeedArticleList");

            orientation = getActivity().getResources().getConfiguration().orientation;

            // A null adapter means there is no data yet, so a database load starts. Otherwise only
            // the layout manager is rebuilt around the existing adapter and the empty-view state
            // is recomputed.
            if (this.adapter == null) {
                loadItems();
            } else {
                applyLayout(false, null, false, false);
                // update empty view
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Caches the application context and MainActivity through casts that the rest of the class
     * relies on. The host must be a MainActivity whose application object is an
     * ApplicationContext, or these casts throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        refreshCount = 0;
        // Starts with paging open. LoadItemsTask also clears the flag again at the start of each
        // load.
        noMoreItems = false;
        scrollToItemId = null;

        setHasOptionsMenu(true);

        appContext.settings.loadDefaults();

        // Computed once per fragment and used only by the column thresholds.
        gridSpacing = DensityUtils.dpToPx(appContext, 0);
    }

    /**
     * Handles configuration changes without recreating the fragment. It remembers the first fully
     * visible item, and on an orientation change it drops the layout manager and rebuilds the ad
     * slots for the new width, so applyLayout builds a manager with the new column count.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // update statusbar
            StatusBarUtils.apply(getActivity());

            // save scroll position
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // Stored as an id rather than a position, because scrollToItem matches by id and
                // ad slots reinserted below shift positions.
                GridLayoutManager layoutmgr = (GridLayoutManager) recyclerView.getLayoutManager();
                FeedItem item = adapter.getItem(layoutmgr.findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    scrollToItemId = item.getFeedItemId();
                }
            }

            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    // Captured before the manager is discarded. The manager that applyLayout
                    // builds next restores it and then clears it.
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // applyLayout builds a new GridLayoutManager only when none is attached, so
                // clearing it here forces a rebuild with the new span count.
                recyclerView.setLayoutManager(null);
                // Premium users have no ad slots to rearrange, and a missing adapter or item list
                // leaves nothing to rebuild.
                if (adapter == null || adapter.getFeedItems() == null || appContext.isPremium) {

                } else {
                    // With isAppend true every null is stripped first, including the leading one.
                    // Ad slots are then placed for the new column count, and the leading null is
                    // put back on the next line.
                    insertAdPlaceholders(adapter.getFeedItems(), true, false);
                    adapter.getFeedItems().add(0, null);
                }
            }

            applyLayout(false, null, false, false);
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Removes decorations at index 0 until none remain. Each removal shifts the rest down, so
     * index 0 always names the next one.
     */
    private void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    public int getListTopOffset() {
        // adjust list view top according to orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Returns 48 dp in landscape or 56 dp in portrait, plus 46 dp when the fragment has a
            // parent, converted to pixels. For example, portrait under a parent gives dpToPx(102).
            // onResume moves the refresh spinner down by this amount.
            if (getParentFragment() != null) {
                return DensityUtils.dpToPx(appContext, 48 + 46);
            } else {
                return DensityUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                return DensityUtils.dpToPx(appContext, 56 + 46);
            } else {
                return DensityUtils.dpToPx(appContext, 56);
            }
        }
    }

    /**
     * Derives the column count, item layout and span count from the screen width and
     * module.getLayout(). It builds a new FeedItemAdapter from adapterItems only when
     * rebuildAdapter is set, and a new GridLayoutManager only when none is attached or
     * layoutRebuilt is set. It never attaches the adapter to the RecyclerView; callers do that.
     * Each named layout branch returns early, and a null module or an unknown name falls through
     * to the default list.
     */
    private void applyLayout(boolean rebuildAdapter, List<FeedItem> adapterItems, boolean scrollTop, boolean layoutRebuilt) {
        int colCount;

        float dpWidth = 0;
        DisplayMetrics dm;
        Display display;
        float density;

        display = getActivity().getWindowManager().getDefaultDisplay();
        dm = new DisplayMetrics();
        display.getMetrics(dm);
        // get displayed Width in dp
        density = getResources().getDisplayMetrics().density;
        // Converts the pixel width to dp. For example, 1080 px at density 2.625 is about 411 dp,
        // which gives one column.
        dpWidth = dm.widthPixels / density;

        FragmentActivity context = getActivity();
        if (context != null) {
            // colCount ends up as 1 or 2, since both width tests set 2. With gridSpacing 0, a
            // width of 660 dp or more gives two columns.
            if (dpWidth >= gridSpacing * 2 + 640 + 20) {
                colCount = 2;
            } else {
                colCount = 1;
            }
            if (dpWidth >= gridSpacing * 2 + 960 + 20) {
                colCount = 2;
            }
        } else {
            colCount = 1;
        }

        // layout
        if (module != null) {
            // An empty layout name is replaced with the default setting and written back to the
            // module. Later calls and insertAdPlaceholders then see the same name.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int itemLayout;
                // Grid rows hold three cells per column and tiles two. With colCount 2, a grid
                // spans 6 cells and tiles 4, while full-width rows take all of them.
                int spanCount = 3 * colCount;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    itemLayout = R.layout.feeditem_tile_item_classic_simple;
                    spanCount = 2 * colCount;
                } else {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple;
                }
                // The adapter is rebuilt only on request. Otherwise the existing adapter keeps its
                // items and the row layouts it was built with.
                if (rebuildAdapter) {
                    adapter = new FeedItemAdapter(appContext, adapterItems, module, feedsById, modulesById, itemLayout, -1, DensityUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getImageSize(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                // On a plain re-apply the attached manager stays, including its old span count. A
                // new one is built only when none is attached or the caller rebuilt the layout.
                if (recyclerView.getLayoutManager() == null || layoutRebuilt) {
                    final int fullspan = spanCount;
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanCount);
                    // View type 0, header rows and ad rows span the full width, and every other
                    // row takes one cell. With spanCount 3, three item cells share a row between
                    // full-width rows.
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            // Returns 1 while the adapter field is null, for example between
                            // showSortDialog clearing it and the reload building a new one.
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(i)) {
                                case 0:
                                    return fullspan;
                                case FeedItemAdapter.TYPE_HEADER:
                                    return fullspan;
                                case FeedItemAdapter.TYPE_AD:
                                    return fullspan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // The saved scroll state goes into the new manager once and is then dropped,
                    // so a later rebuild does not jump back to it.
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    // Must follow setLayoutManager, because setupScrollListener binds the endless
                    // listener to whatever manager is attached at that moment.
                    setupScrollListener();
                    clearItemDecorations();
                    // Registers the tap and long-press handlers again each time a manager is
                    // built.
                    setItemListeners();

                    if (scrollTop) {
                        scrollToItem(spanCount);
                    }
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (rebuildAdapter) {
                    adapter = new FeedItemAdapter(appContext, adapterItems, module, feedsById, modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DensityUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getImageSize(), colCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || layoutRebuilt) {
                    final int fullspan = colCount;
                    GridLayoutManager manager = new GridLayoutManager(appContext, colCount);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(i)) {
                                case 0:
                                    return fullspan;
                                case FeedItemAdapter.TYPE_HEADER:
                                    return fullspan;
                                case FeedItemAdapter.TYPE_AD:
                                    return fullspan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupScrollListener();
                    clearItemDecorations();
                    setItemListeners();

                    if (scrollTop) {
                        scrollToItem(0);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                int itemLayout;
                int itemLayout4Thumb;
                int spanCount;
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        itemLayout4Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        spanCount = 2 * colCount;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        itemLayout4Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        spanCount = 3 * colCount;
                    } else {
                        itemLayout4Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        spanCount = colCount;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    itemLayout4Thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    spanCount = 2 * colCount;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    itemLayout4Thumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    spanCount = 3 * colCount;
                } else {
                    itemLayout4Thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    spanCount = colCount;
                }

                if (rebuildAdapter) {
                    adapter = new FeedItemAdapter(appContext, adapterItems, module, feedsById, modulesById, itemLayout, itemLayout4Thumb, DensityUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getImageSize(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || layoutRebuilt) {
                    final int fullspan = spanCount;
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanCount);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(i)) {
                                case 0:
                                    return fullspan;
                                case FeedItemAdapter.TYPE_HEADER:
                                    return fullspan;
                                case FeedItemAdapter.TYPE_AD:
                                    return fullspan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupScrollListener();
                    clearItemDecorations();
                    setItemListeners();

                    if (scrollTop) {
                        scrollToItem(1);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (rebuildAdapter) {
                    adapter = new FeedItemAdapter(appContext, adapterItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DensityUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getImageSize(), colCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || layoutRebuilt) {
                    final int fullspan = colCount;
                    GridLayoutManager manager = new GridLayoutManager(appContext, colCount);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(i)) {
                                case 0:
                                    return fullspan;
                                case FeedItemAdapter.TYPE_HEADER:
                                    return fullspan;
                                case FeedItemAdapter.TYPE_AD:
                                    return fullspan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupScrollListener();
                    clearItemDecorations();

                    setItemListeners();

                    if (scrollTop) {
                        scrollToItem(1);
                    }
                }
                return;
            }
        }

        // default list layout, also used for unknown layout names
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }
        if (rebuildAdapter) {
            // With no module, which is the case for the all-items list, the adapter is given the
            // layout name LIST.
            adapter = new FeedItemAdapter(appContext, adapterItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DensityUtils.dpToPx(appContext, 4), false, true, (module != null) ? module.getLayout() : "LIST", mainActivity.getImageSize(), colCount + 1);
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || layoutRebuilt) {
            final int fullspan = colCount;
            GridLayoutManager manager = new GridLayoutManager(appContext, colCount);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    if (adapter == null) return 1;
                    switch (adapter.getItemViewType(i)) {
                        case 0:
                            return fullspan;
                        case FeedItemAdapter.TYPE_HEADER:
                            return fullspan;
                        case FeedItemAdapter.TYPE_AD:
                            return fullspan;
                        default:
                            return 1;
                    }
                }
            });

            if (listState != null) {
                manager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(manager);
            setupScrollListener();
            clearItemDecorations();

            setItemListeners();

            if (scrollTop) {
                scrollToItem(1);
            }
        }
    }

    /**
     * Scrolls so the item with scrollToItemId sits itemsAbove positions lower in the list. For
     * example, a match at 20 with itemsAbove 3 scrolls to 17. The loop does not stop at the first
     * match, so the last match wins. The id is cleared in finally even when nothing matched or the
     * scroll threw.
     */
    private void scrollToItem(int itemsAbove) {
        try {

            if (scrollToItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollToItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - itemsAbove);
                    }
                }
            }
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        } finally {
            scrollToItemId = null;
        }
    }

    /**
     * A tap opens the item through the host listener. A long press opens the bottom-sheet menu and
     * returns true to consume the event.
     */
    private void setItemListeners() {
        ItemClickHelper.of(recyclerView).setOnItemClickListener((list, position, view) -> {
            openItem(position);
        });
        ItemClickHelper.of(recyclerView).setOnItemLongClickListener((list, position, view) -> {
            showMenu(position);
            return true;
        });
    }

    /**
     * Opens PlaybackSpeedFragment with this list's module and id and with this fragment as its
     * listener. A new layout name is applied through the changeLayout override.
     */
    private void showLayoutDialog() {
        PlaybackSpeedFragment fragment = PlaybackSpeedFragment.newInstance();
        fragment.moduleId = moduleId;
        fragment.module = module;
        fragment.listener = this;
        fragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    private FeedItem getFeedItemAt(int pos) {
        return adapter.getItem(pos);
    }

    /**
     * Hands the host the adapter's whole list, including null entries, together with the paging
     * state and the tapped position. That position counts the leading null and the ad slots.
     */
    private void openItem(int pos) {
        listener.onFeedItemsChanged(adapter.getFeedItems(), module, displayType, searchTerm, pageIndex, noMoreItems, pos, moduleId);
    }

    private int selectPosition(int pos) {
        return pos;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            listener = (OnFeedItemListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFeedItemListener");
        }
    }

    // The container Activity must implement this interface so the frag can
    // deliver messages
    public interface OnFeedItemListener {
        public void onFeedItemsChanged(List<FeedItem> items, com.appyet.data.Module module, FeedDisplayType displayType, String searchTerm, int pageIndex, boolean noMoreItems, int pos, Long moduleId);

    }

    /**
     * Inflates without a parent, so the root layout parameters in the layout file are not resolved
     * against the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaches the adapter from the RecyclerView. The adapter field itself is kept, so a later
     * onActivityCreated on a recreated view can reuse it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) recyclerView.setAdapter(null);
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.trimMemory();
        super.onLowMemory();
    }

    /**
     * Undoes the onResume setup: marks the adapter inactive, unregisters the feed receiver,
     * collapses search, saves the scroll state, drops the pending visible-row post and detaches
     * the bottom sheet callback. Setting paused makes the next onResume run a refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.setActive(false);
        }
        unregisterFeedReceiver();
        if ((searchMenuItem != null) && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;
        // Removes the first refreshVisibleRunnable post if it has not run yet. Reposts made on the
        // view belong to the view's queue, not to this handler.
        delayHandler.removeCallbacksAndMessages(null);
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Sets the list up to be shown again. It registers with the activity, the feed broadcast and
     * the bottom sheet, re-applies the layout after a rotation, refreshes if returning from pause,
     * starts the visible-row poll, and offsets the refresh spinner by the list's top inset.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setActiveListFragment(this);
        if (adapter != null) {
            adapter.setActive(true);
        }
        // A reminder toast appears on every resume while read items are hidden.
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isOverlayVisible()) {
            mainActivity.hideOverlay(null, false);
        }

        searchBarText = getActivity().findViewById(R.id.app_bar_search);
        // The search bar text is wired only for a list that is not inside HostFragment and is not
        // a preview. Search mode 2 shows it and any other mode hides it, and a tap expands
        // searchMenuItem, which onCreateOptionsMenu sets.
        if (!(getParentFragment() instanceof HostFragment) && displayType != FeedDisplayType.Preview) {
            if (searchBarText != null) {
                searchBarText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.searchSettings.getSearchMode() == 2) {
                    searchBarText.setVisibility(View.VISIBLE);
                } else {
                    searchBarText.setVisibility(View.GONE);
                }
            }
        } else {
            searchBarText.setVisibility(View.GONE);
        }

        registerFeedReceiver();
        appContext.navigationState.setCurrentScreen(ScreenType.FeedArticleView);

        // Catches a rotation that happened while the fragment was not resumed. It saves the scroll
        // state, re-applies the layout and records the new orientation.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            applyLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Only a return from pause refreshes. The first resume after creation finds paused false
        // and relies on the initial load instead.
        if (paused) {
            startRefreshing();
            paused = false;
        }

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(bottomSheetCallback);
        // Starts the one-second visible-row poll. Each run of refreshVisibleItems schedules the
        // next one.
        delayHandler.postDelayed(refreshVisibleRunnable, 1000);

        // Both ends of the spinner's travel move down by the top offset. For example, in portrait
        // without a parent each end sits dpToPx(56) pixels lower than its margin alone.
        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int topOffset = getListTopOffset();
        swipeRefresh.setProgressViewOffset(false, startMargin + topOffset, topOffset + endMargin);

        if (!appContext.isPremium) {
            mainActivity.updateBottomBar();
        }
    }

    /**
     * Builds the classic context menu for a long-pressed row. The header shows the item title, and
     * delete is visible unless the feed's metadata forbids it; feeds without metadata keep delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int pos = info.position;
            selectPosition(pos);
            FeedItem item = getFeedItemAt(pos);
            if (item == null) return;
            if (item.getTitle() != null) menu.setHeaderTitle(item.getTitle());

            MetadataModuleFeed moduleMetadata = appContext.feedMetadata.metadataByFeedId.get(item.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteMenu = menu.findItem(R.id.feeditem_context_menu_delete);
            if (moduleMetadata != null) {
                deleteMenu.setVisible(moduleMetadata.IsAllowDelete);
            } else {
                deleteMenu.setVisible(true);
            }
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Routes context-menu choices to the same toggle and delete methods the bottom sheet uses.
     * Unknown ids, and any failure, fall back to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int pos = info.position;
            selectPosition(pos);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(pos);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Search mode 1 makes the toolbar search item visible. The magnify icon is tinted white or
     * grey600, whichever matches the contrast colour of the action bar background.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // Change search icon depending on actionbar background
            int contrastColor = ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
            if (contrastColor == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onSuggestionSelect(int i) {
        return false;
    }

    /**
     * setQuery with submit set to true runs onQueryTextSubmit, so picking a suggestion behaves
     * like typing it and pressing search.
     */
    @Override
    public boolean onSuggestionClick(int i) {
        final String suggestionText = getSuggestionText(i);
        searchView.setQuery(suggestionText, true);
        return true;
    }

    /**
     * Saves the query as a recent suggestion under the package name plus ".suggestion.provider".
     * It then replaces the main content frame with a new Search list on the back stack, so Back
     * returns to this list.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(s, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedItemListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // Without a DisplayType argument (all items) there is no moduleId to hand on.
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", s);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        // Keeps the new fragment, and with it its adapter, across activity recreation.
        // onActivityCreated can then find an adapter already set and skip the reload.
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commit();

        if ((searchMenuItem != null) && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * CursorAdapter.getItem moves the cursor to the given row, so the text-1 column read here
     * belongs to the tapped suggestion.
     */
    private String getSuggestionText(int position) {
        final Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Links the view to the activity's searchable configuration, which supplies its suggestions,
     * and routes query, close and suggestion events to this fragment.
     */
    private void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Preview lists hide every data action and leave the layout entry as inflated. Otherwise
     * show-read and hide-read toggle opposite to the hide-read setting, and app-wide metadata
     * flags can hide the read toggles, the delete entries and the layout entry. Unsubscribe is
     * hidden in both cases, and the layout entry also needs a module id.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadMenu = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenu = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubMenu = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenu = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenu = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadMenu = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenu = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenu = menu.findItem(R.id.menu_layout);

        if (displayType == FeedDisplayType.Preview) {
            showReadMenu.setVisible(false);
            hideReadMenu.setVisible(false);
            searchMenu.setVisible(false);
            markAllReadMenu.setVisible(false);
            deleteAllMenu.setVisible(false);
            deleteAllReadMenu.setVisible(false);
            sortByMenu.setVisible(false);
            unsubMenu.setVisible(false);
        } else {
            showReadMenu.setEnabled(true);
            hideReadMenu.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                showReadMenu.setVisible(true);
                hideReadMenu.setVisible(false);
            } else {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(true);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllMenu.setVisible(false);
                deleteAllReadMenu.setVisible(false);
            }
            unsubMenu.setVisible(false);
            layoutMenu.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenu.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the chosen sort order, then clears and detaches the adapter. LoadItemsTask therefore
     * goes through applyLayout and builds a fresh adapter for the newly sorted rows.
     */
    private void showSortDialog() {
        try {
            CharSequence[] sortings = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(sortings, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appContext.settings.setSortOrder(which);
                            adapter = null;
                            recyclerView.setAdapter(null);
                            loadItems();
                            dialog.dismiss();
                        }
                    }).show();

        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Asks for confirmation only when confirm-actions is on; otherwise MarkAllReadTask starts at
     * once. The negative button closes the dialog without action.
     */
    public void confirmMarkAllRead() {
        try {
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            if (appContext.settings.isConfirmActions()) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Every case falls through to the superclass call, so the return value comes from it, not from
     * the handled case. The read toggles write the setting and reload, and the menu is
     * recalculated on its next prepare.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                loadItems();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                loadItems();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On confirmation, UnsubscribeTask removes this module in the background and pops the back
     * stack. Cancel and touches outside only dismiss the dialog.
     */
    public void confirmUnsubscribe() {
        try {
            final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Writes the pause flags and the current scroll state. onViewStateRestored reads
     * LIST_STATE_KEY back into listState for the next manager that applyLayout builds.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null)
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
    }

    /**
     * Applies a new layout name from the layout dialog. Premium lists are reused as they are, with
     * the leading null still in place; otherwise every null is stripped, ad slots are placed for
     * the new spacing and the leading null is put back. Adapter and manager are then both rebuilt
     * from that same list.
     */
    @Override
    public void changeLayout(String newLayout) {
        module.setLayout(newLayout);

        List<FeedItem> items = adapter.getFeedItems();

        if (appContext.isPremium) {

        } else {
            insertAdPlaceholders(items, true, false);
            items.add(0, null);
        }

        // Both are detached so that applyLayout sees no manager and builds one, and the empty-view
        // check below attaches the new adapter.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        applyLayout(true, items, false, true);

        // update empty view
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lifting a finger after an upward scroll hides the bottom bar and pauses playback; after a
     * downward scroll it shows the bar and resumes. Each branch acts only when the bar is in the
     * other state, so repeated gestures do not repeat the pause or resume.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.playback.pause();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.playback.resume();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Starts a LoadItemsTask unless one is still running. Its onPostExecute clears loadTask, which
     * reopens the gate for the next call.
     */
    public void loadItems() {
        try {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadItemsTask();
                loadTask.execute();
            }

        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Full reload. It refreshes the module and feed lookups and the shared metadata map, queries
     * the first pageSize rows for the display type, resets item flags, places ad slots and the
     * leading null, and then hands the list to the adapter. The result is read on the UI thread
     * through the items field.
     */
    private class LoadItemsTask extends BackgroundTask<Void, Void, Void> {
        private List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            startRefreshingIndicator();
            pageIndex = 0;
            noMoreItems = false;

            if (endlessScrollListener != null) {
                endlessScrollListener.resetState();
            }

            // A list that had scrolled past the first page reloads at its current length. For
            // example, 130 adapter entries, nulls included, make pageSize 130, while 50 or fewer
            // keep it at 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<com.appyet.data.Module> modules = appContext.database.getModules();
                // The table is updated in place. Modules that are no longer returned stay in it
                // unless getModules returns null, which clears everything.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                }

                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // A module id missing from the table leaves module null, and the default list
                // layout then applies.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedMetadata.feeds = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }

                // The shared map is cleared instead of replaced, so code holding the same table
                // sees the rebuilt contents.
                if (appContext.feedMetadata.metadataByFeedId == null) {
                    appContext.feedMetadata.metadataByFeedId = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedMetadata.metadataByFeedId.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        // Each feed takes the first metadata entry whose Guid matches. Feeds
                        // without a match get no entry, and the delete checks treat a missing
                        // entry as allowed.
                        for (MetadataModuleFeed item : appContext.metadata.MetadataModuleFeeds) {
                            if (item.Guid.equals(feed.getGuid())) {
                                appContext.feedMetadata.metadataByFeedId.put(feed.getFeedId(), item);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedMetadata.feedsById = feedsById;

                // Every query asks for pageSize * (pageIndex + 1) rows from offset 0. pageIndex
                // was just reset to 0, so that comes to pageSize rows.
                switch (displayType) {
                    case Module:
                        items = appContext.database.loadModuleItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case Media:
                        items = appContext.database.loadModuleItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        items = appContext.database.searchItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedMetadata.loadFeedQuery(module, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedGroup:
                        Gson gson = new Gson();
                        // The group's feeds come from the module's JSON. A group with no feeds
                        // leaves items null, which becomes an empty list below.
                        FeedGroupData group = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                        if (group != null && group.feeds != null && group.feeds.size() > 0) {
                            items = appContext.database.loadGroupItems(group, pageSize * (pageIndex + 1), 0);
                        }
                        break;
                    case Download:
                        // Rows with an enclosure that are not deleted, restricted to the ids of
                        // the current downloads that collectDownloadIds gathers.
                        items = appContext.database.loadDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), pageSize * (pageIndex + 1), 0);
                        break;
                    case Preview:

                        // Tries the RSS, Atom and RDF parsers in turn, each only when the previous
                        // result is null or Failed. The feed is tagged with the type of the parser
                        // that succeeded.
                        Feed previewFeed = new Feed();
                        previewFeed.setLink(previewLink);
                        try {
                            FeedParseResult result = new RssFeedParser(appContext).parse(previewFeed);
                            if (result != null && result.status() == FeedParseResult.Status.Success) {
                                result.feed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (result == null || result.status() == FeedParseResult.Status.Failed) {
                                result = new AtomFeedParser(appContext).parse(previewFeed);
                                if (result != null && result.status() == FeedParseResult.Status.Success) {
                                    result.feed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (result == null || result.status() == FeedParseResult.Status.Failed) {
                                result = new RdfFeedParser(appContext).parse(previewFeed);
                                if (result != null && result.status() == FeedParseResult.Status.Success) {
                                    result.feed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // Failure, no feed or no item list end the branch as the catch does, so
                            // the list gets its leading null. NoChange returns before items is set.
                            if (result == null || result.status() == FeedParseResult.Status.Failed || result.feed() == null || result.feed().getFeedItems() == null) {
                                break;
                            } else if (result.status() == FeedParseResult.Status.NoChange) {
                                return null;
                            } else {
                                items = result.feed().getFeedItems();
                                // The preview replaces module with a new blank Module, so later
                                // layout and title code works on that object instead of a database
                                // module.
                                module = new com.appyet.data.Module();

                                Feed feed = new Feed();
                                // The synthetic preview feed gets id -1 and is registered under
                                // that id in the shared feed table.
                                feed.setFeedId(-1L);
                                feed.setLink(previewLink);
                                feed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    feed.setImageLink(previewImages.get(0));
                                }
                                appContext.feedMetadata.feedsById.put(feed.getFeedId(), feed);

                                // Preview items are numbered 0, 1, 2 and so on in parse order and
                                // tied to the synthetic feed. Each is handed to the sync manager,
                                // then the whole list once more.
                                long i = 0;
                                for (FeedItem item : items) {
                                    item.setFeed(feed);
                                    item.setFeedItemId(i);
                                    appContext.syncManager.saveItem(feed, item);
                                    i = i + 1;
                                }

                                appContext.syncManager.saveItems(items, false);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                        break;
                    case All:
                        items = appContext.database.loadAllItems(pageSize * (pageIndex + 1), 0);
                        break;
                }

                // A branch that set nothing, such as a failed preview or an empty group, yields an
                // empty list, so the adapter still receives the leading null.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }

                itemCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every freshly loaded item's flag is reset to None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (appContext.isPremium) {
                } else {
                    // First-load placement, with isAppend and isLoadMore both false. In the
                    // default list the slots land at 1, 12, 23 and so on, counted before the
                    // leading null.
                    insertAdPlaceholders(items, false, false);
                }

                // The leading null goes in after the ad slots, which shifts them by one. For
                // example, slots at 1 and 12 end up at 2 and 13.
                items.add(0, null);

            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
            return null;
        }

        /**
         * Skips all UI work once the fragment is detached. Otherwise it swaps the items into an
         * attached adapter or has applyLayout build a new one, then shows the empty view when only
         * the leading null remains.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                resetRefreshState();
                // update if not fragment
                if (!(getParentFragment() instanceof HomeTabsFragment))
                    updateTitle();

                // Both conditions must hold. An adapter that has been detached, for example by
                // showSortDialog, is replaced with a new one built by applyLayout.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.replaceItems(items);
                } else {
                    applyLayout(true, items, false, false);
                }

                // update empty view
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }

            // Cleared after the UI work so the next loadItems call can start a new task.
            loadTask = null;
        }
    }

    /**
     * Sets the title from the search term first, then the preview title, then the module's display
     * name. Nothing changes while searchBarText is still null, that is before the first onResume
     * looks it up. Exceptions without a message are not logged.
     */
    public void updateTitle() {
        try {
            if (searchBarText != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setTitle(previewTitle);
                } else if (module != null) {
                    String title = NameUtils.getDisplayName(appContext, module.getName());
                    mainActivity.setTitle(title);
                }
            }
        } catch (Exception exc) {
            if (exc.getMessage() != null) ErrorLogger.logException(exc);
        }
    }

    public void startRefreshing() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshItemsTask();
                refreshTask.execute();
            }
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Re-reads the shown items from the database and copies changed fields into the existing
     * objects in place. It notifies the adapter once if anything changed. Rows are never added or
     * removed here, so positions stay stable.
     */
    private class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {
        private List<FeedItem> items;
        private Hashtable<Long, FeedItem> itemMap;
        private boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            getEmptyView().setVisibility(View.GONE);
            startRefreshingIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // get updated items
                items = appContext.database.reloadItems(getAdapter().getFeedItems());
                // convert to map
                itemMap = new Hashtable<Long, FeedItem>();
                // Indexes the reloaded rows by id so each adapter entry can find its fresh copy
                // with one lookup.
                for (FeedItem item : items) {
                    itemMap.put(item.getFeedItemId(), item);
                }

                // reload changes to adapter items
                for (int i = 0; i < getAdapter().getItemCount(); i++) {
                    FeedItem item = getAdapter().getItem(i);
                    // Null slots and items with a missing or negative id are skipped.
                    if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                        FeedItem updated = itemMap.get(item.getFeedItemId());
                        // Items missing from the reload are left as they are. A true result from
                        // compare also counts as no change; only false copies the fresh fields in
                        // and marks the task changed.
                        if (updated == null || updated.compare(item, appContext)) {
                            continue;
                        } else {
                            item.applyChange(updated);
                            changed = true;
                        }
                    }
                }

            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                resetRefreshState();
                // update if not fragment
                if (!(getParentFragment() instanceof HomeTabsFragment))
                    updateTitle();
                // One notifyDataSetChanged covers all the in-place edits made in the background.
                if (getAdapter() != null && recyclerView.getAdapter() != null && changed) {
                    getAdapter().notifyDataSetChanged();
                }
                // update empty view
                if (getAdapter().getItemCount() == 1) {
                    getEmptyView().setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    getEmptyView().setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(getAdapter());
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Re-applies the layout without rebuilding the adapter. A new manager is built
                // only if none is attached.
                applyLayout(false, null, false, false);
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
            refreshTask = null;
        }
    }

    private void endRefresh() {
        resetRefreshState();
    }

    /**
     * With hideRead true only read items are deleted. Starred items, and items of feeds whose
     * metadata forbids deletion, are kept in both modes. DeleteAllTask runs with undo enabled.
     */
    public void confirmDeleteAll(final boolean hideRead) {
        try {
            final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new DeleteAllTask(null, true, hideRead).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Marks the item deleted in memory before the task starts, so a second request for the same
     * item is ignored. An item that is already deleted does nothing.
     */
    public void deleteItem(int position) {
        final FeedItem item = getFeedItemAt(position);
        if (item == null) return;
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            DeleteItemTask task = new DeleteItemTask(item, true);
            task.execute();
        }
    }

    /**
     * Starts a download keyed by the media URL only when none exists for it. The item id's string
     * form becomes the download id, which collectDownloadIds later parses back into a Long. The
     * snackbar stays for 6000 ms.
     */
    public void downloadItem(int position) {
        final FeedItem item = getFeedItemAt(position);
        if (item == null) return;
        if (ExoDownLoadManger.getSingle() == null) return;
        DownloadTracker exoTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        if (exoTracker.getDownload(item.getMediaUrl()) == null) {
            exoTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.attachSnackbar(snackbar);
            snackbar.show();

            mainActivity.updateBottomBar();
        }
    }

    public void openChannel(int pos) {
        new OpenModuleTask(pos).execute();
    }

    /**
     * Resolves the tapped item's feed to its module in the background and asks MainActivity to
     * open that module. A null slot, a missing feed or an unknown module opens nothing.
     */
    private class OpenModuleTask extends BackgroundTask<Void, Void, Void> {
        final int position;
        /**
         * This task's own lookup result; it shadows the fragment's module field inside the task.
         */
        private com.appyet.data.Module module;

        public OpenModuleTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshingIndicator();
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = getAdapter().getItem(position);
                if (item == null || item.getFeed() == null) return null;
                Feed feed = feedsById.get(item.getFeed().getFeedId());
                if (feed != null) {
                    module = appContext.database.getModule(feed.getModuleId());
                }
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                if (module != null)
                    getMainActivity().openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
        }
    }

    public void toggleStar(int pos) {
        try {
            ToggleStarTask task = new ToggleStarTask(pos);
            task.execute();
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Reads the item on the UI thread, then flips the star flag in memory and in the database in
     * the background, and refreshes the row afterwards. Starring also marks the item read when
     * isMarkReadOnStar is on. Unstarring never changes the read state.
     */
    private class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        private int position;
        private FeedItem item;

        public ToggleStarTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshingIndicator();
            try {
                item = getFeedItemAt(position);
                if (item == null) return;

            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    // mark unstar in database
                    appContext.database.setStarred(item.getFeedItemId(), false);
                } else {
                    // The in-memory flag changes first, so the row shows the new state even if the
                    // database call throws.
                    item.setIsStar(true);
                    // mark star in database
                    appContext.database.setStarred(item.getFeedItemId(), true);
                    // With isMarkReadOnStar on, starring sets the item to read.
                    if (appContext.settings.isMarkReadOnStar()) {
                        item.setIsRead(true);
                        appContext.database.setRead(item, true);
                    }
                }
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            endRefresh();
            getAdapter().updateItem(item);
        }
    }

    public void toggleRead(int pos) {
        try {
            ToggleReadTask task = new ToggleReadTask(pos);
            task.execute();
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * Flips the read state in memory and in the database, then refreshes the row and invalidates
     * the activity menu, whose entries depend on read state.
     */
    private class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        private int position;
        private FeedItem item;

        public ToggleReadTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshingIndicator();
            try {
                item = getFeedItemAt(position);
                if (item == null) return;

            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    // mark unread in database
                    appContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    // mark read in database
                    appContext.database.setRead(item, true);
                }
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            endRefresh();
            getAdapter().updateItem(item);
            getMainActivity().invalidateMenu();
        }
    }

    public void togglePlayed(int pos) {
        try {
            TogglePlayedTask task = new TogglePlayedTask(pos);
            task.execute();
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    /**
     * An item counts as played when its position equals a positive duration. A played item goes
     * back to position 0 and unread. Otherwise, with a nonzero duration the position jumps to the
     * end and the item is marked read. For example, duration 300 and position 120 become 300 and
     * read.
     */
    private class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        private int position;
        private FeedItem item;

        public TogglePlayedTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshingIndicator();
            try {
                item = getFeedItemAt(position);
                if (item == null) return;

            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Only a positive duration can match here, so items with a zero or null duration
                // always take the other branch.
                if ((item.getEnclosureCurrentPosition() != null) && (item.getEnclosureDuration() != null) && (item.getEnclosureDuration() > 0) && (item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition()))) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        // mark unread in database
                        appContext.database.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setPlaybackPosition(item.getFeedItemId(), 0);
                } else {
                    if ((item.getEnclosureDuration() != null) && (item.getEnclosureDuration() != 0)) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    } else if ((item.getEnclosureCurrentPosition() != null) && (item.getEnclosureCurrentPosition() > 0)) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.database.setRead(item, false);
                        }
                    } else {
                        // A played item without a duration gets position 1. The next toggle sees a
                        // positive position and resets it to 0, so toggling alternates.
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    }
                    // Persists whichever position the branches above chose.
                    appContext.database.setPlaybackPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }

            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            endRefresh();
            getAdapter().updateItem(item);
            getMainActivity().invalidateMenu();
        }
    }

    /**
     * Without undo it passes false to setDeleted and reloads after 500 ms. With undo it removes
     * the row at once and shows a snackbar. The snackbar's action runs a second DeleteItemTask for
     * the same item with showUndo false.
     */
    private class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        private FeedItem item;
        private final boolean showUndo;

        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            super();
            item = feedItem;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshingIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed moduleMetadata = appContext.feedMetadata.metadataByFeedId.get(item.getFeed().getFeedId());
                // Checks the feed's delete permission again in the background. A feed without
                // metadata is allowed.
                if (moduleMetadata == null || moduleMetadata.IsAllowDelete) {
                    appContext.database.setDeleted(item, showUndo);
                }
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            if (showUndo) {
                getAdapter().removeItem(item);
                List<FeedItem> items = getAdapter().getFeedItems();
                if (appContext.feedMetadata != null && items != null) {
                    items.remove(item);
                }
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.attachSnackbar(snackbar);
                snackbar.setAction(R.string.undo, (view -> new DeleteItemTask(item, false).execute()));
                snackbar.show();

                mainActivity.updateBottomBar();
            } else {

                // The reload waits 500 ms, posted on a new Handler bound to the looper of the
                // thread running onPostExecute.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadItems();
                    }
                }, 500);

            }
            endRefresh();
            getMainActivity().invalidateMenu();
        }
    }

    /**
     * Without a preset list it loads up to 50000 rows of the current view, keeps the deletable
     * ones and marks them deleted. The undo action reuses that same list as a preset with showUndo
     * false, so the second run skips the query.
     */
    private class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        List<FeedItem> items;
        private final boolean showUndo;
        private int deletedCount = 0;
        List<FeedItem> viewItems;
        private boolean hasPreset;
        private boolean hideRead;

        public DeleteAllTask(List<FeedItem> feedItems, boolean showUndo, boolean hideRead) {
            super();
            this.showUndo = showUndo;
            if (feedItems == null) {
                this.items = new ArrayList();
                this.hideRead = hideRead;
                this.hasPreset = false;
            } else {
                this.items = feedItems;
                this.hideRead = hideRead;
                this.hasPreset = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshingIndicator();
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!this.hasPreset) {
                    switch (displayType) {
                        case Module:
                            // 50000 is the row cap for a single delete-all, far above the 50-row
                            // pages the list loads.
                            viewItems = appContext.database.loadModuleItems(moduleId, 50000, 0);
                            break;
                        case Media:
                            viewItems = appContext.database.loadModuleItems(moduleId, 50000, 0);
                            break;
                        case Search:
                            viewItems = appContext.database.searchItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            viewItems = appContext.feedMetadata.loadFeedQuery(module, 50000, 0);
                            break;
                        case FeedGroup:
                            Gson gson = new Gson();
                            FeedGroupData group = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                            if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                viewItems = appContext.database.loadGroupItems(group, 50000, 0);
                            }

                            break;
                        case Download:
                            viewItems = appContext.database.loadDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000, 0);
                            break;

                        case All:
                            viewItems = appContext.database.loadAllItems(50000, 0);
                            break;
                    }

                    for (FeedItem item : viewItems) {
                        // In read-only mode unread items are skipped, and starred items are
                        // skipped in every mode.
                        if (hideRead && !item.getIsRead()) continue;
                        if (item.getIsStar()) continue;

                        MetadataModuleFeed moduleMetadata = appContext.feedMetadata.metadataByFeedId.get(item.getFeed().getFeedId());
                        if (moduleMetadata == null || moduleMetadata.IsAllowDelete) {
                            items.add(item);
                        }
                    }
                }

                if (items != null) {
                    // The returned count feeds the snackbar text, for example "12" followed by the
                    // deleted string.
                    deletedCount = appContext.database.markItemsDeleted(items, showUndo);
                }

            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                if (showUndo) {
                    loadItems();

                    endRefresh();
                    getMainActivity().invalidateMenu();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "" + deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.attachSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, (view -> new DeleteAllTask(items, false, this.hideRead).execute()));
                    snackbar.show();

                    mainActivity.updateBottomBar();
                } else {
                    loadItems();
                }
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
        }
    }

    /**
     * Unsubscribes this list's module, clears the database cache, and then pops the back stack to
     * leave the list.
     */
    private class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        UnsubscribeTask() {
            super();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.unsubscribe(moduleId, false);
            appContext.database.clearCache();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Runs the database clear-out chosen below for the shown module or list, then reloads the
     * list, ends the spinner and invalidates the menu.
     */
    private class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        public MarkAllReadTask() {
            super();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshingIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules call deleteModuleItems with the module id.
                // FeedQuery modules run deleteQueryItems with the query of the first metadata
                // entry whose module Guid matches, then stop. Any other type, or a list with no
                // module, passes the adapter's whole list, null entries included, to removeItems.
                if (getModule() != null && (getModule().getType().equals("Feed") || getModule().getType().equals("Media") || getModule().getType().equals("FeedGroup"))) {
                    appContext.database.deleteModuleItems(moduleId);
                } else if (getModule() != null && getModule().getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(getModule().getGuid())) {
                                appContext.database.deleteQueryItems(feedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = getAdapter().getFeedItems();
                    appContext.database.removeItems(items);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            loadItems();
            endRefresh();
            getMainActivity().invalidateMenu();
        }
    }

    /**
     * Broadcast callback that reloads only while the fragment is visible.
     */
    @Override
    public void onFeedUpdated(Intent intent) {
        try {
            if (isVisible()) loadItems();
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    @Override
    public void onLeaveFeed() {
        mainActivity.refreshFeeds();
    }

    /**
     * Registers a new receiver on each resume for appContext.feedUpdateAction. onPause unregisters
     * it. The calls must stay paired, because unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private void registerFeedReceiver() {
        receiver = new FeedReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.feedUpdateAction);
        getActivity().registerReceiver(receiver, filter);
    }

    private void unregisterFeedReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Asks the sync manager to sync only this list's module.
     */
    private void syncFeed() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Fetches the next 50 rows after those already loaded. After the increment the offset is
     * pageSize + (pageIndex - 1) * 50, so with pageSize 50 the first call reads rows 50 to 99 and
     * the second 100 to 149. Ad slots are placed with isLoadMore set so they continue the spacing
     * of the current list.
     */
    private class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented before the check, so the counter advances even when noMoreItems
                // skips the query.
                pageIndex = pageIndex + 1;
                if (getAdapter() != null && !noMoreItems) {
                    // Preview has no case here, so items stays null and onPostExecute closes
                    // paging.
                    switch (displayType) {
                        case Media:
                        case Module:
                            items = appContext.database.loadModuleItems(moduleId, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Search:
                            items = appContext.database.searchItems(searchTerm, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedQuery:
                            items = appContext.feedMetadata.loadFeedQuery(getModule(), 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedGroup:
                            Gson gson = new Gson();
                            FeedGroupData group = gson.fromJson(getModule().getJsonData(), FeedGroupData.class);
                            if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                items = appContext.database.loadGroupItems(group, 50, pageSize + (pageIndex - 1) * 50);
                            }
                            break;
                        case Download:
                            items = appContext.database.loadDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case All:
                            items = appContext.database.loadAllItems(50, pageSize + (pageIndex - 1) * 50);
                            break;
                    }
                }
                if (appContext.isPremium) {

                } else {
                    insertAdPlaceholders(items, false, true);
                }
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                // An empty or missing page ends paging. A page is otherwise appended, and fewer
                // than 50 entries, ad nulls counted, also ends paging.
                if (items == null || items.size() == 0) {
                    noMoreItems = true;
                } else {
                    getAdapter().appendItems(items);
                    itemCount = getAdapter().getItemCount();
                    if (items.size() < 50) {
                        noMoreItems = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Binds a new EndlessScrollListener to the attached GridLayoutManager each time a manager is
     * built, and replaces all scroll listeners on the RecyclerView with it. Only a replacement
     * resets the paging counters; the first listener keeps the values LoadItemsTask set.
     */
    private void setupScrollListener() {
        // Set up listeners
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (endlessScrollListener == null) {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Triggered only when new data needs to be appended to the list
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Triggered only when new data needs to be appended to the list
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // After a layout rebuild, paging continues after the items already shown (the
                // header and the ad slots are no rows of the query).
                pageIndex = 0;
                // For example, 130 entries with 11 nulls give pageSize 119, so the next page
                // starts at row 119. Lists of 50 or fewer entries keep 50.
                if (adapter != null && adapter.getItemCount() > 50) {
                    pageSize = adapter.getItemCount() - Collections.frequency(adapter.getFeedItems(), null);
                } else {
                    pageSize = 50;
                }
            }

        }
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    /**
     * For each visible row with a non-negative id, copies the download state and percent and
     * notifies the row when either changed. A row with no download gets state -1 unless it already
     * holds -1 or -2. Rows whose playing flag or play state disagrees with the app's playing item
     * are also notified. The next run is then scheduled.
     */
    private void refreshVisibleItems() {
        try {
            DownloadTracker exoTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager layoutmgr = (GridLayoutManager) recyclerView.getLayoutManager();
            // No manager means there is no layout yet. The method returns before the repost at its
            // end, which ends the poll.
            if (layoutmgr == null) {
                return;
            }
            int firstItem = layoutmgr.findFirstVisibleItemPosition();
            int lastItem = layoutmgr.findLastVisibleItemPosition();
            for (int i = firstItem; i <= lastItem; i++) {
                FeedItem item = getAdapter().getItem(i);
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                    continue;

                if (item.getEnclosureLink() != null) {
                    if (exoTracker != null) {
                        Download download = exoTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                getAdapter().notifyItemChanged(i, item);
                                ErrorLogger.logMessage("mAdapter: " + i);
                            }
                        } else {
                            if (item.DownloadState != -2 && item.DownloadState != -1) {
                                item.DownloadState = -1;
                                getAdapter().notifyItemChanged(i, item);
                                ErrorLogger.logMessage("mAdapter: " + i);
                            }
                        }
                    }
                }

                // Notifies when the row's isPlaying flag disagrees with whether its id is the
                // app's playing item, in either direction.
                if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    getAdapter().notifyItemChanged(i, item);
                    ErrorLogger.logMessage("mAdapter: " + i);
                }
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) {
                    if (item.playState != appContext.playingState) {
                        getAdapter().notifyItemChanged(i, item);
                        ErrorLogger.logMessage("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }

        // Schedule next repeat after a delay
        if (getView() != null) getView().postDelayed(refreshVisibleRunnable, 1000);
    }

    /**
     * Collects the request id of every known download, parsed as a Long. downloadItem used the
     * item id's string form, so these match feed item ids. A non-numeric id throws
     * NumberFormatException.
     */
    private List<Long> collectDownloadIds() {
        List<Long> downloadIds = new ArrayList<>();
        final Map<Uri, Download> downloadMap = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        Iterator<Map.Entry<Uri, Download>> iter = downloadMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Uri, Download> entry = iter.next();
            Download download = entry.getValue();
            if (download != null && download.request != null) {
                downloadIds.add(Long.valueOf(download.request.id));
            }
        }
        return downloadIds;
    }

    /**
     * Builds the long-press bottom sheet. No menu appears without a module, in preview, for a null
     * slot, or when an enclosure item finds no download manager. Entries are then hidden according
     * to delete rights, module type and download state.
     */
    private void showMenu(int pos) {
        if (module == null) return;
        if (displayType == FeedDisplayType.Preview) return;
        selectPosition(pos);
        final FeedItem item = getFeedItemAt(pos);
        if (item == null) return;

        MetadataModuleFeed moduleMetadata = appContext.feedMetadata.metadataByFeedId.get(item.getFeed().getFeedId());

        // Dialog must use activity as context
        int theme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        // The dialog is built from the activity, not the application context, as the earlier
        // comment requires, and themed dark or light.
        final ContextMenuDialog dialog = new ContextMenuDialog(getActivity(), theme);
        com.flipboard.bottomsheet.commons.MenuSheetView menu = new com.flipboard.bottomsheet.commons.MenuSheetView(getActivity(), com.flipboard.bottomsheet.commons.MenuSheetView.MenuType.LIST, null, new com.flipboard.bottomsheet.commons.MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (dialog.isShowing()) dialog.dismiss();
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(pos);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(pos);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(pos);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(pos);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(pos);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItem(pos);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    // menu_delete cancels the item's download through the playback helper and then
                    // refreshes the row.
                    appContext.playback.cancel(item);
                    getAdapter().updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.playback.resumeDownload(item);
                    getAdapter().updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.playback.pauseDownload(item);
                    getAdapter().updateItem(item);
                    return true;
                }

                // Handle item selection
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        List<Integer> invisibleMenuItems = new ArrayList<Integer>();
        // Delete is hidden only for feeds that have metadata. A feed without metadata keeps delete
        // regardless of the app-wide flag.
        if (moduleMetadata != null && (!moduleMetadata.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            invisibleMenuItems.add(R.id.feeditem_context_menu_delete);
        }
        // Go-to-channel is offered only in FeedQuery and FeedGroup modules.
        if (!(module.getType()).equals("FeedQuery") && !(module.getType()).equals("FeedGroup")) {
            invisibleMenuItems.add(R.id.feeditem_context_menu_goto_channel);
        }

        if (item.getEnclosureLink() == null) {
            invisibleMenuItems.add(R.id.menu_resume);
            invisibleMenuItems.add(R.id.menu_pause);
            invisibleMenuItems.add(R.id.menu_delete);
            invisibleMenuItems.add(R.id.menu_media_download);
            invisibleMenuItems.add(R.id.feeditem_context_menu_toggle_played);
        } else {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker exoTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = exoTracker.getDownload(item.getMediaUrl());
            // With no download only the download entry remains. Downloading shows pause and
            // delete, while failed, stopped or queued show resume and delete. Completed shows
            // delete only, and other states leave all three.
            if (download == null) {
                invisibleMenuItems.add(R.id.menu_resume);
                invisibleMenuItems.add(R.id.menu_pause);
                invisibleMenuItems.add(R.id.menu_delete);
            } else {
                invisibleMenuItems.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    invisibleMenuItems.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    invisibleMenuItems.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    invisibleMenuItems.add(R.id.menu_resume);
                    invisibleMenuItems.add(R.id.menu_pause);
                }
            }
        }

        // menu_download is a separate id from menu_media_download. It is hidden when there is no
        // enclosure or a download already exists.
        boolean hideDownload;
        if (item.getEnclosureLink() == null) {
            hideDownload = true;
        } else {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker exoTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = exoTracker.getDownload(item.getMediaUrl());
            hideDownload = (download != null);
        }

        if (hideDownload) {
            invisibleMenuItems.add(R.id.menu_download);
        }

        // The app-wide podcast-download switch hides every download control, whatever the download
        // state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            invisibleMenuItems.add(R.id.menu_resume);
            invisibleMenuItems.add(R.id.menu_pause);
            invisibleMenuItems.add(R.id.menu_delete);
            invisibleMenuItems.add(R.id.menu_media_download);
        }

        menu.inflateMenu(R.menu.feeditem_context_menu, invisibleMenuItems);

        // For bottom sheet dialog, set background by this method
        if (appContext.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opens fully expanded and skips the collapsed state, so one swipe down dismisses the
        // sheet.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(menu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Inserts null ad slots into items in place. multiplier is where the first slot goes on a
     * fresh list, and placeCount is how many items separate slots. When isAppend is set, every
     * null is removed first. The column test matches applyLayout, so the spacing follows the
     * grid's column count.
     */
    private void insertAdPlaceholders(List<FeedItem> items, boolean isAppend, boolean isLoadMore) {
        // add null items to represent ads
        if (isAppend) {
            // Strips every null, the leading entry included. Callers that need the leading null
            // add it back afterwards.
            for (final Iterator<FeedItem> iterator = items.iterator(); iterator.hasNext(); ) {
                final FeedItem item = iterator.next();
                if (item == null) {
                    iterator.remove();
                }
            }
        }

        int multiplier = 1;

        float dpWidth = 0;
        DisplayMetrics dm;
        Display display;
        float density;

        display = getActivity().getWindowManager().getDefaultDisplay();
        dm = new DisplayMetrics();
        display.getMetrics(dm);
        // get displayed Width in dp
        density = getResources().getDisplayMetrics().density;
        dpWidth = dm.widthPixels / density;

        int colCount = 0;
        FragmentActivity context = getActivity();
        if (context != null) {
            if (dpWidth >= gridSpacing * 2 + 640 + 20) {
                colCount = 2;
                multiplier = 2;
            } else {
                colCount = 1;
                multiplier = 1;
            }
            if (dpWidth >= gridSpacing * 2 + 960 + 20) {
                colCount = 2;
                multiplier = 2;
            }
        } else {
            colCount = 1;
            multiplier = 1;
        }

        // layout
        int placeCount = 10;
        // Per layout, with c as colCount, the first slot and the spacing are: lists c and 10;
        // grids 3c and 15c; tiles 2c and 10c; X2 cards 2c and 10c; X3 cards 3c and 15c; plain or
        // flat magazine cards c and 10.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            // by default is list, label is LIST (Icon)
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                // multiplier equals the grid's span count, so the first slot comes after one full
                // row of cells.
                multiplier = 3 * colCount;
                placeCount = 5 * multiplier;
                if (module.getLayout().equals("TILE")) {
                    multiplier = 2 * colCount;
                    placeCount = 5 * multiplier;
                }

            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        multiplier = 2 * colCount;
                        placeCount = 5 * multiplier;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        multiplier = 3 * colCount;
                        placeCount = 5 * multiplier;
                    } else {
                        multiplier = colCount;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        multiplier = 2 * colCount;
                        placeCount = 5 * multiplier;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        multiplier = 3 * colCount;
                        placeCount = 5 * multiplier;
                    } else {
                        multiplier = colCount;
                    }
                }
            }
        }

        // slip placeholder
        if (isLoadMore && !isAppend) {
            // Continues the spacing from the adapter's current list. For example, 40 entries with
            // multiplier 1 and placeCount 10 give start (40 - 1 - 2) % 11 = 4, so the new page's
            // first slot lands at index 6. This branch needs a non-null adapter.
            int start = (adapter.getFeedItems().size() - multiplier - 2) % (placeCount + 1);
            if (items != null) {
                for (int i = placeCount - start; i <= items.size(); i += placeCount, i++) {
                    items.add(i, null);
                }
            }
        } else {
            // Each step adds placeCount plus one for the slot just inserted. For example, 25 items
            // with multiplier 1 and placeCount 10 get slots at 1, 12 and 23, and an empty list
            // gets none.
            if (items != null) {
                for (int i = multiplier; i <= items.size(); i += placeCount, i++) {
                    items.add(i, null);
                }
            }
        }
    }

    private com.appyet.data.Module getModule() {
        return module;
    }

    // Shows the refresh indicator if a refresh is still running after a short delay
    private void startRefreshingIndicator() {
        // The spinner appears only if the count is still above zero when the 500 ms delay ends, so
        // operations that finish sooner never show it.
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getRefreshCount() > 0) getSwipeRefresh().setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Zeroes the counter even if other tasks are still running, and hides the spinner 500 ms later
     * if it is showing.
     */
    private void resetRefreshState() {
        refreshCount = 0;
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * Pull-to-refresh. It hides the spinner after one second regardless, reloads from the
     * database, and, unless previewing, syncs either this Feed module or everything.
     */
    @Override
    public void onRefresh() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefresh().setRefreshing(false);
            }
        }, 1000);

        loadItems();
        if (displayType != FeedDisplayType.Preview) {
            // set for this channel only
            if (module != null && module.getType().equals("Feed")) {
                syncFeed();
            } else {
                // A full sync starts only when no sync is pending. With one pending, only the
                // toast appears.
                if (appContext.getPendingSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private int getRefreshCount() {
        return refreshCount;
    }

    private MainActivity getMainActivity() {
        return mainActivity;
    }

    private MultiSwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    private TextView getEmptyView() {
        return emptyView;
    }

    private FeedItemAdapter getAdapter() {
        return adapter;
    }
}
