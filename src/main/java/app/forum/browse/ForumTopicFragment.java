/*
 * Shows one forum module's topics as a paged, pull-to-refresh list. What the list holds depends on
 * the display mode passed in the fragment arguments: browsing one forum, subscriptions,
 * participated, unread, timeline, started-by, replied-by or search results. onActivityCreated
 * reads the arguments, builds the list with an optional spacer header and a loading footer, and
 * starts LoadTopicsTask. That task fetches a page off the main thread, and its onPostExecute turns
 * TopicData and ForumItem results into TopicItem rows appended to TopicAdapter. The fields
 * pageIndex, hasMore and loading are shared by the task, the scroll listener and the refresh
 * paths, which start a new page only after the previous task has finished.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.academia.psc.learning.app.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.api.ForumApi;
import app.core.model.DisplayMode;
import app.core.model.FeatureName;
import app.core.task.BackgroundTask;
import app.core.task.ColorBlender;
import app.core.task.IconTinter;
import app.forum.api.ApiResponse;
import app.forum.model.ForumItem;
import app.forum.model.ForumModule;
import app.forum.model.TopicData;
import app.forum.model.TopicItem;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DensityUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The hosting activity has to implement ForumSelectionListener, which onAttach checks. The
 * fragment is its own listener for the search view, the swipe refresh and the observable list's
 * scroll callbacks.
 */
public class ForumTopicFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
		ObservableScrollViewCallbacks {
	/**
	 * Main-thread handler used only by onRefresh, to stop the swipe spinner after a fixed delay.
	 */
	public final Handler handler = new Handler();

	/**
	 * Chooses which repository call LoadTopicsTask makes; it is read from ARG_DISPLAY_MODE in
	 * onActivityCreated.
	 */
	public DisplayMode displayMode;
	/**
	 * moduleId, userName, userId and searchQuery are copied from the fragment arguments in
	 * onActivityCreated and passed on to the repository calls.
	 */
	public long moduleId;
	/**
	 * Stays null unless the arguments contain ARG_FORUM_ID; Browse mode and the new-topic screen
	 * use it.
	 */
	public String forumId;
	public String userName;
	public String userId;
	public String searchQuery;
	/**
	 * Loading row at the bottom of the list. It is removed once a page shows that no more exist,
	 * and each reset path re-adds it when the list has no footer.
	 */
	public View footerView;

	public ApplicationContext appContext;
	public MainActivity mainActivity;

	public MultiSwipeRefreshLayout swipeRefresh;
	public TextView emptyView;
	public ObservableListView listView;
	public View headerView;
	public FloatingActionButton fab;
	/**
	 * Set from displayMode in onCreateOptionsMenu, so only Browse mode shows the floating button.
	 * The scroll callbacks hide or reveal the button only while this is true.
	 */
	public boolean fabShown = false;

	public TopicAdapter adapter;
	public ForumSelectionListener listener;
	/**
	 * Stays null until onCreateOptionsMenu finds the search item; onQueryTextSubmit checks for
	 * null before collapsing it.
	 */
	public MenuItem searchMenuItem = null;

	public SearchView searchView;

	/**
	 * The most recent page load. The refresh paths and the scroll listener start a new task only
	 * when this is null or FINISHED.
	 */
	public LoadTopicsTask loadTask;

	/**
	 * hasMore turns false when a page returns fewer than pageSize topics, or when a mode returns
	 * everything in one call. loading stays true from onPreExecute until onPostExecute.
	 */
	public boolean hasMore = true;
	public boolean loading = false;
	/**
	 * Index of the last page appended, so -1 means nothing is loaded yet. Each request passes
	 * pageIndex + 1 as its start argument: 0 for the first load, then 1, 2 and so on.
	 */
	public int pageIndex = -1;
	public int pageSize = 20;

	/**
	 * Module state fetched in onActivityCreated. Its items and topicList fields tell
	 * LoadTopicsTask whether the forum list and the module details still have to be fetched.
	 */
	public ForumModule module;

	/**
	 * 1 when a spacer header is added (MainActivity or ForumSearchActivity hosts), otherwise 0.
	 * List positions count the header, so adapter lookups subtract this value.
	 */
	public int headerCount;

	/**
	 * Reads actionBarSize as a pixel dimension, falling back to -1 when it doesn't resolve, and
	 * recycles the TypedArray once read. The header spacer and the swipe spinner offset use it.
	 */
	public int getActionBarHeight() {
		final TypedValue value = new TypedValue();
		int[] attrs = new int[]{com.just.agentweb.R.attr.actionBarSize};
		TypedArray ta = getActivity().obtainStyledAttributes(value.data, attrs);
		int actionBarHeight = ta.getDimensionPixelSize(0, -1);
		ta.recycle();
		return actionBarHeight;
	}

	/**
	 * Cached child views of one row, stored as the row's tag so that recycled rows skip
	 * findViewById. Forum rows fill only forumIcon and forumItemTitle; topic rows fill the other
	 * fields.
	 */
	public class TopicViewHolder {
		public ImageView forumIcon;
		public TextView forumItemTitle;

		public TextView topicTitle;
		public ImageView breaker;
		public TextView replyCount;
		public ImageView replyIcon;
		public ImageView breaker2;
		public TextView viewCount;
		public ImageView viewIcon;
		public ImageView breaker3;
		public TextView likeCount;
		public ImageView likeIcon;
		public RelativeLayout forumTitleLayout;
		public TextView forumTitle;
		public ImageView subscribeIcon;

		public SimpleDraweeView avatar;
		public TextView authorName;
		public TextView topicTime;
		public TextView shortContent;
		public ImageView stickyIcon;
		public ImageView announcementIcon;
		public ImageView closeIcon;
	}

	/**
	 * Adapter over TopicItem rows with two row kinds. Forum cards pick a dark or light layout from
	 * the theme, and topic cards use the layout passed in as itemLayoutId.
	 */
	public class TopicAdapter extends ArrayAdapter<TopicItem> {
		public LayoutInflater inflater;

		public int itemLayoutId;

		public ApplicationContext appContext;

		/**
		 * One recycling pool per row kind. getItemViewType returns the ItemType ordinal, and
		 * ListView requires that value to be below this count.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Keying recycling on the row kind means getView only receives convertViews inflated for
		 * the same kind it is about to bind.
		 */
		@Override
		public int getItemViewType(int position) {
			TopicItem topicItem = adapter.getItem(position);
			return topicItem.type.ordinal();
		}

		/**
		 * getView never delegates to ArrayAdapter, so rows are inflated from itemLayoutId or the
		 * forum card layouts, not from the resource handed to super.
		 */
		public TopicAdapter(Context context, int resource, List<TopicItem> topics, int itemLayoutId) {
			super(context, resource, topics);

			appContext = (ApplicationContext) context.getApplicationContext();
			this.itemLayoutId = itemLayoutId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Binds one row; forum and topic rows share the holder class but fill different fields. An
		 * exception during binding is logged, and the convertView is still returned, possibly only
		 * partly bound.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == TopicItem.ItemType.Forum.ordinal()) {
				try {
					TopicViewHolder holder = null;
					// A newly inflated row gets a fresh holder stored as its tag; a recycled row
					// of the same type reuses the holder it already carries.
					if (convertView == null) {
						if (appContext.themeManager.isDarkTheme())
							convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						else
							convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

						holder = new TopicViewHolder();
						holder.forumIcon = convertView.findViewById(com.just.agentweb.R.id.icon);
						holder.forumItemTitle = convertView.findViewById(com.just.agentweb.R.id.title);
						convertView.setTag(holder);
					} else
						holder = (TopicViewHolder) convertView.getTag();

					TopicItem data = adapter.getItem(position);
					holder.forumItemTitle.setText(data.forumTitle);
					if (appContext.themeManager.isDarkTheme()) {
						// A forum row uses the footer colour only when read tracking is on, the
						// user is signed in and the item is unread; otherwise it uses the title
						// colour. For subscribed forums, read is copied from the forum's
						// subscribed flag in onPostExecute.
						if (module.isReadTrackingEnabled() && module.isSignedIn() && !data.read) {
							holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (module.isReadTrackingEnabled() && module.isSignedIn() && !data.read) {
							holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			} else {
				try {
					TopicViewHolder holder = null;
					if (convertView == null) {
						convertView = inflater.inflate(itemLayoutId, null, false);
						holder = new TopicViewHolder();
						holder.topicTitle = convertView.findViewById(R.id.topictitle);
						holder.replyCount = convertView.findViewById(R.id.reply_num);
						holder.replyIcon = convertView.findViewById(R.id.reply_icon);
						holder.breaker = convertView.findViewById(R.id.breaker);
						holder.likeCount = convertView.findViewById(R.id.like_num);
						holder.likeIcon = convertView.findViewById(R.id.like_icon);
						holder.breaker3 = convertView.findViewById(R.id.breaker3);
						holder.viewCount = convertView.findViewById(R.id.view_num);
						holder.viewIcon = convertView.findViewById(R.id.view_icon);
						holder.breaker2 = convertView.findViewById(R.id.breaker2);
						holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);

						holder.authorName = convertView.findViewById(R.id.topicauthor);
						holder.shortContent = convertView.findViewById(R.id.shortcontent);
						holder.topicTime = convertView.findViewById(R.id.topictime);
						holder.avatar = convertView.findViewById(R.id.usericon);
						holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
						holder.announcementIcon = convertView.findViewById(R.id.topic_ann);
						holder.closeIcon = convertView.findViewById(R.id.close);

						holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = convertView.findViewById(R.id.forumtitle);
						convertView.setTag(holder);
					} else
						holder = (TopicViewHolder) convertView.getTag();

					TopicItem data = adapter.getItem(position);
					if (appContext.themeManager.isDarkTheme()) {
						// The topic title follows the same unread rule as forum rows: footer
						// colour only when read tracking is on, the user is signed in and the
						// topic is unread.
						if (module.isReadTrackingEnabled() && module.isSignedIn() && !data.read)
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						else
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						if (module.isReadTrackingEnabled() && module.isSignedIn() && !data.read)
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						else
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
					// Both branches set the flag because rows are recycled: a view that last
					// showed an ignored topic has its strike-through cleared here.
					if (data.strikethrough)
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					else
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					holder.topicTitle.setText(data.title);

					// Author, counts, time and excerpt always use the footer colour of the current
					// theme, whatever the read state.
					if (appContext.themeManager.isDarkTheme()) {
						holder.authorName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.authorName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					// The author falls back from authorName to authorNameAlt to authorNameAlt2.
					// When all three are null the text is cleared, so a recycled row shows no
					// stale name.
					String authorName = data.authorName;
					if (authorName == null)
						authorName = data.authorNameAlt;
					if (authorName == null)
						authorName = data.authorNameAlt2;
					if (authorName == null)
						holder.authorName.setText("");
					else
						holder.authorName.setText(authorName);

					// A count of zero or less hides both the number and its icon. For example, a
					// viewCount of 0 hides view_num and view_icon, and the separator logic below
					// then counts them as absent.
					if (data.viewCount > 0) {
						holder.viewCount.setText(String.valueOf(data.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}
					if (data.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(data.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					// The like group also hides its own separator, breaker3, so no stray divider
					// remains when likeCount is 0.
					if (data.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(data.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}

					// The created date is preferred, and the updated date is used when it is
					// missing. Dates from today use DateUtils.formatRelative and older ones use
					// formatDate, both in the device's default time zone.
					Date topicTime = data.createdDate;
					if (topicTime == null)
						topicTime = data.updatedDate;
					if (topicTime != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						if (DateUtils.isSameDay(topicTime, new Date()))
							holder.topicTime.setText(DateUtils.formatRelative(
									appContext, topicTime, TimeZone.getDefault()));
						else
							holder.topicTime.setText(DateUtils.formatDate(
									appContext,
									topicTime,
									TimeZone.getDefault()));
					} else {
						// The time view stays VISIBLE, with empty text, even when there is no
						// date, so the separator count below always includes it.
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}
					if (data.shortContent != null && data.shortContent.length() > 0) {
						holder.shortContent.setText(data.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else
						holder.shortContent.setVisibility(View.GONE);

					// A non-empty avatarUrl is parsed and loaded by the drawee view. Otherwise a
					// theme-matched default avatar resource is shown.
					if (data.avatarUrl != null && data.avatarUrl.length() > 0) {
						Uri uri = Uri.parse(data.avatarUrl);
						holder.avatar.setImageURI(uri);
					} else {
						if (appContext.themeManager.isDarkTheme())
							holder.avatar.setImageResource(R.drawable.default_avatar_dark);
						else
							holder.avatar.setImageResource(R.drawable.default_avatar_light);
					}

					if (data.closed)
						holder.closeIcon.setVisibility(View.VISIBLE);
					else
						holder.closeIcon.setVisibility(View.GONE);

					if (data.sticky)
						holder.stickyIcon.setVisibility(View.VISIBLE);
					else
						holder.stickyIcon.setVisibility(View.GONE);

					if (data.announcement)
						holder.announcementIcon.setVisibility(View.VISIBLE);
					else
						holder.announcementIcon.setVisibility(View.GONE);

					// The two separators start hidden and are then shown by how many of replies,
					// views and time are visible. With all three visible, both show. With replies
					// 5, views 0 and time present, the count is 2 but not the reply-and-view pair,
					// so only breaker2 shows. A count of 0 or 1 leaves both hidden.
					holder.breaker.setVisibility(View.GONE);
					holder.breaker2.setVisibility(View.GONE);
					int breakerCount = 0;
					if (holder.replyCount.getVisibility() == View.VISIBLE)
						breakerCount++;
					if (holder.viewCount.getVisibility() == View.VISIBLE)
						breakerCount++;
					if (holder.topicTime.getVisibility() == View.VISIBLE)
						breakerCount++;
					if (breakerCount == 3) {
						holder.breaker.setVisibility(View.VISIBLE);
						holder.breaker2.setVisibility(View.VISIBLE);
					} else if (breakerCount == 2) {
						if (holder.replyCount.getVisibility() == View.VISIBLE &&
								holder.viewCount.getVisibility() == View.VISIBLE &&
								holder.topicTime.getVisibility() == View.GONE) {
							holder.breaker.setVisibility(View.VISIBLE);
							holder.breaker2.setVisibility(View.GONE);
						} else {
							holder.breaker.setVisibility(View.GONE);
							holder.breaker2.setVisibility(View.VISIBLE);
						}
					}

					if (data.subscribed)
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					else
						holder.subscribeIcon.setVisibility(View.GONE);
				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			}

			return convertView;
		}
	}

	/**
	 * Loads the next page for the current displayMode; each load creates a new instance.
	 * doInBackground stores its results in the task's fields, and onPostExecute merges them into
	 * the adapter and advances pageIndex.
	 */
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * Filled by doInBackground. forums is set only in Subscribed mode on the first page;
		 * stickyTopics and announcementTopics only in Browse mode on the first page.
		 */
		public List<TopicData> topics;
		public List<ForumItem> forums;
		public List<TopicData> stickyTopics;
		public List<TopicData> announcementTopics;

		/**
		 * API-level status, separate from the Boolean result. It turns false when a StartedBy or
		 * RepliedBy response reports failure, and errorMessage then holds that response's message.
		 * The Boolean result is false only when doInBackground threw.
		 */
		public boolean success = true;
		public String errorMessage;

		public LoadTopicsTask() {
		}

		@Override
		public void onPreExecute() {
			// Setting loading stops the scroll listener from starting another page. The spinner
			// appears only for an empty list; later pages rely on the footer row instead.
			loading = true;

			if (adapter == null || adapter.getCount() == 0)
				showProgress();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// On the first load pageIndex is -1, so start is 0, which also triggers the extra
				// first-page requests below.
				int start = pageIndex + 1;

				//make sure ForumList is loaded
				if (module.items == null) {
					appContext.forumRepository.loadForumList(moduleId);
				}
				// Module details are fetched while topicList is null. If the repository has no
				// session, it first logs in with the stored username and password.
				if (module.topicList == null) {
					//make sure app is signed in
					if (!appContext.forumRepository.isLoggedIn()) {
						String username = appContext.authHelper.getUsername(module);
						String password = appContext.authHelper.getPassword(module);
						appContext.forumRepository.login(username, password);
					}
					appContext.forumRepository.loadModuleDetails(moduleId);
				}

				if (displayMode == DisplayMode.Browse) {
					// Sticky (TOP) and announcement (ANN) topics are requested only with the first
					// page, using the same start and pageSize; the plain list passes an empty
					// type.
					if (start == 0) {
						stickyTopics = appContext.forumRepository.getTopics(moduleId, forumId, start, pageSize, "TOP");
						announcementTopics = appContext.forumRepository.getTopics(moduleId, forumId, start, pageSize, "ANN");
					}
					topics = appContext.forumRepository.getTopics(moduleId, forumId, start, pageSize, "");

				} else if (displayMode == DisplayMode.Subscribed) {
					topics = appContext.forumRepository.getSubscribedTopics(moduleId, start, pageSize);
					// Only the first page marks subscriptions as seen and fetches the subscribed
					// forums; onPostExecute shows those forums as rows above the topics.
					if (start == 0) {
						appContext.forumRepository.markSubscriptionsSeen(moduleId);
						forums = appContext.forumRepository.getSubscribedForums(moduleId);
					}
				} else if (displayMode == DisplayMode.Participated) {
					topics = appContext.forumRepository.getParticipatedTopics(moduleId, start, pageSize, userName, userId);
				} else if (displayMode == DisplayMode.Unread) {
					topics = appContext.forumRepository.getUnreadTopics(moduleId, start, pageSize);
				} else if (displayMode == DisplayMode.Timeline) {
					topics = appContext.forumRepository.getTimelineTopics(moduleId, start, pageSize);
				} else if (displayMode == DisplayMode.StartedBy) {
					// StartedBy and RepliedBy return everything in one response, so hasMore is
					// cleared and the scroll listener never asks for more. A null response leaves
					// topics null, and onPostExecute shows the empty view for that.
					ForumApi.ForumPageResult<List<TopicData>> response = appContext.forumRepository.getStartedByTopics(moduleId, userName, userId);
					if (response != null) {
						topics = response.data;
						success = response.success;
						errorMessage = response.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.RepliedBy) {
					ForumApi.ForumPageResult<List<TopicData>> response = appContext.forumRepository.getRepliedByTopics(moduleId, userName, userId);
					if (response != null) {
						topics = response.data;
						success = response.success;
						errorMessage = response.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.Search)
					topics = appContext.forumRepository.searchTopics(moduleId, start, pageSize, searchQuery);

				// A mode not matched above leaves topics null but still returns true.
				return true;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return false;
			}
		}

		/**
		 * Runs on the main thread. The parameter shadows the field: this.success is the API-level
		 * flag, and success is the task's Boolean result.
		 */
		@Override
		public void onPostExecute(Boolean success) {

			try {
				// Whatever the result, this load is over, so scrolling may ask for a page again.
				loading = false;
				// Nothing is touched once the fragment is detached; loading has already been
				// cleared, so a later load can still start.
				if (!isAdded()) return;

				// An API failure keeps the pages already shown and shows the empty view only when
				// the adapter is empty. pageIndex is not advanced, so the next attempt passes the
				// same start.
				if (!this.success) {
					if (!TextUtils.isEmpty(errorMessage))
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					fadeOutProgress();
					return;
				}

				// When the background work threw, the list is hidden and the empty view shown,
				// even if earlier pages were on screen.
				if (success == null || !success) {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();

					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					fadeOutProgress();
					return;
				}

				// With neither topics nor forums, pageIndex stays put and the empty view is shown.
				if (topics == null && forums == null) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					fadeOutProgress();
					return;
				}
				// pageIndex now names the page just appended; 0 means this was the first
				// successful load.
				pageIndex++;

				// Each sticky or announcement topic that isn't ignored is flagged and inserted at
				// index 0. Announcements therefore end up above sticky topics, and each group sits
				// in reverse of its fetched order. Example: stickies A, B then announcement X give
				// X, B, A, followed by the plain topics.
				if (pageIndex == 0) {
					if (stickyTopics != null && stickyTopics.size() > 0) {
						for (TopicData topic : stickyTopics) {
							if (topic.ignored) continue;
							topic.sticky = true;
							topics.add(0, topic);
						}
					}
					if (announcementTopics != null && announcementTopics.size() > 0) {
						for (TopicData topic : announcementTopics) {
							if (topic.ignored) continue;
							topic.announcement = true;
							topics.add(0, topic);
						}
					}
				}

				// Forum rows come first, followed by one Topic row per TopicData with its fields
				// copied across. ignored becomes strikethrough, and localFlag is copied into
				// commentCount.
				List<TopicItem> topicItems = new ArrayList<TopicItem>();

				if (forums != null && forums.size() > 0) {
					for (ForumItem forum : forums) {
						TopicItem topicItem = new TopicItem();
						topicItem.type = TopicItem.ItemType.Forum;
						topicItem.forumId = forum.forumId;
						topicItem.forumTitle = forum.title;
						topicItem.read = forum.subscribed;
						topicItems.add(topicItem);
					}
				}

				for (TopicData topic : topics) {
					TopicItem topicItem = new TopicItem();
					topicItem.type = TopicItem.ItemType.Topic;
					topicItem.forumId = topic.forumId;
					topicItem.topicId = topic.topicId;
					topicItem.title = topic.title;
					topicItem.sticky = topic.sticky;
					topicItem.announcement = topic.announcement;
					topicItem.closed = topic.closed;
					topicItem.strikethrough = topic.ignored;
					topicItem.replyCount = topic.replyCount;
					topicItem.read = topic.read;
					topicItem.viewCount = topic.viewCount;
					topicItem.authorName = topic.authorName;
					topicItem.authorNameAlt = topic.authorNameAlt;
					topicItem.authorNameAlt2 = topic.authorNameAlt2;
					topicItem.likeCount = topic.likeCount;
					topicItem.createdDate = topic.createdDate;
					topicItem.updatedDate = topic.updatedDate;
					topicItem.shortContent = topic.shortContent;
					topicItem.avatarUrl = topic.avatarUrl;
					topicItem.subscribed = topic.subscribed;
					topicItem.userId = topic.userId;
					topicItem.threadTag = topic.threadTag;
					topicItem.flagged = topic.flagged;
					topicItem.ownerTag = topic.ownerTag;
					topicItem.commentCount = topic.localFlag;
					topicItem.tagX = topic.tagX;
					topicItem.tagY = topic.tagY;
					topicItems.add(topicItem);
				}

				// The first successful load creates the adapter around topicItems, choosing dark
				// or light topic cards; later loads append to it. setAdapter is repeated when the
				// list has none, as happens when the view was rebuilt while this task was running.
				if (adapter == null) {
					if(appContext.themeManager.isDarkTheme()) {
						adapter = new TopicAdapter(
								appContext,
								R.layout.forum_topic,
								topicItems,
								R.layout.forum_topic_item_card_dark);
					} else {
						adapter = new TopicAdapter(
								appContext,
								R.layout.forum_topic,
								topicItems,
								R.layout.forum_topic_item_card_light);
					}

					listView.setAdapter(adapter);
				} else {
					adapter.addAll(topicItems);
					if (listView.getAdapter() == null)
						listView.setAdapter(adapter);
				}

				// A short page marks the end. With pageSize 20, a page of 20 keeps hasMore, while
				// 13 clears it and removes the footer. On the first Browse page, the inserted
				// sticky and announcement topics count toward this size.
				if (topics.size() < pageSize)
					hasMore = false;
				if (!hasMore)
					listView.removeFooterView(footerView);
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After the first page, the list moves to the first row below the header.
				if (pageIndex == 0)
					listView.setSelectionAfterHeaderView();

				loading = false;

				fadeOutProgress();
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Flips the subscription of the topic at a list position. The position counts headers, so the
	 * adapter index is position - headerCount. onPreExecute cancels the task for a null item or a
	 * non-topic row.
	 */
	public class SubscribeToggleTask extends BackgroundTask<Void, Void, ApiResponse.ActionResult> {
		public int position;
		public TopicItem topicItem;

		public SubscribeToggleTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			ForumTopicFragment.this.showProgress();

			try {
				// The progress bar is already showing when the task is cancelled here, and nothing
				// in this class fades it out on that path.
				topicItem = adapter.getItem(position - headerCount);
				if (topicItem == null) {
					cancel(false);
					return;
				}
				if (topicItem.type != TopicItem.ItemType.Topic) {
					cancel(false);
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

		@Override
		public ApiResponse.ActionResult doInBackground(Void... params) {
			try {
				ApiResponse.ActionResult result = null;
				// The local flag is flipped before the request returns; onPostExecute restores it
				// when the request fails.
				if (topicItem.subscribed) {
					topicItem.subscribed = false;
					result = appContext.forumRepository.unsubscribeTopic(moduleId, topicItem.topicId);
				} else {
					topicItem.subscribed = true;
					result = appContext.forumRepository.subscribeTopic(moduleId, topicItem.topicId);
				}
				return result;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return null;
			}
		}

		/**
		 * On failure or exception the local flag is flipped back and the list redrawn, showing the
		 * server message when there is one and the generic message otherwise. On success the row
		 * stays as toggleSubscribe already drew it.
		 */
		@Override
		public void onPostExecute(ApiResponse.ActionResult result) {
			ForumTopicFragment.this.fadeOutProgress();

			if (result == null || !result.success) {
				topicItem.subscribed = !topicItem.subscribed;
				adapter.notifyDataSetChanged();
				if (result != null && !TextUtils.isEmpty(result.errorMessage))
					Toast.makeText(appContext, result.errorMessage, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(appContext, appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Takes an adapter index, not a list position, and opens that row's forum with "-1" as the
	 * topic id.
	 */
	public final void openForumItem(int position) {
		try {
			TopicItem topicItem = adapter.getItem(position);
			openForumScreen(moduleId, topicItem.forumId, "-1");
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Takes an adapter index. Forum rows and null items are ignored. A topic row is stored in
	 * appContext.navigationState.selectedTopic before its ids go to the hosting activity.
	 */
	public final void openTopic(int position) {
		try {
			TopicItem topicItem = adapter.getItem(position);
			if (topicItem == null) return;
			if (topicItem.type != TopicItem.ItemType.Topic) return;
			appContext.navigationState.selectedTopic = topicItem;
			listener.onForumSelected(moduleId, topicItem.forumId, topicItem.topicId);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Fades the progress bar out and sets it GONE when the animation ends; it does nothing while
	 * getView is null.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				final ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Makes the progress bar visible at once, with no fade; any failure is caught and logged.
	 */
	public final void showProgress() {
		try {
			final ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * A fade alone doesn't change a view's visibility, so this listener sets the bar GONE when the
	 * fade ends.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws a ClassCastException naming the activity when it does not implement
		// ForumSelectionListener, which openTopic relies on.
		super.onAttach(activity);

		try {
			listener = (ForumSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ForumSelectionListener");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every fragment in the activity receives context item callbacks, so an invisible one
		// returns false to leave the item to the visible one. info.position counts headers;
		// toggleSubscribe and shareTopic subtract headerCount themselves. The three jump items are
		// consumed with no action.
		if (!getUserVisibleHint())
			return false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		try {
			if (item.getItemId() == R.id.menu_toggle_subscribe) {
				toggleSubscribe(info.position);
				return true;
			} else if (item.getItemId() == R.id.menu_share) {
				shareTopic(info.position);
				return true;
			} else if (item.getItemId() == R.id.menu_jump_to_original_post)
				return true;
			else if (item.getItemId() == R.id.menu_jump_to_first_unread)
				return true;
			else if (item.getItemId() == R.id.menu_jump_to_most_recent)
				return true;
			else
				return super.onContextItemSelected(item);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests an options menu. mainActivity stays null under other hosts, and
		// onUpOrCancelMotionEvent then skips toolbar hiding.
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity)
			mainActivity = (MainActivity) getActivity();
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		// Titles the menu with the long-pressed topic's title, subtracting headerCount from the
		// list position. The subscribe toggle is hidden while the module is not signed in.
		super.onCreateContextMenu(menu, v, menuInfo);

		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			TopicItem topicItem = adapter.getItem(info.position - headerCount);
			if (topicItem.title != null)
				menu.setHeaderTitle(topicItem.title);

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);
			MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
			if (!module.isSignedIn())
				subscribeItem.setVisible(false);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Search shows only when the module is signed in or searchable and the host is
		// MainActivity, which also gets the search view wired. New thread and the floating button
		// appear only in Browse mode, and the menu's own subscribe toggle is always hidden.
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);

		try {
			searchMenuItem = menu.findItem(R.id.menu_search);
			if (appContext.searchSettings.getSearchMode() == 1)
				searchMenuItem.setVisible(true);
			if (!module.isSignedIn() && !module.isSearchable())
				searchMenuItem.setVisible(false);
			else {
				searchMenuItem.setVisible(true);

				// get the SearchView and set the searchable configuration
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					initSearchView();

					searchMenuItem.setVisible(true);
				} else
					searchMenuItem.setVisible(false);
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem menuItemNewThread = menu.findItem(R.id.menu_new_thread);
			if (displayMode == DisplayMode.Browse)
				menuItemNewThread.setVisible(true);
			else
				menuItemNewThread.setVisible(false);
			fabShown = displayMode == DisplayMode.Browse;
			if (fabShown)
				fab.show(false);
			else
				fab.hide(false);

			// A contrast colour of white gets white icons. Any other action bar colour gets grey icons.
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);

				menuItemNewThread.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, menuItemNewThread, com.just.agentweb.R.color.white);

				searchMenuItem.setIcon(R.drawable.magnify);
				IconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshItem, R.color.grey600);

				menuItemNewThread.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, menuItemNewThread, R.color.grey600);

				searchMenuItem.setIcon(R.drawable.magnify);
				IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}

			MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
			toggleSubscribeItem.setVisible(false);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so no container layout params are applied to the root view.
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh resets paging and reloads only when no load is running; in Subscribed mode it
		// calls clearSubscriptions first. The footer is re-added when the list has none, and
		// hasMore is reset so scrolling can page again.
		if (item.getItemId() == R.id.menu_refresh) {
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (displayMode == DisplayMode.Subscribed)
					appContext.forumRepository.clearSubscriptions(moduleId);
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footerView);
				hasMore = true;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} else if (item.getItemId() == R.id.menu_new_thread) {
			if (!module.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(intent, 4);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh is re-enabled each time the menu is prepared.
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		refreshItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Wires the activity's app_bar_search view to expand the search action view; that view is
		// shown only when the search mode is 2.
		appContext.analytics
				.trackFeature(FeatureName.FeedArticleView);

		TextView searchToggle = getActivity().findViewById(R.id.app_bar_search);
		if (searchToggle != null) {
			searchToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});
			if (appContext.searchSettings.getSearchMode() == 2)
				searchToggle.setVisibility(View.VISIBLE);
			else
				searchToggle.setVisibility(View.GONE);
		}
		this.setMenuVisibility(true);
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

		// The swipe container reacts to pulls on both the list and the empty view, so a refresh
		// works when nothing is shown.
		swipeRefresh = view
				.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(
				android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// The spinner is placed below the action bar plus 50dp. Example: a 112px bar with 50dp at
		// density 2 (100px) gives start 212, so the spinner runs from 212 + startMargin to 212 +
		// endMargin.
		int start = getActionBarHeight() + DensityUtils.dpToPx(getContext(), 50);
		int end = start + endMargin;
		swipeRefresh.setProgressViewOffset(false, start + startMargin, end);
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		if (appContext.themeManager.isDarkTheme())
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		else
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
	}

	/**
	 * Links the search view to the activity's searchable configuration when the search service is
	 * available, and routes query and close events to this fragment.
	 */
	public final void initSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public boolean onClose() {
		// Returning false lets the SearchView clear and iconify itself as usual.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Returning false leaves typing to the SearchView; the list is not filtered live.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Opens ForumSearchActivity with the query and module, then collapses the expanded search
		// item. Returning true marks the submit handled, so the SearchView launches no search of
		// its own.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
			searchMenuItem.collapseActionView();
		return true;
	}

	@Override
	public void onRefresh() {

		// The swipe spinner stops after one second, however long the load takes, while the
		// progress bar tracks the real load.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		// Same reset-and-reload as the refresh menu item, including the guard against starting
		// while a load runs.
		if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
			if (displayMode == DisplayMode.Subscribed)
				appContext.forumRepository.clearSubscriptions(moduleId);
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			pageIndex = -1;
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(footerView);
			hasMore = true;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onViewCreated and again each time the view is rebuilt for the same fragment
		// instance. Field state such as adapter, loadTask and pageIndex therefore survives and is
		// reattached rather than reloaded.
		super.onActivityCreated(savedInstanceState);

		try {
			Bundle bundle = getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			userName = bundle.getString("ARG_USER_NAME");
			userId = bundle.getString("ARG_USER_ID");
			searchQuery = bundle.getString("ARG_SEARCH_QUERY");
			// Marks this module active before its state is read from the repository.
			appContext.moduleManager.setActiveModule(moduleId);

			module = appContext.forumRepository.getForumModule(moduleId);

			displayMode = (DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
			if (bundle.containsKey("ARG_FORUM_ID")) {
				forumId = bundle.getString("ARG_FORUM_ID");
			}

			View rootview = getView();

			emptyView = rootview.findViewById(R.id.empty);
			listView = rootview.findViewById(R.id.list);
			headerCount = 0;
			// Header view for toolbar
			if (getActivity() instanceof ForumSearchActivity ||
					getActivity() instanceof MainActivity) {
				headerCount = 1;
				// The header is the action bar height plus 4dp, or plus 54dp in MainActivity.
				// Example at density 2 with a 112px bar: 112 + 108 = 220px in MainActivity.
				int spacerDp = 4;
				if (getActivity() instanceof MainActivity)
					spacerDp = 50 + 4;

				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						getActionBarHeight() + DensityUtils.dpToPx(appContext, spacerDp)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}

			listView.setScrollViewCallbacks(this);

			fab = rootview.findViewById(R.id.float_action_button);
			// An unparseable theme colour is logged and the button keeps its default colours. The
			// pressed colour is the normal colour darkened by 0.20.
			try {
				fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
				fab.setColorPressed(ColorBlender.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.20));
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			if (fabShown) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}
			// Same sign-in or new-topic choice as the new thread menu item, using request code 4.
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!module.isSignedIn()) {
						Intent intent = new Intent(appContext, ForumSignInActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						appContext.startActivity(intent);
					} else {
						Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						intent.putExtra("ARG_FORUM_ID", forumId);
						startActivityForResult(intent, 4);
					}
				}
			});

			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);

			// Long presses on list rows open the menu built in onCreateContextMenu.
			registerForContextMenu(listView);

			if (appContext.themeManager.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			else
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
				                        int position, long id) {

					//position includes the header views, so headerCount is subtracted for the adapter
					TopicItem topic = (TopicItem) parent
							.getItemAtPosition(position);
					// The loading footer has no item.
					if (topic == null) return;

					if (topic.type == TopicItem.ItemType.Forum)
						openForumItem(position - headerCount);
					else
						openTopic(position - headerCount);
				}

			});

			// Starts the next page once the last row, footer included, is on screen, while more
			// pages exist, nothing is loading and the previous task has finished. Example: first
			// visible 20 with 3 visible and 23 total gives 20 + 3 = 23, which triggers a load. A
			// null loadTask never starts one here.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
						if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
							loadTask = new LoadTopicsTask();
							loadTask.execute();
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});

			// A new footer is inflated on each view build so it belongs to the current list. After
			// a rebuild with every page already loaded, no footer is added.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}
			// A first creation starts loading. A rebuilt view reattaches the existing adapter only
			// once the earlier load has finished; a running task's onPostExecute sets the adapter
			// itself.
			if (loadTask == null) {
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			} else if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
					listView.setAdapter(adapter);
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A RESULT_FIRST_USER reply from the new-topic screen clears the list and reloads from the
		// first page, without checking for a running load.
		if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			pageIndex = -1;
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(footerView);
			hasMore = true;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	/**
	 * A forum that is neither root nor a parent opens in a new ForumTopicFragment in Browse mode;
	 * root forums and forums with children open ForumBrowseFragment. Both replace a frame through
	 * the parent fragment's child manager and add a back-stack entry. The two screens take
	 * different argument keys.
	 */
	public void openForumScreen(Long moduleId, String forumId, String topicId) {
		try {
			ForumModule module = appContext.forumRepository.getForumModule(moduleId);
			ForumItem forumItem = appContext.forumRepository.getForumItem(moduleId, forumId);
			if (forumItem == null) return;
			boolean hasSubForums = false;
			// Only non-root forums are scanned: any item in module.items whose parentForumId
			// equals forumId marks this forum as having sub-forums.
			if (!forumItem.isRoot) {
				// a forum listing this one as its parent means it has sub-forums
				for (ForumItem subForum : module.items) {
					if (subForum.parentForumId.equals(forumId)) {
						hasSubForums = true;
						break;
					}
				}
			}
			if (!forumItem.isRoot && !hasSubForums || topicId == forumId) {
				Fragment fragment = new ForumTopicFragment();
				Bundle bundle = new Bundle();
				bundle.putString("ARG_FORUM_ID", forumId);
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);

				fragment.setArguments(bundle);
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
				ft.addToBackStack("ForumTopicFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			} else {
				Fragment fragment = new ForumBrowseFragment();
				Bundle bundle = new Bundle();
				bundle.putString("ForumId", forumId);
				bundle.putLong("ModuleId", moduleId);
				fragment.setArguments(bundle);
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
				ft.addToBackStack("ForumBrowseFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Updates the row's subscribe icon at once, before the task flips the flag. The list position
	 * is used as is for the visible child and minus headerCount for the adapter. Errors as well as
	 * exceptions are caught and logged.
	 */
	public final void toggleSubscribe(int position) {
		try {
			TopicItem topicItem = adapter.getItem(position - headerCount);
			if (topicItem.subscribed)
				getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
			else
				getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);

			SubscribeToggleTask task = new SubscribeToggleTask(position);
			task.execute();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error error) {
			ErrorLogger.logError(error);
		}
	}

	/**
	 * Turns a list position, headers included, into an index among the attached children, and
	 * returns null outside the visible range. Example: first visible 10 and position 12 give child
	 * 2.
	 */
	public final View getChildViewAt(int position) {
		try {
			final int firstListItemPosition = listView.getFirstVisiblePosition();
			final int lastListItemPosition = listView.getLastVisiblePosition();

			if (position < firstListItemPosition || position > lastListItemPosition)
				return null;
			else
				return listView.getChildAt(position - firstListItemPosition);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return null;
	}

	/**
	 * Shares a topic row as plain text through a chooser. The subject is the title, and the body
	 * is the title, a blank line, then the text from ApiResponse.buildShareText. Null items and
	 * forum rows are ignored.
	 */
	public final void shareTopic(int position) {
		try {
			TopicItem topicItem = adapter.getItem(position - headerCount);
			if (topicItem == null) return;
			if (topicItem.type != TopicItem.ItemType.Topic) return;

			String url = ApiResponse.buildShareText(module, topicItem.topicId, topicItem.title, topicItem.forumId, topicItem.announcement);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, topicItem.title);
			intent.putExtra(Intent.EXTRA_TEXT, topicItem.title + "\n\n" + url);
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, getString(R.string.share)));
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error error) {
			ErrorLogger.logError(error);
		}
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scrolling up hides the floating button and, under MainActivity, the toolbars and the
		// app's bars; scrolling down shows them again. Each change happens only when the current
		// state differs, and the button only while fabShown is true.
		if (scrollState == ScrollState.UP) {
			if (fabShown && !fab.isHidden())
				fab.hide(true);
		} else if (scrollState == ScrollState.DOWN) {
			if (fabShown && fab.isHidden())
				fab.show(true);
		}
		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (!mainActivity.areToolbarsHidden()) {
					mainActivity.hideToolbars(null);
					appContext.activityController.hideBars();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (mainActivity.areToolbarsHidden()) {
					mainActivity.showToolbars(null);
					appContext.activityController.showBars();
				}
			}
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll,
	                            boolean dragging) {
	}

	/**
	 * Implemented by the hosting activity, which onAttach checks; openTopic calls it with the
	 * tapped topic's module, forum and topic ids.
	 */
	public interface ForumSelectionListener {
		void onForumSelected(Long moduleId, String forumId, String topicId);
	}
}
