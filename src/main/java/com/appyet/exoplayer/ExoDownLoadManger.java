/*
 * Builds the download manager and its tracker once and hands them out statically. init must run
 * before getSingle, which returns null until then, and each init replaces the instance.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's one download manager: ExoPlayer's DownloadManager over a SimpleCache in the app's
 * files and an HTTP source. There is no DownloadService here, so downloads are resumed at start,
 * and they don't wait for a validated network (a download without one fails as a request does).
 */
public class ExoDownLoadManger {

    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    /** Called once by ApplicationContext.onCreate. */
    public static void init(Context context) {
        // Only the application context is passed on, so no activity is held by the singleton.
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays in files/downloads until its
        // download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Runnable::run runs each task given to the executor at once, on the thread that hands it
        // over.
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        // Requirements(0) sets no condition, so downloads start whatever the network or charging
        // state.
        downloadManager.setRequirements(new Requirements(0));
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(downloadManager);
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
