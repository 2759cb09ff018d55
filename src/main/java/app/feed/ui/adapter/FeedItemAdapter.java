/*
 * Binds feed items into recycled rows, showing title, feed name, date, image, read and star marks,
 * a download label and a playing mark. The adapter works directly on the caller's list: the
 * replace, append, update and remove methods swap or change it and send the matching RecyclerView
 * notifications. Each full bind first asks the download tracker about the item's media and copies
 * the answer into the item, then draws the download and playing state from the item's fields. A
 * bind with a payload redraws only that state, from what the item already holds.
 */
package app.feed.ui.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;

import java.util.Hashtable;
import java.util.List;

import app.util.DateUtils;
import app.util.ErrorLogger;

/**
 * Rows of the feed list. The list it shows is the fragment's own: index 0 holds null (the header
 * row) and further nulls are ad slots, shown as plain placeholders. Header and ad slots take the
 * whole row (view types -1 and -2); item rows have the item layout's id as view type, so holders
 * of the app-wide view pool are reused only for the layout they were inflated from.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = -1;
    public static final int TYPE_AD = -2;

    private final ApplicationContext appContext;
    /**
     * Feeds by id. When the map has the item's feed, its Feed is used for the feed name instead of
     * the one the item carries.
     */
    private final Hashtable<Long, Feed> feedsById;
    private final int itemLayoutRes;
    /**
     * Pixels used both as the header's height and as padding on every side of each item view.
     */
    private final int spacingPx;
    /**
     * Edge length in pixels the image is decoded at, used for width and height alike.
     */
    private final int imageSize;
    private List<FeedItem> items;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, com.appyet.data.Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, com.appyet.data.Module> modulesById, int itemLayoutRes, int altLayoutRes, int spacingPx, boolean isGrid, boolean isList, String layoutName, int imageSize, int spanCount) {
        this.appContext = appContext;
        this.items = items;
        this.feedsById = feedsById;
        this.itemLayoutRes = itemLayoutRes;
        this.spacingPx = spacingPx;
        this.imageSize = imageSize;
    }

    /** The live list: the fragment changes it in place. */
    public List<FeedItem> getFeedItems() {
        return items;
    }

    /** The item at an adapter position; null for the header, ad slots and positions out of range. */
    public FeedItem getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    public void replaceItems(List<FeedItem> newItems) {
        // Swaps in another list object. Later appends and removals work on that list, and every
        // row is redrawn.
        items = newItems;
        notifyDataSetChanged();
    }

    public void appendItems(List<FeedItem> page) {
        // The start is the old size: with 10 rows and a page of 5, positions 10 to 14 are reported
        // as inserted.
        int start = items.size();
        items.addAll(page);
        notifyItemRangeInserted(start, page.size());
    }

    public void updateItem(FeedItem item) {
        int position = indexOf(item);
        if (position >= 0) notifyItemChanged(position);
    }

    public void removeItem(FeedItem item) {
        int position = indexOf(item);
        if (position >= 0) {
            // Later rows move up by one, and notifyItemRemoved tells RecyclerView which row went.
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Pauses image loading while the list is not on screen. */
    public void setActive(boolean active) {
        // Fresco's image pipeline is shared by the whole app, so this pauses or resumes loading
        // everywhere. A failure is logged, not thrown.
        try {
            if (active) {
                Fresco.getImagePipeline().resume();
            } else {
                Fresco.getImagePipeline().pause();
            }
        } catch (Exception exc) {
            ErrorLogger.logException(exc);
        }
    }

    private int indexOf(FeedItem item) {
        if (items == null || item == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            // Matches by identity, not equals. A separate copy of the same item is not found, and
            // then update or remove does nothing.
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A list of null, A, null, B gives the types -1, layout id, -2, layout id. A null past
        // index 0 is always an ad slot.
        if (getItem(position) != null) return itemLayoutRes;
        return position == 0 ? TYPE_HEADER : TYPE_AD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // An empty view spacingPx high, which leaves a gap above the first item.
            View header = new View(parent.getContext());
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacingPx));
            return new PlainHolder(header);
        }
        if (viewType == TYPE_AD) {
            TextView slot = new TextView(parent.getContext());
            slot.setId(R.id.feeditem_ad_slot);
            slot.setGravity(Gravity.CENTER);
            slot.setText(R.string.ad_slot);
            slot.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getResources().getDimensionPixelSize(R.dimen.feeditem_ad_slot_height)));
            return new PlainHolder(slot);
        }
        // The view type is itself the layout resource, so inflating needs no lookup.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        view.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = getItem(position);
        // Header and ad slots hold no data to bind.
        if (item == null || !(holder instanceof RowHolder)) return;
        RowHolder row = (RowHolder) holder;
        row.title.setText(item.getTitle());
        Feed feed = item.getFeed();
        // The name comes from the adapter's map when it has this feed. Otherwise it comes from the
        // item's own Feed, and no name is shown when the item has none.
        if (feed != null && feedsById != null && feedsById.get(feed.getFeedId()) != null) {
            feed = feedsById.get(feed.getFeedId());
        }
        row.feedName.setText(feed != null ? feed.getTitle() : null);
        row.date.setText(item.getPubDate() != null ? DateUtils.formatDate(appContext, item.getPubDate(), null) : null);
        String image = item.getImageLink();
        if (TextUtils.isEmpty(image)) {
            row.image.setVisibility(View.GONE);
        } else {
            row.image.setVisibility(View.VISIBLE);
            // Passing the old controller lets a recycled row reuse it. The resize options have
            // Fresco decode the image at imageSize square instead of full size.
            row.image.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(row.image.getController())
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(image)).setResizeOptions(new ResizeOptions(imageSize, imageSize)).build())
                    .build());
        }
        row.title.setAlpha(item.getIsRead() ? 0.6f : 1f);
        // INVISIBLE keeps the mark's space so read and unread rows line up. The star uses GONE and
        // takes no space when absent.
        row.unreadMark.setVisibility(item.getIsRead() ? View.INVISIBLE : View.VISIBLE);
        row.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        // Must run before bindState, which reads the DownloadState and PercentDownloaded set here.
        readDownload(item);
        bindState(row, item);
    }

    /** A payload (the item itself) redraws only the download and playing state. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        FeedItem item = getItem(position);
        // With no payload, or nothing to narrow the redraw to, this falls back to a full bind.
        if (payloads.isEmpty() || item == null || !(holder instanceof RowHolder)) {
            onBindViewHolder(holder, position);
        } else {
            // The tracker is not asked here, so the label shows whatever state the item was last
            // given.
            bindState((RowHolder) holder, item);
        }
    }

    /** Copies the tracker's download of the item's media, if any, into the item. */
    private void readDownload(FeedItem item) {
        try {
            // Items without an enclosure, or binds before the download manager exists, keep their
            // fields as they were.
            if (item.getEnclosureLink() == null || ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            if (tracker == null) return;
            Download download = tracker.getDownload(item.getMediaUrl());
            if (download != null) {
                item.DownloadState = download.state;
                item.PercentDownloaded = download.getPercentDownloaded();
            } else if (item.DownloadState != -2) {
                item.DownloadState = -1;
            }
        } catch (Exception exc) {
            // Logged and swallowed, so a failing tracker never stops the row from binding.
            ErrorLogger.logException(exc);
        }
    }

    private void bindState(RowHolder row, FeedItem item) {
        // 0 means no label. States other than the five below, including -1 and -2, hide the
        // download line.
        int text = 0;
        if (item.getEnclosureLink() != null) {
            switch (item.DownloadState) {
                case Download.STATE_QUEUED:
                    text = R.string.download_queued;
                    break;
                case Download.STATE_DOWNLOADING:
                    text = R.string.download_progress;
                    break;
                case Download.STATE_STOPPED:
                    text = R.string.download_paused;
                    break;
                case Download.STATE_COMPLETED:
                    text = R.string.download_done;
                    break;
                case Download.STATE_FAILED:
                    text = R.string.download_failed;
                    break;
            }
        }
        if (text == 0) {
            row.download.setVisibility(View.GONE);
        } else {
            row.download.setVisibility(View.VISIBLE);
            // The percent is rounded and kept at 0 or above, so 42.6 shows as 43 and a negative
            // percent shows as 0. Strings without a placeholder ignore the number.
            row.download.setText(row.itemView.getContext().getString(text, Math.max(0, Math.round(item.PercentDownloaded))));
        }
        // The playing mark follows the app-wide playing item; the item keeps what was drawn.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        // Written on every bind, even for items that are not playing, so the item always matches
        // what the row shows.
        item.playState = appContext.playingState;
        row.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);
    }

    static class PlainHolder extends RecyclerView.ViewHolder {
        PlainHolder(View view) {
            super(view);
        }
    }

    /**
     * Finds each view once per inflated row. Every item layout used here needs all these ids,
     * because binding uses the fields without null checks.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView feedName;
        final TextView date;
        final SimpleDraweeView image;
        final View unreadMark;
        final View star;
        final TextView download;
        final View playing;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feedName = view.findViewById(R.id.feeditem_feed_name);
            date = view.findViewById(R.id.feeditem_date);
            image = view.findViewById(R.id.feeditem_image);
            unreadMark = view.findViewById(R.id.feeditem_unread_mark);
            star = view.findViewById(R.id.feeditem_star);
            download = view.findViewById(R.id.feeditem_download_state);
            playing = view.findViewById(R.id.feeditem_playing);
        }
    }
}
