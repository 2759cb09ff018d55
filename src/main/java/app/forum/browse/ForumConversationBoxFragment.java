/*
 * Shows a paged list of forum conversations for one module and lets the user refresh it, start a
 * new conversation, or open one. LoadConversationsTask fetches pages from the forum repository.
 * Each successful result advances page and either creates ConversationAdapter or appends to it,
 * and a short page ends paging by clearing hasMore and removing the loading footer. The fields
 * page, hasMore, loadTask and adapter are shared by lifecycle callbacks, menu handlers and the
 * task, and they outlive the view, so onActivityCreated rebinds existing results instead of
 * reloading. The host activity must implement OnConversationSelectedListener, which receives taps.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.academia.psc.learning.app.R;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.api.ForumApi;
import app.forum.model.ConversationPage;
import app.forum.model.ForumConversation;
import app.forum.model.ForumModule;
import app.core.task.BackgroundTask;
import app.core.task.IconTinter;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DensityUtils;
import app.util.ErrorLogger;

public class ForumConversationBoxFragment extends Fragment {

    private ForumModule forumModule;
    private ConversationAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    /**
     * Index of the last page loaded. -1 means none yet, so the first request asks for page 0 (page
     * + 1). Both refresh and a new-conversation result set it back to -1.
     */
    private int page = -1;
    private View footerView;
    /**
     * Number of items asked for per request. A response with fewer items than this is treated as
     * the last page.
     */
    private int pageSize = 20;

    /**
     * Implemented by the host activity, which onAttach checks. Receives the module id and the id
     * of the tapped conversation.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    private ApplicationContext appContext;

    private OnConversationSelectedListener listener;

    private LoadConversationsTask loadTask;

    /**
     * Cleared once a page returns fewer than pageSize items. While it is false, the scroll
     * listener starts no further loads and the footer stays removed.
     */
    private boolean hasMore = true;
    /**
     * Checked before a scroll-triggered load starts, and set back to false after each successful
     * page.
     */
    private boolean loading = false;

    private long moduleId;

    public ForumConversationBoxFragment() {

    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or returns -1 if it is not defined.
     * Used only to size the spacer header in onActivityCreated.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] actionBarSizeAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View rootView = getView();

        try {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            Bundle bundle = this.getArguments();
            // Requires the "ARG_MODULE_ID" argument. The repository lookup by this id supplies
            // forumModule, which the new-conversation menu item uses to check sign-in.
            moduleId = bundle.getLong("ARG_MODULE_ID");
            forumModule = appContext.forumRepository.getForumModule(moduleId);

            // Empty View
            emptyView = rootView.findViewById(R.id.empty);
            // The empty view and the list both start hidden; the result of a load decides which
            // one is shown.
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // List View
            listView = rootView.findViewById(R.id.list);

            listView.setVisibility(View.GONE);

            // Spacer header that keeps the first item below the action bar
            View view = new View(getActivity());
            // Height is the action bar height plus 2 dp. If the bar is 168 px and 2 dp converts to
            // 6 px, the spacer is 174 px tall. As a header it takes list position 0, which
            // openConversation accounts for.
            view.setLayoutParams(new AbsListView.LayoutParams
                    (AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, 2.0F)));
            view.setMinimumHeight(getActionBarHeight());
            view.setClickable(true);
            listView.addHeaderView(view);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (hasMore) {
                        // The end is reached when the last visible row is the last row, counting
                        // header and footer. With 1 header, 20 items and the footer,
                        // totalItemCount is 22, so firstVisibleItem 14 with 8 visible rows
                        // triggers a load.
                        if (visibleItemCount > 0 && totalItemCount > 0
                                && firstVisibleItem + visibleItemCount == totalItemCount) {
                            // Loading more
                            if (!loading) {
                                // A new task starts only after the previous one has finished, so
                                // repeated onScroll calls during a load do not start parallel
                                // requests. A null loadTask means the first load was never
                                // started, and nothing starts here.
                                if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                    loadTask = new LoadConversationsTask();
                                    loadTask.execute();

                                }
                            }
                        }
                    }
                }
            });

            // The footer is added only while more pages may exist. Refresh and the
            // new-conversation result add it again if a short page removed it.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A task already exists when the view is being rebuilt for the same fragment instance.
            // A finished task's results are rebound to the new ListView instead of being fetched
            // again, and a running task binds them itself in onPostExecute. Only the first
            // creation, which has no task yet, starts a load.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Reached when the finished load produced no adapter (its first page
                        // failed), so the list stays hidden and the empty view shows.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8 is the request code used when ForumNewConversationActivity is launched in
        // onOptionsItemSelected. RESULT_FIRST_USER from that screen triggers a full reload from
        // page 0.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Resets paging as the refresh menu item does: page goes back to -1 so the next
                // request is page 0, the footer is restored, and hasMore is set again.
                page = -1;
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView);
                hasMore = true;
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host cannot receive conversation selections,
            // rather than at the first tap.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        // Set here, before onActivityCreated, the menu and the task read appContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem itemNewConversation = menu.findItem(R.id.menu_new_conversation);
            // Icons are tinted white when white is the contrast colour for the action bar
            // background, and grey600 otherwise, so both icons match the bar.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                itemRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, itemRefresh, com.just.agentweb.R.color.white);

                itemNewConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, itemNewConversation, com.just.agentweb.R.color.white);
            } else {
                itemRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, itemRefresh, R.color.grey600);

                itemNewConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, itemNewConversation, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_refresh: {
                // Refresh is ignored while a load is running. Otherwise it clears the loaded
                // items, hides both views until the new first page arrives, and restarts paging.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView);
                    hasMore = true;

                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            }

            case R.id.menu_new_conversation: {
                // Signed-out users go to the sign-in screen instead, which is started without a
                // request code.
                if (!forumModule.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);

                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);

                    // Started from the activity for a result with request code 8, the code
                    // onActivityResult checks before reloading.
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
            }
        }

        // Both handled items still fall through to the superclass, which returns false by default.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void openConversation(int position) {
        // Position 0 is the spacer header, so tapping the first conversation gives position 1,
        // which maps to item 0. The loading footer after the last one opens nothing.
        if (position > adapter.getCount()) return;
        ForumConversation conversation = adapter.getItem(position - 1);

        // The full conversation object is stored in the shared navigation state before the
        // listener receives only its id.
        appContext.navigationState.selectedConversation = conversation;

        listener.onConversationSelected(moduleId, conversation.id);
    }

    private void showProgressBar() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Fades the bar out; ProgressFadeOutListener hides it when the animation ends. The null-view
     * check skips this if the view is already gone.
     */
    private void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressFadeOutListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    private class ConversationViewHolder {
        public SimpleDraweeView avatarView;
        public TextView titleView;
        public TextView authorView;
        public TextView timeView;
        public TextView contentView;
    }

    /**
     * Fetches the next page off the main thread, then merges it into the list or reports the
     * failure on completion.
     */
    private class LoadConversationsTask extends BackgroundTask<Void, Void, ForumApi.ForumPageResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ForumApi.ForumPageResult<ConversationPage> doInBackground(Void... params) {
            try {
                // Requests page + 1 without changing page. Only onPostExecute advances page, on
                // success. From page -1 the request is for page 0, and a failed request leaves
                // page unchanged, so the next attempt asks for the same index.
                int newPage = page + 1;
                return appContext.forumRepository.getConversations(moduleId, newPage, pageSize);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // A null result reaches onPostExecute as a failure, which shows the empty view and the
            // standard error message.
            return null;
        }

        @Override
        public void onProgressUpdate(Void... args) {

        }

        @Override
        public void onPostExecute(ForumApi.ForumPageResult<ConversationPage> result) {
            // Skips all UI work if the fragment was detached while the request was running.
            if (!ForumConversationBoxFragment.this.isAdded()) {
                return;
            }
            if (result == null
                    || !result.success
                    || result.data == null
                    || result.data.conversations == null
                    || result.data.conversations.size() < 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // The server's message is used when it is non-empty; otherwise the app's standard
                // error string is shown.
                String message = "";
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                page++;

                // The first successful page creates the adapter with the theme's card layout as
                // the row layout. Later pages are appended to it with addAll.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // Covers a view rebuilt while this task was running, whose new ListView has no
                    // adapter yet.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // A page of 7 items with pageSize 20 marks the end. A page of exactly 20 leaves
                // hasMore true, so the next request may return an empty page.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                // Remove loading view if no more data to fetch
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page, the list scrolls to the first conversation just below the
                // spacer header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                hideProgressBar();
            }

            hideProgressBar();
        }

    }

    private class ConversationAdapter extends ArrayAdapter<ForumConversation> {

        private int layoutResId;
        private LayoutInflater inflater;
        private List<ForumConversation> items;
        private ApplicationContext appContext;

        /**
         * textViewResourceId goes to ArrayAdapter, but getView inflates rows from layoutId.
         */
        public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> objects, int layoutId) {
            super(context, textViewResourceId, objects);

            appContext = (ApplicationContext) context.getApplicationContext();

            items = objects;
            layoutResId = layoutId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConversationViewHolder holder;
            View view = convertView;

            try {
                // Only newly inflated rows look up their child views. Recycled rows reuse the
                // holder stored in their tag.
                if (view == null) {
                    view = inflater.inflate(this.layoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.authorView = view.findViewById(R.id.conversationauthor);
                    holder.timeView = view.findViewById(R.id.conversationtime);
                    holder.titleView = view.findViewById(R.id.conversationtitle);
                    holder.contentView = view.findViewById(R.id.shortcontent);
                    holder.avatarView = view.findViewById(R.id.usericon);

                    view.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) view.getTag();
                }

                ForumConversation conversation = items.get(position);

                // users maps author keys to per-user info maps. The avatar URL and the username
                // are taken from the author's entry when they are present.
                if (conversation.users != null) {
                    String url = null;
                    String author = null;
                    if (conversation.users.containsKey(conversation.author)) {
                        HashMap<String, Object> info = (HashMap<String, Object>)conversation.users.get(conversation.author);
                        if (info.containsKey("icon_url")) {
                            url = (String)info.get("icon_url");
                        }
                        if (info.containsKey("username")) {
                            // The username is stored as raw bytes and decoded with the platform
                            // default charset.
                            author = new String((byte[])info.get("username"));
                        }
                    }
                    if (url != null && url.length() > 0) {
                        Uri uri = Uri.parse(url);
                        com.facebook.drawee.controller.AbstractDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                .setUri(uri);
                        builder.setAutoPlayAnimations(true);
                        // Passing the old controller lets Fresco reuse it when a recycled row is
                        // rebound to a new URL.
                        builder.setOldController(holder.avatarView.getController());
                        com.facebook.drawee.controller.AbstractDraweeController controller = builder.build();
                        holder.avatarView.setController(controller);

                    }  else {
                        // Without an avatar URL, a default avatar that matches the theme is shown,
                        // which also replaces any image a recycled row still held.
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                    // If the user entry gives no username, the raw author value is shown instead.
                    if (author == null) {
                        author = conversation.author;
                    }
                    holder.authorView.setText(author);
                } else {
                    holder.authorView.setText(conversation.author);
                }

                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);

                    Date convDate = conversation.date;
                    // Conversations from today show only the time, older ones only the date. Both
                    // use the device's default time zone.
                    if (DateUtils.isSameDay(convDate, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(appContext, convDate, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(appContext, convDate, TimeZone.getDefault()));
                    }
                } else {
                    // A row without a date gets empty text, so a recycled row does not keep an
                    // earlier row's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // An empty or null title hides the title view rather than leaving a blank line.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // A failure while binding is logged, and the row is still returned, possibly only
                // partly filled.
                ErrorLogger.logException(ex);
            }

            return view;
        }
    }

    /**
     * Hides the progress bar when its fade-out ends, so it stays hidden after the animation
     * finishes.
     */
    private class ProgressFadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressFadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

}
