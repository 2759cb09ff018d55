/*
 * Talks to each Forum module's server through one ForumApi per module and turns the returned maps
 * into the app's forum models. getForumModule creates a module's model and its ForumApi together
 * on first use, from the address the app's metadata gives. Every later call for that module goes
 * through them. Each getForumModule call also makes that module the current one, which isLoggedIn
 * and login read. Refused list calls throw, while actions return an ActionResult.
 */
package app.forum.api;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ForumApi;
import app.forum.model.ConversationPage;
import app.forum.model.ForumConversation;
import app.forum.model.ForumItem;
import app.forum.model.ForumModule;
import app.forum.model.TopicData;

import static app.api.ForumApi.bytes;
import static app.api.ForumApi.text;

/**
 * The forum of each Forum module. getForumModule, getForumItem and the clear* calls touch no
 * network; the others call the forum server and are made off the main thread. Pages are page
 * indexes: page 2 of size 20 asks the server for items 40 to 59.
 */
@SuppressWarnings("unchecked")
public class ForumRepository {
    private final ApplicationContext app;
    /**
     * Filled only by getForumModule, together with apis, so a module id in one map always has an
     * entry in the other.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    private final Map<Long, ForumApi> apis = new HashMap<>();
    /**
     * Per-module cache of subscribed forums, filled by getSubscribedForums and dropped by
     * clearSubscriptions.
     */
    private final Map<Long, List<ForumItem>> subscribedForums = new HashMap<>();
    /**
     * Set by every getForumModule call, including the ones made inside api and the loads, so it
     * follows the module used most recently.
     */
    private long currentModuleId;

    public ForumRepository(ApplicationContext app) {
        this.app = app;
    }

    /** The module's one ForumModule, which the loads fill in place. */
    public synchronized ForumModule getForumModule(long moduleId) {
        // Set before the lookup, so even reading a known module makes it the current one.
        currentModuleId = moduleId;
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            module.url = forumAddress(moduleId);
            modules.put(moduleId, module);
            apis.put(moduleId, new ForumApi(module));
        }
        return module;
    }

    public ForumItem getForumItem(long moduleId, String forumId) {
        // A linear scan of the flattened tree. Returns null when the list has not been loaded or
        // was cleared, or when no forum has that id.
        List<ForumItem> items = getForumModule(moduleId).items;
        if (items != null)
            for (ForumItem item : items)
                if (item.forumId.equals(forumId))
                    return item;
        return null;
    }

    /** Fetches the forum tree into the module's items, flattened with parent ids. */
    public void loadForumList(long moduleId) throws Exception {
        Map<String, Object> result = api(moduleId).call("get_forum");
        List<ForumItem> items = new ArrayList<>();
        // The module's list is replaced only after the whole tree is read, so a failed parse
        // leaves the old list in place.
        addForums(items, (Object[]) result.get("forums"));
        getForumModule(moduleId).items = items;
    }

    private void addForums(List<ForumItem> items, Object[] forums) {
        // Depth first: each forum is added before its children, so a parent always comes before
        // them in the flat list.
        for (Object o : forums) {
            Map<String, Object> forum = (Map<String, Object>) o;
            ForumItem item = new ForumItem();
            item.forumId = (String) forum.get("forum_id");
            item.parentForumId = (String) forum.get("parent_id");
            item.title = text(forum.get("forum_name"));
            item.forumTitle = item.title;
            item.isRoot = Boolean.TRUE.equals(forum.get("sub_only"));
            item.url = (String) forum.get("url");
            // Read unless new_post is exactly true, so a missing flag counts as read.
            item.isRead = !Boolean.TRUE.equals(forum.get("new_post"));
            items.add(item);
            if (forum.get("child") != null)
                addForums(items, (Object[]) forum.get("child"));
        }
    }

    /** Whether the module in use is signed in. */
    public boolean isLoggedIn() {
        return getForumModule(currentModuleId).signedIn;
    }

    /** Signs the module in use in; without a user name nothing is sent. */
    public ApiResponse.ActionResult login(String username, String password) throws Exception {
        ForumModule module = getForumModule(currentModuleId);
        // A null or empty user name fails with no message and no network call, and the module's
        // state is left as it was.
        if (username == null || username.isEmpty())
            return new ApiResponse.ActionResult(false, null);
        Map<String, Object> result = api(module.moduleId).call("login", bytes(username), bytes(password));
        ApiResponse.ActionResult action = action(result);
        // Success needs a result of exactly true. A refused login leaves signedIn as it was.
        if (action.success) {
            module.signedIn = true;
            module.userName = text(result.get("username"));
            module.userId = (String) result.get("user_id");
        }
        return action;
    }

    /** Signs the module in and, on success, keeps the credentials for later loads. */
    public ApiResponse.ActionResult signIn(long moduleId, String username, String password) throws Exception {
        ForumModule module = getForumModule(moduleId);
        // login acts on the current module, which the getForumModule call above has just made this
        // one. Keep these two calls in this order.
        ApiResponse.ActionResult result = login(username, password);
        if (result.success)
            app.authHelper.setCredentials(module, username, password);
        return result;
    }

    /** Reads the forum's options (guest search, read tracking); afterwards topicList is set. */
    public void loadModuleDetails(long moduleId) throws Exception {
        Map<String, Object> config = api(moduleId).call("get_config");
        ForumModule module = getForumModule(moduleId);
        module.searchable = Boolean.TRUE.equals(config.get("guest_search"));
        module.readTracking = Boolean.TRUE.equals(config.get("read_tracking"));
        // An empty list marks the details as read. clearTopicCache sets it back to null.
        module.topicList = new ArrayList<>();
    }

    /** Called after a load. The forum state lives in memory, filled in place: nothing to write back. */
    public void updateModule(long moduleId) {
    }

    public void clearModuleCache(long moduleId) {
        // After this, getForumItem returns null until loadForumList runs again.
        getForumModule(moduleId).items = null;
    }

    /** The module's details are read again (and sign-in retried) on the next load. */
    public void clearTopicCache(long moduleId) {
        getForumModule(moduleId).topicList = null;
    }

    public synchronized void clearSubscriptions(long moduleId) {
        subscribedForums.remove(moduleId);
    }

    /** Topics of a forum: mode "" the normal ones, "TOP" the stickies, "ANN" the announcements. */
    public List<TopicData> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // The end index is inclusive: page 0 of size 20 asks for 0 to 19. mode is sent as given.
        return topics(api(moduleId).call("get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode));
    }

    public List<TopicData> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(api(moduleId).call("get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    /** Called when the subscriptions are shown. Nothing here counts unseen subscribed posts, so nothing is reset. */
    public void markSubscriptionsSeen(long moduleId) {
    }

    /** The subscribed forums, kept until clearSubscriptions. */
    public List<ForumItem> getSubscribedForums(long moduleId) throws Exception {
        synchronized (this) {
            // A cache hit returns a copy, so callers cannot change the cached list.
            if (subscribedForums.containsKey(moduleId))
                return new ArrayList<>(subscribedForums.get(moduleId));
        }
        // The network call runs outside the lock. Two first calls at once may both fetch, and the
        // list stored last is the one kept. A refused answer throws and caches nothing.
        Map<String, Object> result = check(api(moduleId).call("get_subscribed_forum"));
        List<ForumItem> forums = new ArrayList<>();
        for (Object o : (Object[]) result.get("forums")) {
            Map<String, Object> forum = (Map<String, Object>) o;
            ForumItem item = new ForumItem();
            item.forumId = (String) forum.get("forum_id");
            item.title = text(forum.get("forum_name"));
            item.forumTitle = item.title;
            item.subscribed = true;
            item.isRead = !Boolean.TRUE.equals(forum.get("new_post"));
            forums.add(item);
        }
        synchronized (this) {
            subscribedForums.put(moduleId, forums);
        }
        return new ArrayList<>(forums);
    }

    public List<TopicData> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // A null user id is sent as an empty string.
        return topics(api(moduleId).call("get_participated_topic", bytes(userName), page * pageSize, page * pageSize + pageSize - 1, "", userId == null ? "" : userId));
    }

    public List<TopicData> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(api(moduleId).call("get_unread_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<TopicData> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(api(moduleId).call("get_latest_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    /** The topics a user started, in one unpaged answer. */
    public ForumApi.ForumPageResult<List<TopicData>> getStartedByTopics(long moduleId, String userName, String userId) throws Exception {
        return userTopics(api(moduleId).call("get_user_topic", bytes(userName), userId == null ? "" : userId));
    }

    /** The topics a user replied in, in one unpaged answer. */
    public ForumApi.ForumPageResult<List<TopicData>> getRepliedByTopics(long moduleId, String userName, String userId) throws Exception {
        return userTopics(api(moduleId).call("get_user_reply_post", bytes(userName), userId == null ? "" : userId));
    }

    /** Topics whose title or text holds the query. */
    public List<TopicData> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(api(moduleId).call("search_topic", bytes(query), page * pageSize, page * pageSize + pageSize - 1));
    }

    public ApiResponse.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return action(api(moduleId).call("subscribe_topic", topicId));
    }

    public ApiResponse.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return action(api(moduleId).call("unsubscribe_topic", topicId));
    }

    public ForumApi.ForumPageResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        Map<String, Object> result = api(moduleId).call("get_conversations", page * pageSize, page * pageSize + pageSize - 1);
        ForumApi.ForumPageResult<ConversationPage> answer = new ForumApi.ForumPageResult<>();
        // Only an explicit false counts as failure, so a missing result is success. On failure,
        // data stays null.
        answer.success = !Boolean.FALSE.equals(result.get("result"));
        answer.message = text(result.get("result_text"));
        if (answer.success) {
            answer.data = new ConversationPage();
            for (Object o : (Object[]) result.get("list")) {
                Map<String, Object> c = (Map<String, Object>) o;
                ForumConversation conversation = new ForumConversation();
                conversation.id = (String) c.get("conv_id");
                conversation.title = text(c.get("conv_subject"));
                conversation.author = (String) c.get("starter_id");
                conversation.users = (HashMap<String, Object>) c.get("participants");
                // Each field is cast directly. A value of another type throws ClassCastException,
                // and the whole page fails.
                conversation.date = (Date) c.get("last_conv_time");
                answer.data.conversations.add(conversation);
            }
        }
        return answer;
    }

    public ApiResponse.ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
        return action(api(moduleId).call("new_topic", forumId, bytes(subject), bytes(text)));
    }

    /** Starts a conversation with one user. */
    public ApiResponse.ActionResult newConversation(long moduleId, String recipient, String subject, String text) throws Exception {
        // The single recipient is sent inside a one-element array.
        return action(api(moduleId).call("new_conversation", new Object[]{bytes(recipient)}, bytes(subject), bytes(text)));
    }

    private synchronized ForumApi api(long moduleId) {
        // Makes sure the module and its ForumApi exist before the map is read, so this never
        // returns null, even for a new id.
        getForumModule(moduleId);
        return apis.get(moduleId);
    }

    /** The forum address that metadata.json gives the module. */
    private String forumAddress(long moduleId) {
        // Takes the first metadata module whose Id matches, or returns null when none does.
        for (MetadataModule m : app.metadata.MetadataModules)
            if (m.Id == moduleId)
                return m.Url;
        return null;
    }

    private static ApiResponse.ActionResult action(Map<String, Object> result) {
        // Unlike check, a missing result counts as failure here: only a real true is success.
        return new ApiResponse.ActionResult(Boolean.TRUE.equals(result.get("result")), text(result.get("result_text")));
    }

    /** A refused call (result false) throws with the server's text. */
    private static Map<String, Object> check(Map<String, Object> result) {
        // Only an explicit false throws. A missing result passes.
        if (Boolean.FALSE.equals(result.get("result")))
            throw new IllegalStateException(text(result.get("result_text")));
        return result;
    }

    private static ForumApi.ForumPageResult<List<TopicData>> userTopics(Map<String, Object> result) {
        ForumApi.ForumPageResult<List<TopicData>> page = new ForumApi.ForumPageResult<>();
        // Same rule as getConversations: only an explicit false fails, and data is filled only on
        // success.
        page.success = !Boolean.FALSE.equals(result.get("result"));
        page.message = text(result.get("result_text"));
        if (page.success)
            page.data = topics(result);
        return page;
    }

    private static List<TopicData> topics(Map<String, Object> result) {
        List<TopicData> topics = new ArrayList<>();
        // Goes through check, so a refused call throws instead of giving an empty list.
        for (Object o : (Object[]) check(result).get("topics")) {
            Map<String, Object> t = (Map<String, Object>) o;
            TopicData topic = new TopicData();
            topic.forumId = (String) t.get("forum_id");
            topic.topicId = (String) t.get("topic_id");
            topic.title = text(t.get("topic_title"));
            topic.authorName = text(t.get("topic_author_name"));
            topic.userId = (String) t.get("topic_author_id");
            topic.avatarUrl = (String) t.get("icon_url");
            topic.shortContent = text(t.get("short_content"));
            topic.createdDate = (Date) t.get("post_time");
            topic.updatedDate = (Date) t.get("last_reply_time");
            // Cast as Integer, so a count of another type throws ClassCastException.
            topic.replyCount = (Integer) t.get("reply_number");
            topic.viewCount = (Integer) t.get("view_number");
            topic.read = !Boolean.TRUE.equals(t.get("new_post"));
            topic.closed = Boolean.TRUE.equals(t.get("is_closed"));
            topic.subscribed = Boolean.TRUE.equals(t.get("is_subscribed"));
            topics.add(topic);
        }
        return topics;
    }
}
