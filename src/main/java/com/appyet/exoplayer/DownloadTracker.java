/*
 * Mirrors the download manager's state into a map from media Uri to Download. The constructor
 * fills the map from the stored index, and a listener keeps it current as downloads change or are
 * removed. Callers look up an item's download by its URL string.
 */
package com.appyet.exoplayer;

import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Keeps the current Download of each media address, as the manager reports it. */
public class DownloadTracker {

    private final DownloadManager downloadManager;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // Registered before the index is read, so a change reported meanwhile is not missed; the
        // listener replaces or drops the entry for the request's Uri.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Log.w("DownloadTracker", e);
        }
    }

    public Download getDownload(String url) {
        // A null URL gives null without reaching Uri.parse.
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map, not a copy.
        return downloads;
    }

    /** Adds a download of {@code url} whose request id is {@code id} (the feed item id). */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).build());
    }
}
