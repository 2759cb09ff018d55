/*
 * Shows one level of a module's forum tree as a list and lets the user go deeper into subforums or
 * topics. onActivityCreated reads the module and optional forum id from the arguments, adds a
 * spacer header to the list, and either rebinds a finished LoadForumTask's adapter or starts a new
 * load. The task fetches the forum data off the UI thread. On completion it filters forum.items
 * down to the children of forumId into forumList and binds a ForumBrowseAdapter. Tapping a row
 * opens the row's URL, or replaces this fragment in the parent fragment's child manager with a
 * deeper browse fragment or a topic fragment, pushed on the back stack. Menu refresh and swipe
 * refresh clear the repository caches and reload unless a load is still running, and submitted
 * searches start a separate search activity.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.just.agentweb.R;

import app.core.task.BackgroundTask;
import app.core.task.IconTinter;
import app.core.common.TitleFormatter;
import app.forum.model.ForumItem;
import app.forum.model.ForumModule;
import app.core.model.DisplayMode;
import app.util.ColorUtils;
import app.util.DensityUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Created with the fragment and bound to the constructing thread's looper; used only to end
     * the swipe spinner after a delay.
     */
    public final Handler handler = new Handler();
    /**
     * Set in onCreate by casting the host activity; the scroll callbacks and
     * LoadForumTask.onPostExecute call into it.
     */
    public MainActivity mainActivity;

    /**
     * Replaced on every successful load and kept on the instance, so a rebuilt view can rebind it
     * in onActivityCreated without loading again.
     */
    public ForumBrowseAdapter adapter;
    public ApplicationContext app;
    public MultiSwipeRefreshLayout swipeRefresh;
    public ObservableListView listView;
    public TextView emptyView;
    public Module module;
    public ForumModule forum;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    public long moduleId;
    /**
     * The in-flight or last load; null means no load has started yet, and the refresh paths check
     * its status so two loads never run at once.
     */
    public LoadForumTask loadTask;
    /**
     * Reused between loads and handed to the adapter by reference, so clearing it also empties
     * what the old adapter shows.
     */
    public List<ForumItem> forumList;
    /**
     * "-1" means no forum was chosen; onPostExecute may overwrite it with the parent id of a
     * top-level item, and later clicks and reloads use the new value.
     */
    public String forumId = "-1";
    /**
     * Null at the top level; otherwise it supplies the title and, when it is not a root, the first
     * row of the list.
     */
    public ForumItem selectedForum = null;
    /**
     * Adapter index of the last tapped row, with the header already subtracted.
     */
    public int position;
    /**
     * Spacer row that pushes the real rows below the bars drawn over the top of the list.
     */
    public View headerView;

    @Override
    public boolean onClose() {
        // Returning false leaves SearchView to apply its default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Typing does nothing; only a submitted query acts.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // open search activity
        Intent intent = new Intent(this.app, ForumSearchActivity.class);
        // The search screen receives the module id and the raw query under these keys.
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.app.startActivity(intent);

        // hide search box
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Returning true marks the submit as handled, so SearchView does not also run its default
        // search action.
        return true;
    }


    /**
     * Starts a fast fade on the progress bar and lets HideProgressListener hide it when the fade
     * ends. The getView check covers a load that finishes after the view is gone.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar p = getView().findViewById(com.academia.psc.learning.app.R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), com.academia.psc.learning.app.R.anim.fade_out_fast);
                // A view animation does not change visibility by itself, so without this listener
                // the bar would reappear once the fade ended.
                anim.setAnimationListener(new HideProgressListener(p));
                p.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // ModuleId is required; if the arguments are missing, the resulting exception is
            // caught below and the fragment is left without a list.
            Bundle args = this.getArguments();
            this.moduleId = args.getLong("ModuleId");
            this.module = app.moduleManager.getModule(moduleId);
            this.forum = this.app.forumRepository.getForumModule(moduleId);

            // ForumId is optional; without it the fragment shows the top level, and selectedForum
            // stays null.
            if (args.containsKey("ForumId")) {
                this.forumId = args.getString("ForumId");
                this.selectedForum = this.app.forumRepository.getForumItem(moduleId, this.forumId);
            } else {
                this.forumId = "-1";
                this.selectedForum = null;
            }

            View view = this.getView();
            this.listView = view.findViewById(com.academia.psc.learning.app.R.id.list);
            headerView = new View(getActivity());
            // Header height is the action bar height plus 54dp. For example, with a 112 px bar and
            // 54dp converting to 108 px, the spacer is 220 px tall.
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(app, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            // A clickable view consumes its own touches, so tapping the spacer does not reach the
            // item-click listener, which would otherwise call openItem with -1.
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            // Both the list and the empty view start hidden; a load result decides which one to
            // show.
            this.listView.setVisibility(View.GONE);
            this.listView.setScrollViewCallbacks(this);

            this.emptyView = view.findViewById(com.academia.psc.learning.app.R.id.empty);
            this.emptyView.setVisibility(View.GONE);

            if (this.app.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(getResources().getColor(com.academia.psc.learning.app.R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(getResources().getColor(com.academia.psc.learning.app.R.color.main_text_light));
            }

            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // the list has a header view, so shift the position by one
                    ForumBrowseFragment.this.position = position - 1;
                    openItem(position - 1);
                }
            });

            // A non-null task means this instance survived while only its view was rebuilt, such
            // as on a return from the back stack. A finished task's adapter is rebound; a running
            // task binds the list itself in onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            this.listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        } else {
                            this.listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no adapter, the list is cleared and the empty view shown instead.
                        this.listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First time this instance gets a view: start the only load so far.
                loadTask = new LoadForumTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);


        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast only checks that the host implements ForumSelectListener; the reference is
            // not kept. A host that does not implement it fails attach with a message naming the
            // activity.
            ForumSelectListener listener = (ForumSelectListener) activity;
        } catch (ClassCastException e) {
            // If the container activity has not implemented the callback
            // interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ForumSelectListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        this.setHasOptionsMenu(true);
        // The host must be MainActivity and the application context must be ApplicationContext;
        // otherwise these casts throw uncaught from onCreate.
        mainActivity = (MainActivity) this.getActivity();
        this.app = ((ApplicationContext) this.getActivity().getApplicationContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.academia.psc.learning.app.R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(com.academia.psc.learning.app.R.id.menu_refresh);

            searchMenuItem = menu.findItem(com.academia.psc.learning.app.R.id.menu_search);
            // Search mode 1 makes the item visible, but the check that follows sets visibility
            // again, so it decides the final state.
            if (this.app.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // Search is offered when the forum is searchable or the user is signed in; only then
            // is the SearchView fetched and wired.
            if (this.forum.isSearchable() || this.forum.isSignedIn()) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            // A contrast colour of white gets white icons. Any other value gets grey600 icons.
            int contrastColor = ColorUtils.getContrastColor(app.themeManager.getTheme().ActionBarBgColor);
            if (contrastColor == Color.WHITE) {
                refreshMenuItem.setIcon(com.academia.psc.learning.app.R.drawable.refresh);
                IconTinter.tint(app, refreshMenuItem, R.color.white);
                searchMenuItem.setIcon(com.academia.psc.learning.app.R.drawable.magnify);
                IconTinter.tint(app, searchMenuItem, R.color.white);

            } else {
                refreshMenuItem.setIcon(com.academia.psc.learning.app.R.drawable.refresh);
                IconTinter.tint(app, refreshMenuItem, com.academia.psc.learning.app.R.color.grey600);
                searchMenuItem.setIcon(com.academia.psc.learning.app.R.drawable.magnify);
                IconTinter.tint(app, searchMenuItem, com.academia.psc.learning.app.R.color.grey600);

            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not resolved against the
        // container.
        return inflater.inflate(com.academia.psc.learning.app.R.layout.forum_browse, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.academia.psc.learning.app.R.id.menu_refresh:
                // A running load is left to fill the list: clearing the items now would empty it.
                if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) break;
                // Both caches are cleared so the next load fetches fresh forum and topic data for
                // this module.
                this.app.forumRepository.clearModuleCache(moduleId);
                this.app.forumRepository.clearTopicCache(moduleId);
                // doInBackground fetches only when items is null or empty, so nulling it forces a
                // real reload.
                forum.items = null;

                // After the early break above, this condition always holds here, so a new task
                // always starts.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadForumTask();
                    loadTask.execute();
                }
            // The refresh case falls through to the default branch, and both reach the superclass
            // call.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            // The title is reset on every resume, so returning to this level shows its own forum's
            // name.
            this.setMenuVisibility(true);
            updateTitle();

            // set search click to open search box
            TextView searchToggle = this.getActivity().findViewById(com.academia.psc.learning.app.R.id.app_bar_search);
            searchToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expands the search menu item created in onCreateOptionsMenu.
                    searchMenuItem.expandActionView();
                }
            });

            // show hide search toggle
            if (this.app.searchSettings.getSearchMode() == 2) {
                searchToggle.setVisibility(View.VISIBLE);
            } else {
                searchToggle.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Expects an adapter index, with the header already removed. A non-empty, valid URL is opened
     * through the application. Any other item is navigated by its forumId, with the current
     * forumId passed along so the current forum's own row opens topics.
     */
    public final void openItem(int position) {
        ForumItem item = this.adapter.getItem(position);
        try {
            if (item.url != null && item.url.length() > 0 && URLUtil.isValidUrl(item.url)) {
                app.openUrl(item.url);
            } else {
                openForumOrTopic(moduleId, item.forumId, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Uses the module name at the top level and the selected forum's title below it. The whole
     * text is coloured with a brightened form of the action bar background colour.
     */
    public void updateTitle() {
        try {
            SpannableString s;
            if (this.selectedForum == null) {
                s = new SpannableString(TitleFormatter.format(this.app, this.module.getName()));
            } else {
                s = new SpannableString(TitleFormatter.format(this.app, selectedForum.title));
            }
            s.setSpan(new ForegroundColorSpan(ColorUtils.brighten(Color.parseColor(this.app.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AppCompatActivity activity = ((AppCompatActivity) getActivity());
            activity.getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            // Exceptions without a message are dropped silently.
            if (ex.getMessage() != null) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Requires searchView to be set. It shows the search as an icon until expanded, attaches the
     * host activity's searchable configuration when the search service exists, and routes submit
     * and close events back to this fragment.
     */
    public final void setupSearchView() {
        try {
            this.searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            this.searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            this.searchView.setIconifiedByDefault(true);
            this.searchView.setQueryHint(getString(com.academia.psc.learning.app.R.string.search));

            SearchManager searchManager = (SearchManager) this.app.getSystemService(Context.SEARCH_SERVICE);

            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                this.searchView.setSearchableInfo(info);
            }

            this.searchView.setOnQueryTextListener(this);
            this.searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Paired with fadeOutProgress: shown when a load starts, faded out when it ends.
     */
    public final void showLoading() {
        try {
            getView().findViewById(com.academia.psc.learning.app.R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = view.findViewById(com.academia.psc.learning.app.R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // Either the list or the empty view can start a pull-to-refresh, so refresh still works
        // when the list is hidden.
        this.swipeRefresh.setSwipeableChildren(com.academia.psc.learning.app.R.id.list, com.academia.psc.learning.app.R.id.empty);

        int startMargin = getResources().getDimensionPixelSize(com.academia.psc.learning.app.R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(com.academia.psc.learning.app.R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is placed below the bars, using the margin plus the action bar height plus
        // 50dp. For example, a 10 px margin, a 112 px bar and 50dp at 100 px give 222 px.
        int startOffset = startMargin + getActionBarHeight() + DensityUtils.dpToPx(this.getContext(), 50);
        int endOffset = endMargin + getActionBarHeight() + DensityUtils.dpToPx(this.getContext(), 50);

        // false: the spinner is not scaled as it is pulled.
        this.swipeRefresh.setProgressViewOffset(false, startOffset, endOffset);

        if (this.app.themeManager.isDarkTheme()) {
            this.swipeRefresh.setBackgroundColor(getResources().getColor(com.academia.psc.learning.app.R.color.main_background_dark));
        } else {
            this.swipeRefresh.setBackgroundColor(getResources().getColor(com.academia.psc.learning.app.R.color.main_background_light));
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner always stops after one second, whatever the load is doing; the
        // progress bar shows the real load state.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // A running load is left to fill the list: clearing the items now would empty it.
            if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) return;
            this.app.forumRepository.clearModuleCache(moduleId);
            this.app.forumRepository.clearTopicCache(moduleId);
            // Cleared so the next doInBackground fetches again.
            this.forum.items = null;
            // A new load starts only when an earlier task exists and has finished; with no earlier
            // task, the caches are cleared but nothing is loaded here.
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void onDownMotionEvent() {
    }

    /**
     * An UP state shows the bars and a DOWN state hides them, each only when they are not already
     * in that state, so repeated gestures do not repeat the calls. MainActivity and
     * activityController are updated together.
     */
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (this.mainActivity.areToolbarsHidden()) {
                this.mainActivity.showToolbars(null);
                app.activityController.showBars();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!this.mainActivity.areToolbarsHidden()) {
                this.mainActivity.hideToolbars(null);
                app.activityController.hideBars();
            }
        }
    }

    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Resolves actionBarSize from the activity's theme into pixels, or -1 if the attribute does
     * not resolve. The TypedArray is recycled because it is pooled.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        final int toolbarHeightDefault = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return toolbarHeightDefault;
    }

    /**
     * Runs doInBackground off the UI thread, then onPostExecute turns the module's full forum list
     * into the rows for this level.
     */
    public class LoadForumTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // Any empty message from an earlier load is hidden while the new one runs.
            emptyView.setVisibility(View.GONE);
            showLoading();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A null or false result means the fetch threw, so the user sees an error toast and
            // the empty view.
            if (result != null && result) {
                try {

                    if (forumList == null) {
                        forumList = new ArrayList<ForumItem>();
                    } else {
                        forumList.clear();
                    }

                    // A non-root selected forum is listed first. Its forumId equals forumId, so
                    // openForumOrTopic sends a tap on it to the topic fragment.
                    if (selectedForum != null) {
                        if (!selectedForum.isRoot)
                            forumList.add(selectedForum);
                    }

                    // The loop variable shadows the field only inside the body; the iterated
                    // expression still reads the module's items.
                    for (ForumItem forum : forum.items) {
                        if (forum.parentForumId.equals(forumId)) {
                            forumList.add(forum);
                        }
                    }

                    // no forum id given: start from the first forum whose parent is not in the list
                    if (forumId.equals("-1") && forum.items.size() > 0 && forumList.size() == 0) {
                        for (ForumItem candidate : forum.items) {
                            boolean hasParent = false;
                            for (ForumItem child : forum.items) {
                                if (candidate.parentForumId.equals(child.forumId)) {
                                    hasParent = true;
                                    break;
                                }
                            }

                            if (!hasParent) {
                                forumId = candidate.parentForumId;
                                for (ForumItem child : forum.items) {
                                    if (child.parentForumId.equals(forumId)) {
                                        forumList.add(child);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // The ArrayAdapter is given forum_browse as its resource, but the rows are
                    // inflated from forum_browse_item in getView.
                    adapter = new ForumBrowseAdapter(app, com.academia.psc.learning.app.R.layout.forum_browse, forumList, com.academia.psc.learning.app.R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    // The adapter was just assigned, so the count alone decides between the list
                    // and the empty view.
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(app, app.getString(com.academia.psc.learning.app.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(app, app.getString(com.academia.psc.learning.app.R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // Runs after both success and failure. Invalidating the menu rebuilds it, so search
            // visibility is re-evaluated against the sign-in state the load may have changed.
            fadeOutProgress();
            mainActivity.invalidateOptionsMenu();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                if (forum.items == null || forum.items.size() == 0) {

                    app.forumRepository.loadForumList(moduleId);

                    if (forum.topicList == null) {
                        if (!app.forumRepository.isLoggedIn()) {
                            String userName = app.authHelper.getUsername(forum);
                            String password = app.authHelper.getPassword(forum);

                            app.forumRepository.login(userName, password);
                        }

                        app.forumRepository.loadModuleDetails(moduleId);
                    }

                    // Runs after the forum list and any details are loaded.
                    app.forumRepository.updateModule(moduleId);

                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return false;
        }
    }

    public class ForumBrowseAdapter extends ArrayAdapter<ForumItem> {
        public List<ForumItem> items;
        public ApplicationContext context;
        public int layoutResourceId;
        public LayoutInflater inflater;

        public ForumBrowseAdapter(Context c, int textViewResourceId, List<ForumItem> items, int layoutResourceId) {
            super(c, textViewResourceId, items);

            // The application context is kept as ApplicationContext for access to themeManager.
            this.context = (ApplicationContext) c.getApplicationContext();
            this.items = items;
            this.layoutResourceId = layoutResourceId;

            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;
                // Holder pattern: views are looked up once per inflated row and reused through the
                // tag when rows are recycled.
                if (convertView == null) {
                    convertView = this.inflater.inflate(this.layoutResourceId, null, false);
                    holder = new ViewHolder();
                    holder.icon = convertView.findViewById(R.id.icon);
                    holder.title = convertView.findViewById(R.id.title);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Reads from the same list object as forumList.
                ForumItem item = this.items.get(position);

                holder.title.setText(item.title);
                if (context.themeManager.isDarkTheme()) {
                    // Unread rows get the footer colour only when read tracking is on and the user
                    // is signed in. Both branches set a colour because a recycled row keeps
                    // whatever colour it had before.
                    if (forum.isReadTrackingEnabled() && forum.isSignedIn() && !item.isRead) {
                        holder.title.setTextColor(context.getResources().getColor(com.academia.psc.learning.app.R.color.theme_dark_footer));
                        holder.icon.setColorFilter(context.getResources().getColor(com.academia.psc.learning.app.R.color.theme_dark_footer));
                    } else {
                        holder.title.setTextColor(context.getResources().getColor(com.academia.psc.learning.app.R.color.theme_dark_title));
                        holder.icon.setColorFilter(context.getResources().getColor(com.academia.psc.learning.app.R.color.theme_dark_title));
                    }
                } else {
                    if (forum.isReadTrackingEnabled() && forum.isSignedIn() && !item.isRead) {
                        holder.title.setTextColor(context.getResources().getColor(com.academia.psc.learning.app.R.color.theme_light_footer));
                        holder.icon.setColorFilter(context.getResources().getColor(com.academia.psc.learning.app.R.color.theme_light_footer));
                    } else {
                        holder.title.setTextColor(context.getResources().getColor(com.academia.psc.learning.app.R.color.theme_light_title));
                        holder.icon.setColorFilter(context.getResources().getColor(com.academia.psc.learning.app.R.color.theme_light_title));
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // If binding threw, the row is returned partly bound rather than failing the list.
            return convertView;
        }


    }

    /**
     * Caches a row's title and icon so getView skips findViewById on recycled rows.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar bar) {
            this.progressBar = bar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE, not INVISIBLE, so the bar no longer takes up layout space.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Looks up the module and item afresh from the repository; an unknown item id does nothing.
     */
    public void openForumOrTopic(Long moduleId, String itemForumId, String currentForumId) {
        ForumModule forum = app.forumRepository.getForumModule(moduleId);
        ForumItem item = app.forumRepository.getForumItem(moduleId, itemForumId);
        if (item == null)
            return;

        Fragment fragment;
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        boolean hasChildren = false;

        // Root items always open a browse level; a non-root item opens one only if some forum
        // names it as parent.
        if (!item.isRoot) {
            for (ForumItem child : forum.items) {
                if (child.parentForumId.equals(itemForumId)) {
                    hasChildren = true;
                    break;
                }
            }
        }

        // A forum equal to the current one opens topics instead of a browse level. For example,
        // the selected forum's own first row has the same id and goes to the else branch.
        if ((item.isRoot || hasChildren) && !TextUtils.equals(currentForumId, itemForumId)) {
            fragment = new ForumBrowseFragment();

            Bundle arguments = new Bundle();
            arguments.putString("ForumId", itemForumId);
            arguments.putLong("ModuleId", moduleId);
            fragment.setArguments(arguments);

            // Needs a parent fragment that owns forum_browse_root_frame. The back stack entry lets
            // Back restore this instance, whose kept loadTask and adapter onActivityCreated then
            // rebinds.
            fragmentManager = getParentFragment().getChildFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(com.academia.psc.learning.app.R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            fragmentTransaction.addToBackStack("ForumBrowseFragment");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        } else {

            fragment = new ForumTopicFragment();

            Bundle arguments = new Bundle();
            arguments.putString("ARG_FORUM_ID", itemForumId);
            arguments.putLong("ARG_MODULE_ID", moduleId);
            // The topic fragment is opened in Browse display mode for this forum.
            arguments.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(arguments);

            fragmentManager = getParentFragment().getChildFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(com.academia.psc.learning.app.R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            fragmentTransaction.addToBackStack("ForumTopicFragment");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        }
    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public static interface ForumSelectListener {
    }

}
