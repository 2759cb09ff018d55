/*
 * Drives a home-screen list that mixes four row kinds, chosen per item by its type string: a
 * header, group titles, a search box, and ordinary items with a title, subtitle, badge and
 * thumbnails. getItemViewType turns the type into a view type, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder fills that holder from the same item. The
 * search row sends submitted and cleared queries to the HomePresenter. updateItems and refreshItem
 * push list changes to the view through DiffUtil and change notifications. Theme darkness, title
 * text size and thumbnail decode size are fixed when the adapter is built.
 */
package app.list;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.util.ErrorLogger;
import app.feed.ui.HomePresenter;
import app.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public HomePresenter presenter;
    /**
     * Shared with the caller. updateItems clears and refills this same list object, so it must be
     * mutable.
     */
    public List<HomePresenter.Item> items;
    public boolean showTabBar;
    /**
     * textSize is a dp value set once in the constructor and applied to every item title.
     */
    public int layoutRes, textSize;
    public boolean darkTheme;
    /**
     * Resize target for every thumbnail request, a 150 dp square converted to pixels.
     */
    public com.facebook.imagepipeline.common.ResizeOptions thumbSize;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout root;
        public MaterialCardView card;
        public TextView title;
        public TextView subtitle;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public q.rorbin.badgeview.Badge badge;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.home_item_root);
            card = itemView.findViewById(R.id.card_view);
            title = itemView.findViewById(R.id.home_item_title);
            subtitle = itemView.findViewById(R.id.home_item_subtitle);
            thumb = itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = itemView.findViewById(R.id.home_item_thumb_wrap);

            // Each holder creates its own badge view, bound over the thumbnail wrapper. The
            // colours set here are later replaced in onCreateViewHolder by the theme manager's
            // badge colours.
            q.rorbin.badgeview.QBadgeView badgeView = new q.rorbin.badgeview.QBadgeView(itemView.getContext());
            badgeView.setBadgePadding(0.0F, true);
            badgeView.setBadgeTextSize(17.0F, true);

            badgeView.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeView.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            badgeView.setShowShadow(false);
            badgeView.setGravityOffset(0.0F, 0.0F, true);
            badgeView.bindTarget(thumbWrap);
            badge = badgeView;
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.group_title);
        }
    }

    /**
     * Header rows bind nothing. Only their layout varies, and it is chosen in onCreateViewHolder.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public SearchViewHolder(View itemView) {
            super(itemView);
            searchEdit = itemView.findViewById(R.id.search_edittext);
        }
    }

    public HomeListAdapter(ApplicationContext context, HomePresenter presenter, List<HomePresenter.Item> items, int layoutRes, boolean showTabBar, boolean darkTheme) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
        this.darkTheme = darkTheme;
        this.presenter = presenter;
        this.showTabBar = showTabBar;

        // For example, if dpToPx returns 450 for 150 dp, every thumbnail request asks Fresco to
        // resize to 450 by 450.
        int w = DensityUtils.dpToPx(context, 150.0F);
        this.thumbSize = new com.facebook.imagepipeline.common.ResizeOptions(w, w);

        textSize = 13;
        if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
            // Tablets get titles about 20 percent larger, truncated to an int: 13 times 1.2 is
            // 15.6, which becomes 15.
            textSize = (int) (textSize * 1.2f);
        }
    }

    public HomePresenter.Item getItem(int position) {
        // Unlike getItemCount, this does not guard against a null list.
        return items.get(position);
    }

    public void refreshItem(HomePresenter.Item item) {
        if (items != null && item != null) {
            int index = items.indexOf(item);
            if (index >= 0) {
                // The item is passed as a change payload. Because only the two-argument
                // onBindViewHolder is overridden, the whole row is rebound. Nothing is notified
                // when the item is not found by equals.
                notifyItemChanged(index, item);
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (items != null) {
            count = items.size();
        }

        return count;
    }

    /**
     * Maps _HEADER to 0, _GROUP to 2, _SEARCH to 3, and anything else, including a null type, to 1
     * for an ordinary item. onCreateViewHolder and onBindViewHolder rely on the same mapping, or
     * the holder casts fail.
     */
    @Override
    public int getItemViewType(int position) {
        HomePresenter.Item item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }

        return 1;
    }

    public void updateItems(List<HomePresenter.Item> newItems) {
        // The diff is computed and dispatched while items still holds the old contents, and only
        // then is the list refilled in place. ItemDiffCallback receives the new list first.
        // newItems must not be the same object as items, or clearing would empty both.
        androidx.recyclerview.widget.DiffUtil.calculateDiff(new ItemDiffCallback(newItems, items)).dispatchUpdatesTo(this);

        items.clear();
        items.addAll(newItems);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        HomePresenter.Item item = items.get(position);
        // The branch order mirrors getItemViewType, so each cast below matches the holder created
        // for that type.
        if (item.type != null && item.type.equals("_HEADER")) {
            // the header has nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;

            viewHolder.titleView.setText(item.title);

            if (darkTheme) {
                // dark
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder viewHolder = (SearchViewHolder) holder;

            // Places the clear icon at the trailing end of the text for the current layout
            // direction.
            if (context.isRtl()) {
                viewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                viewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Only the keyboard's search action is handled. It sends the trimmed text to the
            // presenter and hides the soft keyboard. Returning false lets other actions take their
            // default handling.
            viewHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        presenter.search(textView.getText().toString().trim());

                        InputMethodManager inputMethodManager =
                                (InputMethodManager) context.getSystemService(
                                        Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(
                                viewHolder.searchEdit.getWindowToken(), 0);

                        return true;
                    }

                    return false;
                }
            });

            viewHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing the box sends null, not an empty string, to the presenter.
                    presenter.search(null);
                }
            });

            if (darkTheme) {
                // dark
                viewHolder.searchEdit.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                viewHolder.searchEdit.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        }
        else {
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;

            viewHolder.title.setText(item.title);

            if (darkTheme) {
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                viewHolder.subtitle.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                viewHolder.subtitle.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            // Set in dp on every bind, so a recycled row always gets the adapter's size.
            viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                viewHolder.title.setTypeface(null, Typeface.BOLD);
            }

            if (TextUtils.isEmpty(item.subtitle)) {
                viewHolder.subtitle.setVisibility(View.GONE);
            } else {
                viewHolder.subtitle.setVisibility(View.VISIBLE);
                viewHolder.subtitle.setText(item.subtitle);
            }

            // Badge rules: a non-null badge shows its text, a selected item overrides it with a
            // check mark, and an unselected item without a badge hides it. For example, a selected
            // item with badge 3 shows the check mark, while an unselected item with a null badge
            // shows no badge.
            if (item.badge == null) {
                viewHolder.badge.hide(false);
            } else {
                viewHolder.badge.setBadgeText(item.badge);
            }
            if (item.selected) {
                viewHolder.badge.setBadgeText("√");
                // Both background colours are set explicitly on each bind so a recycled row never
                // keeps the other selection state.
                viewHolder.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                if (item.badge == null) viewHolder.badge.hide(false);
                viewHolder.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // load thumbs and show
            List<com.facebook.imagepipeline.request.ImageRequest> requests = new ArrayList<com.facebook.imagepipeline.request.ImageRequest>();
            // Each URL becomes its own request, and one that fails to build is logged and skipped
            // so the rest still load. When no request is built, the thumb shows its placeholder.
            if (item.thumbUrls != null && item.thumbUrls.size() > 0) {
                // An empty or null URL list leaves requests empty, which leads to the controller
                // being cleared below.
                for (String url : item.thumbUrls) {
                    try {
                        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
                        imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);
                        imageRequestBuilder.setResizeOptions(thumbSize);

                        requests.add(imageRequestBuilder.build());
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }
            }

            com.facebook.imagepipeline.request.ImageRequest[] reqs = requests.toArray(new com.facebook.imagepipeline.request.ImageRequest[requests.size()]);
            if (reqs.length > 0) {
                com.facebook.drawee.controller.AbstractDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                // Fresco shows the first request, in URL order, that it can load, so later URLs
                // act as fallbacks.
                builder.setFirstAvailableImageRequests(reqs, false);
                builder.setAutoPlayAnimations(false);
                builder.setOldController(viewHolder.thumb.getController());

                viewHolder.thumb.setController(builder.build());
                viewHolder.thumb.setVisibility(View.VISIBLE);
            } else {
                // Clearing the controller keeps a recycled row from showing another item's
                // thumbnail.
                viewHolder.thumb.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        if (viewType == 0) {
            int resId;
            // The header layout depends on whether a tab bar is shown, and is fixed for this
            // adapter.
            if (showTabBar) {
                resId = R.layout.home_list_header_footer;
            } else {
                resId = R.layout.home_list_header_footer_notabbar;
            }
            view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            View root = view.findViewById(R.id.group_title_tag);
            // The group tag takes the theme's accent colour once, when the row is inflated, not on
            // each bind.
            root.setBackgroundColor(context.themeManager.getAccentColor());
            return new GroupViewHolder(view);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(view);
        }

        // View type 1, ordinary items, uses the item layout given to the constructor.
        view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        ItemViewHolder vh = new ItemViewHolder(view);

        // These theme colours replace the fixed badge colours set in the ItemViewHolder
        // constructor.
        vh.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
        vh.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

        return vh;
    }
}
