package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;

import app.feed.core.type.FeedDisplayType;
import app.feed.ui.FeedItemListFragment;
import app.feed.ui.HomePresenter;
import app.list.FileListFragment;

/**
 * The launcher: the home list of the app's modules; a module opens in main_content_frame.
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.OnFeedItemListener {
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
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        homeList = (RecyclerView) findViewById(R.id.home_list);
        homePresenter = new HomePresenter(this, homeList);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                homeList.setVisibility(View.VISIBLE);
                setTitle(R.string.app_name);
            }
        });
        // feed list: a feed address opened with VIEW is previewed
        Intent intent = getIntent();
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", intent.getData().toString());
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
        if (fragment == null) {
            return;
        }
        setTitle(appContext.database.getModule(moduleId).getName());
        homeList.setVisibility(View.GONE);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.main_content_frame, fragment, type);
        if (animate) {
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        if (addToBackStack) {
            t.addToBackStack(type);
        }
        t.commit();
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
}
