package com.appyet.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;
import com.appyet.context.ApplicationContext;

import app.feed.ui.HomePresenter;
import app.list.FileListFragment;

/**
 * The launcher: the home list of the app's modules; a module opens in main_content_frame.
 */
public class MainActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public HomePresenter homePresenter;
    private RecyclerView homeList;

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
    }

    /**
     * Opens a module of the home list in main_content_frame.
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Fragment fragment = null;
        if ("Files".equals(type)) {
            fragment = new FileListFragment();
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
}
