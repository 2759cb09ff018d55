package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;

import app.core.model.DisplayMode;
import app.forum.api.ApiResponse;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumConversationBoxFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;
import app.forum.model.ForumModule;
import app.forum.model.TopicItem;
import app.ui.FragmentRefreshCallback;

import java.util.List;

import app.feed.core.type.FeedDisplayType;
import app.feed.ui.FeedItemListFragment;
import app.feed.ui.HomePresenter;
import app.list.FileListFragment;

/**
 * The launcher: the home list of the app's modules; a module opens in main_content_frame.
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.OnFeedItemListener,
        ForumBrowseFragment.ForumSelectListener, ForumTopicFragment.ForumSelectionListener,
        ForumConversationBoxFragment.OnConversationSelectedListener {
    public ApplicationContext appContext;
    public HomePresenter homePresenter;
    private RecyclerView homeList;
    // feed list
    private FeedItemListFragment activeListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        homeList = findViewById(R.id.home_list);
        homePresenter = new HomePresenter(this, homeList);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count == 0) {
                homeList.setVisibility(View.VISIBLE);
                setTitle(R.string.app_name);
                configureActionBar();
            } else if (getSupportFragmentManager().getBackStackEntryAt(count - 1).getBreadCrumbTitle() != null) {
                setTitle(getSupportFragmentManager().getBackStackEntryAt(count - 1).getBreadCrumbTitle());
            }
        });
        // feed list: a feed address opened with VIEW is previewed
        Intent intent = getIntent();
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", intent.getData().toString());
            args.putString("PreviewTitle", intent.getData().toString());
            Fragment fragment = new FeedItemListFragment();
            fragment.setArguments(args);
            homeList.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "Preview").commit();
        }
    }

    /**
     * Opens a module of the home list in main_content_frame.
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Fragment fragment = null;
        if ("Files".equals(type)) {
            fragment = new FileListFragment();
        } else if (!"Forum".equals(type)) {
            // feed list: DisplayType is the module type ("Feed" shows as Module); "All" has none
            Bundle args = new Bundle();
            if (!"All".equals(type)) {
                args.putString("DisplayType", type);
                args.putLong("ModuleId", moduleId);
            }
            fragment = new FeedItemListFragment();
            fragment.setArguments(args);
        }
        if ("Forum".equals(type)) {
            homeList.setVisibility(View.GONE);
            openForum(moduleId, addToBackStack);
            return;
        }
        if (fragment == null) {
            return;
        }
        String title = appContext.database.getModule(moduleId).getName();
        setTitle(title);
        homeList.setVisibility(View.GONE);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setBreadCrumbTitle(title);
        t.replace(R.id.main_content_frame, fragment, type);
        if (animate) {
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        if (addToBackStack) {
            t.addToBackStack(type);
        }
        t.commit();
    }

    /** The toolbar shows the title too, also after a fragment set the action bar's own. */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    // feed list

    /** Opening a feed item opens its link. */
    @Override
    public void onFeedItemsChanged(List<FeedItem> items, com.appyet.data.Module module, FeedDisplayType displayType, String searchTerm, int pageIndex, boolean noMoreItems, int pos, Long moduleId) {
        FeedItem item = (items != null && pos >= 0 && pos < items.size()) ? items.get(pos) : null;
        if (item != null && item.getLink() != null) {
            appContext.openUrl(item.getLink());
        }
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    /** A list opened over the home screen shows Up. */
    public void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean up = getSupportFragmentManager().getBackStackEntryCount() > 0;
            actionBar.setDisplayHomeAsUpEnabled(up);
            actionBar.setHomeButtonEnabled(up);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        getSupportFragmentManager().popBackStack();
        return true;
    }

    /** The size, in pixels, list images are decoded at: half the screen width. */
    public int getImageSize() {
        return getResources().getDisplayMetrics().widthPixels / 2;
    }

    public void setActiveListFragment(FeedItemListFragment fragment) {
        activeListFragment = fragment;
    }

    /** This activity shows no overlay over its content. */
    public boolean isOverlayVisible() {
        return false;
    }

    public void hideOverlay(View view, boolean animate) {
    }

    /** The bottom bar is the player and downloads sheet at the foot of the screen. */
    public boolean isBottomBarVisible() {
        return findViewById(R.id.bottom_sheet_frame).getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(View view) {
        findViewById(R.id.bottom_sheet_frame).setVisibility(View.GONE);
    }

    public void showBottomBar(View view) {
        findViewById(R.id.bottom_sheet_frame).setVisibility(View.VISIBLE);
    }

    /** Shows the bottom bar again after what changed it (a download, a delete, a return). */
    public void updateBottomBar() {
        if (!isBottomBarVisible()) showBottomBar(null);
    }

    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    /** Leaving a feed syncs the feeds. */
    public void refreshFeeds() {
        appContext.syncManager.syncAll(true);
    }

    // forum screens
    /** The tabs of the Forum module: Browse, six topic lists, Inbox. */
    private static final DisplayMode[] FORUM_TAB_MODES = {null, DisplayMode.Subscribed, DisplayMode.Unread,
            DisplayMode.Timeline, DisplayMode.Participated, DisplayMode.StartedBy, DisplayMode.RepliedBy, null};
    private static final int[] FORUM_TAB_TITLES = {R.string.forum_tab_browse, R.string.forum_tab_subscribed,
            R.string.forum_tab_unread, R.string.forum_tab_timeline, R.string.forum_tab_participated,
            R.string.forum_tab_started_by, R.string.forum_tab_replied_by, R.string.forum_tab_inbox};
    public FragmentRefreshCallback refreshCallback;
    private boolean toolbarsHidden;

    /** Shows the forum's tab strip and its Browse tab; Back (with addToBackStack) closes them. */
    private void openForum(final long moduleId, boolean addToBackStack) {
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction().addToBackStack("Forum").commit();
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                        return;
                    getSupportFragmentManager().removeOnBackStackChangedListener(this);
                    findViewById(R.id.home_tab_frame).setVisibility(View.GONE);
                    Fragment tab = getSupportFragmentManager().findFragmentByTag("ForumTab");
                    if (tab != null)
                        getSupportFragmentManager().beginTransaction().remove(tab).commit();
                }
            });
        }
        TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        tabs.clearOnTabSelectedListeners();
        tabs.removeAllTabs();
        for (int title : FORUM_TAB_TITLES)
            tabs.addTab(tabs.newTab().setText(title), false);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showForumTab(moduleId, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        findViewById(R.id.home_tab_frame).setVisibility(View.VISIBLE);
        tabs.getTabAt(0).select();
    }

    private void showForumTab(long moduleId, int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        if (position == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", moduleId);
        } else if (position == FORUM_TAB_MODES.length - 1) {
            fragment = new ForumConversationBoxFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            fragment = new ForumTopicRootFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", FORUM_TAB_MODES[position]);
            if (position >= 4) {
                // the signed-in user's own lists
                ForumModule module = appContext.forumRepository.getForumModule(moduleId);
                args.putString("ARG_USER_NAME", appContext.authHelper.getUsername(module));
                args.putString("ARG_USER_ID", module.userId);
            }
        }
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ForumTab")
                .setPrimaryNavigationFragment(fragment)
                .commit();
    }

    public void setRefreshCallback(FragmentRefreshCallback callback) {
        refreshCallback = callback;
    }

    public boolean areToolbarsHidden() {
        return toolbarsHidden;
    }

    /** Slides the app bar (toolbar and tabs) back in; then runs onDone, if given. */
    public void showToolbars(Runnable onDone) {
        toolbarsHidden = false;
        View bar = findViewById(R.id.appBarLayout);
        bar.animate().translationY(0).withEndAction(onDone);
    }

    /** Slides the app bar (toolbar and tabs) out of sight; then runs onDone, if given. */
    public void hideToolbars(Runnable onDone) {
        toolbarsHidden = true;
        View bar = findViewById(R.id.appBarLayout);
        bar.animate().translationY(-bar.getHeight()).withEndAction(onDone);
    }

    /** Opens the topic's address on the forum's site. */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        TopicItem topic = appContext.navigationState.selectedTopic;
        appContext.openUrl(ApiResponse.buildShareText(appContext.forumRepository.getForumModule(moduleId), topicId,
                topic.title, forumId, topic.announcement));
    }

    /** Opens the conversation's address on the forum's site. */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        appContext.openUrl(ApiResponse.siteUrl(appContext.forumRepository.getForumModule(moduleId))
                + "/ucp.php?i=pm&mode=view&p=" + conversationId);
    }

    /** A conversation started from the inbox (request 8) reloads it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (requestCode == 8 && shown instanceof ForumConversationBoxFragment)
            shown.onActivityResult(requestCode, resultCode, data);
    }
}
