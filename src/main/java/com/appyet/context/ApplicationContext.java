/*
 * Builds every app-wide object once, in onCreate, and exposes them as public fields that screens
 * reach by casting getApplicationContext(). The order in onCreate matters. metadata.json is parsed
 * first because the theme, search settings and database read context.metadata later. Settings must
 * exist before items are loaded, since item queries read the sort and hide-read settings.
 * Activities started through this context always get FLAG_ACTIVITY_NEW_TASK.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.FeedMetadata;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.PlaybackManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

import app.feed.sync.SyncManager;
import app.forum.api.AuthHelper;
import app.forum.api.ForumRepository;

/**
 * The application: creates the app-wide objects that the screens read.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public ThemeManager themeManager;
    public Settings settings;
    public SearchSettings searchSettings;
    public NavigationState navigationState;
    public Analytics analytics;
    public DatabaseHelper database;
    public ModuleManager moduleManager;
    // downloads
    public PlaybackManager playback;
    public Long playingFeedItemId;
    public int playingState;
    // forum
    public ForumRepository forumRepository;
    public AuthHelper authHelper;
    public ActivityController activityController;
    // feed list
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** A purchase check; there is no billing here, so it stays false (ad slots are shown). */
    public boolean isPremium = false;
    // feed data
    public FeedMetadata feedMetadata;
    public SyncManager syncManager;
    public String feedUpdateAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read as UTF-8 from the assets. Any failure stops the app from starting, since the
        // modules, feeds, theme and search mode all come from this data.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("metadata.json can't be read", ex);
        }
        // Fresco must be initialised before any of its views is inflated, and before trimMemory
        // clears its image pipeline.
        Fresco.initialize(this);
        themeManager = new ThemeManager(this);
        settings = new Settings(this);
        searchSettings = new SearchSettings(this);
        navigationState = new NavigationState();
        analytics = new Analytics();
        database = new DatabaseHelper(this);
        moduleManager = new ModuleManager(this);
        // downloads
        ExoDownLoadManger.init(this);
        playback = new PlaybackManager();
        // forum
        forumRepository = new ForumRepository(this);
        authHelper = new AuthHelper(this);
        // The controller registers for lifecycle callbacks in its constructor, so it only sees
        // activities resumed after this point.
        activityController = new ActivityController(this);
        // feed list
        recycledViewPool = new RecyclerView.RecycledViewPool();
        // feed data
        feedUpdateAction = getPackageName() + ".FEED_UPDATED";
        feedMetadata = new FeedMetadata(this);
        syncManager = new SyncManager(this);
    }

    /** Frees what can be made again: decoded images and recycled list rows. */
    public void trimMemory() {
        Fresco.getImagePipeline().clearMemoryCaches();
        recycledViewPool.clear();
    }

    // feed data
    public int getPendingSyncCount() {
        return syncManager.getPendingSyncCount();
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void startActivity(Intent intent) {
        // An Application context has no task of its own, and the platform refuses to start an
        // activity from it without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public void openUrl(String url) {
        try {
            // A URL that no app can handle throws ActivityNotFoundException. It is logged, and the
            // call then does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Log.w("ApplicationContext", ex);
        }
    }
}
