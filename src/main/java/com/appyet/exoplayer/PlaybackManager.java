/*
 * Turns pause, resume and cancel actions on a feed item into calls on the shared download manager.
 * It finds the item's download through the tracker by its media URL, and an item with no tracked
 * download is silently ignored.
 */
package com.appyet.exoplayer;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/**
 * appContext.playback: acts on the downloads of feed items. There is no player in this program:
 * nothing plays, so pause() and resume() have nothing to act on.
 */
public class PlaybackManager {

    /** Stop reason of a download the user paused. */
    public static final int STOP_REASON_PAUSED = 1;

    public void pause() {
    }

    public void resume() {
    }

    /** Removes the item's download and its cached data. */
    public void cancel(FeedItem item) {
        String id = downloadId(item);
        if (id != null) manager().removeDownload(id);
    }

    public void pauseDownload(FeedItem item) {
        String id = downloadId(item);
        // A non-zero stop reason keeps the download stopped but keeps its data, so resumeDownload
        // can continue it.
        if (id != null) manager().setStopReason(id, STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        // A failed download does not restart when its stop reason is cleared, so its request is
        // added again; any other state just has its stop reason cleared.
        if (download != null && download.state == Download.STATE_FAILED) manager().addDownload(download.request);
        else if (download != null) manager().setStopReason(download.request.id, Download.STOP_REASON_NONE);
    }

    private static DownloadManager manager() {
        return ExoDownLoadManger.getSingle().getDownloadManager();
    }

    /** The request id of the download tracked for the item's media address, or null. */
    private static String downloadId(FeedItem item) {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        return download == null ? null : download.request.id;
    }
}
