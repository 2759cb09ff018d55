/*
 * Shows a list of File objects in a RecyclerView, one row per file, with its name, last-modified
 * date, size in bytes, kilobytes or megabytes, and a type icon. onCreateViewHolder inflates the
 * caller's layout into a FileViewHolder. onBindViewHolder fills that holder from getItem, picks
 * theme colours, and chooses an icon from the file's MIME type. Clicks on a row's menu view go,
 * with the row position, to the OnItemClickListener given through setListener. removeFile deletes
 * a file from the shared list and notifies the view so that later rows are rebound with their new
 * positions.
 */
package app.list;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.util.DateUtils;
import app.util.ErrorLogger;
import app.feed.util.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    /**
     * The adapter keeps the caller's list rather than a copy, so removeFile shrinks the caller's
     * list too. getItemCount treats a null list as empty.
     */
    public List<File> files;
    public int layoutRes;
    public OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView modified;
        public TextView size;
        public SimpleDraweeView icon;
        public ImageView menu;

        public FileViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(com.just.agentweb.R.id.title);
            modified = itemView.findViewById(R.id.modified);
            size = itemView.findViewById(R.id.size);
            icon = itemView.findViewById(com.just.agentweb.R.id.icon);
            menu = itemView.findViewById(R.id.context);
        }
    }

    public FileListAdapter(ApplicationContext context, List<File> files, int layoutRes) {
        this.context = context;
        this.files = files;
        this.layoutRes = layoutRes;
    }

    public File getItem(int position) {
        // Throws for a position outside the list, and returns null only when no list was given.
        return files != null ? files.get(position) : null;
    }

    public void removeFile(File file) {
        if (files != null && file != null) {
            int index = files.indexOf(file);
            if (index >= 0) {
                files.remove(index);
                notifyItemRemoved(index);
                // Rebinding from index onward refreshes the position captured by each later row's
                // menu click listener. Without it, those rows would still report their old,
                // shifted positions.
                notifyItemRangeChanged(index, files.size());
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (files != null) {
            count = files.size();
        }

        return count;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FileViewHolder viewHolder = (FileViewHolder) holder;
        try {
            // A new listener is attached on each bind so the captured position matches the row
            // shown. The adapter's listener field is read at click time, so a listener set after
            // binding still receives clicks.
            viewHolder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position, v);
                    }
                }
            });

            File file = getItem(position);
            if (context.themeManager.isDarkTheme()) {
                // dark
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                viewHolder.modified.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                viewHolder.size.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                viewHolder.modified.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                viewHolder.size.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            String title = "";
            if (file != null) {
                title = file.getName();
            }
            viewHolder.title.setText(title);

            String modified = DateUtils.formatDate(context, new Date(file.lastModified()), null);
            viewHolder.modified.setText(modified);

            // Keeps at most one decimal and drops a trailing zero. For example, 1572864 bytes
            // shows as 1.5 megabytes and 2097152 bytes as 2 megabytes.
            DecimalFormat df = new DecimalFormat("#.#");
            String size = null;
            // The thresholds are strict, so a file of exactly 1048576 bytes falls to the kilobyte
            // branch and shows 1024.
            if (file.length() > (1024 * 1024)) {
                size = df.format((double) file.length() / (1024 * 1024)) + " " + context.getResources().getString(R.string.megabyte_short);
            } else if (file.length() > (1024)) {
                size = df.format((double) file.length() / (1024)) + " " + context.getResources().getString(R.string.kilobyte_short);
            } else {
                size = df.format(file.length()) + " " + context.getResources().getString(R.string.bytes);
            }
            viewHolder.size.setText(size);

            String mime = FileUtils.getMimeType(file.getPath());
            // Cleared first because a recycled row may still carry the tint applied to the generic
            // file icon.
            viewHolder.icon.clearColorFilter();
            if (mime != null) {
                // MIME types are matched by substring. Anything else, including a null type, gets
                // the tinted generic file icon.
                if (mime.contains("audio")) {
                    viewHolder.icon.setImageResource(R.drawable.ic_audio);
                } else if (mime.contains("image") || mime.contains("video")) {
                    // Images and videos are previewed by loading the file itself through Fresco,
                    // with progressive rendering and local thumbnail previews turned off.
                    ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file));
                    imageRequestBuilder.setProgressiveRenderingEnabled(false);
                    imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);
                    com.facebook.imagepipeline.request.ImageRequest request = imageRequestBuilder.build();

                    com.facebook.drawee.controller.AbstractDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                    // Handing over the view's current controller lets Fresco reuse it for the
                    // recycled view.
                    builder.setOldController(viewHolder.icon.getController());
                    builder.setImageRequest(request);
                    builder.setAutoPlayAnimations(false);
                    builder.setControllerListener(new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
                        @Override
                        public void onIntermediateImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo) {
                        }
                        @Override
                        public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable anim) {
                            super.onFinalImageSet(id, imageInfo, anim);
                        }
                        @Override
                        public void onFailure(String id, Throwable throwable) {
                        }
                    });
                    viewHolder.icon.setController(builder.build());
                } else {
                    viewHolder.icon.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    viewHolder.icon.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                viewHolder.icon.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                viewHolder.icon.setColorFilter(Color.argb(200, 60, 178, 239));
            }
        } catch(Exception ex) {
            // A failure while binding is logged and the row keeps whatever was set before it, so
            // one bad file does not stop the list.
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same constructor-given layout is used for every row. It must contain the views
        // FileViewHolder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new FileViewHolder(view);
    }

}
