/*
 * Exercises ForumRepository, the data layer behind the forum screens, against a ForumServer
 * started fresh for each test from the forum.json resource. Before each test the server takes a
 * free port, and the Forum module found in the app metadata is pointed at it. The tests then call
 * repository methods directly and check the parsed models: the forum tree, topic pages by mode,
 * sign-in, subscriptions, search, posting, conversations and per-user topic lists. Within a test,
 * later checks often rest on server state changed by earlier calls, so their order matters.
 */
package app.forum.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import app.api.ForumApi;
import app.forum.model.ConversationPage;
import app.forum.model.ForumConversation;
import app.forum.model.ForumItem;
import app.forum.model.ForumModule;
import app.forum.model.TopicData;
import stub.forum.ForumServer;

/** The forum rules the screens rest on, through the app's repository against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ForumRepositoryTest {
    private ForumServer server;
    private ForumRepository repo;
    private long moduleId;

    @Before
    public void startServer() throws Exception {
        // Each test builds its own server from the resource, so subscriptions or topics one test
        // adds never reach the next.
        server = new ForumServer(new InputStreamReader(getClass().getResourceAsStream("/forum/forum.json"), StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port, which start returns; the module URL below is
        // built from it.
        int port = server.start(0);
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        repo = app.forumRepository;
        // The module id is not fixed but taken from the first metadata module whose Type is
        // "Forum"; get() throws if there is none.
        moduleId = app.metadata.MetadataModules.stream().filter(m -> "Forum".equals(m.Type)).findFirst().get().Id;
        // The first test shows getForumModule hands back the same module object across calls, so
        // setting url here sends every later repository call for this module to the local server.
        repo.getForumModule(moduleId).url = "http://127.0.0.1:" + port + "/mobiquo/mobiquo.php";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Only ids are kept, so assertions compare membership and order and nothing else.
     */
    private static List<String> ids(List<TopicData> topics) {
        return topics.stream().map(t -> t.topicId).collect(Collectors.toList());
    }

    @Test
    public void forumTreeIsFilledFlatIntoTheSameModule() throws Exception {
        ForumModule module = repo.getForumModule(moduleId);
        // loadForumList fills the module already held rather than replacing it; the six items form
        // one flat list, and their tree shape comes only from parentForumId.
        repo.loadForumList(moduleId);
        assertSame(module, repo.getForumModule(moduleId));
        assertEquals(6, module.items.size());
        assertTrue(repo.getForumItem(moduleId, "1").isRoot);
        assertEquals("2", repo.getForumItem(moduleId, "3").parentForumId);
        assertEquals("-1", repo.getForumItem(moduleId, "6").parentForumId);
        assertEquals("http://127.0.0.1:8082/", repo.getForumItem(moduleId, "6").url);
    }

    @Test
    public void pagingEndsWithAShortPage() throws Exception {
        // Pages are zero-based with five per page, newest first: page 0 is t10 to t6 and page 1
        // holds just t5 and t4, a short page that tells the caller nothing follows.
        List<TopicData> first = repo.getTopics(moduleId, "2", 0, 5, "");
        List<TopicData> second = repo.getTopics(moduleId, "2", 1, 5, "");
        assertEquals(List.of("t10", "t9", "t8", "t7", "t6"), ids(first));
        assertEquals(List.of("t5", "t4"), ids(second));
    }

    @Test
    public void stickiesAndAnnouncementsComeApartFromTopics() throws Exception {
        // The last argument picks the mode: "" gives normal topics, "TOP" stickies and "ANN"
        // announcements, so t1 to t3 never show in the normal pages above.
        assertEquals(List.of("t3", "t2"), ids(repo.getTopics(moduleId, "2", 0, 20, "TOP")));
        assertEquals(List.of("t1"), ids(repo.getTopics(moduleId, "2", 0, 20, "ANN")));
        assertTrue(repo.getTopics(moduleId, "2", 0, 20, "TOP").get(1).closed);
    }

    @Test
    public void loginIsRefusedWithTheServersMessage() throws Exception {
        repo.getForumModule(moduleId);
        // A refused login comes back as a failed result carrying the server's own text, not as an
        // exception, and the repository stays signed out.
        ApiResponse.ActionResult refused = repo.login("alice", "wrong");
        assertFalse(refused.success);
        assertEquals("Wrong user name or password", refused.errorMessage);
        assertFalse(repo.isLoggedIn());

        // signIn takes the module id; on success the server's user id is stored on the module.
        assertTrue(repo.signIn(moduleId, "alice", "secret").success);
        assertTrue(repo.isLoggedIn());
        assertEquals("1", repo.getForumModule(moduleId).userId);
    }

    @Test
    public void subscribeAndUnsubscribeChangeTheServer() throws Exception {
        // Signed out, subscribing fails with the server's message instead of throwing.
        assertEquals("Please sign in", repo.subscribeTopic(moduleId, "t9").errorMessage);
        repo.signIn(moduleId, "alice", "secret");
        assertTrue(repo.subscribeTopic(moduleId, "t9").success);
        // t12 and t5 are already subscribed in the data; t9 is listed between them in the server's
        // order.
        assertEquals(List.of("t12", "t9", "t5"), ids(repo.getSubscribedTopics(moduleId, 0, 20)));
        assertTrue(repo.unsubscribeTopic(moduleId, "t9").success);
        assertEquals(List.of("t12", "t5"), ids(repo.getSubscribedTopics(moduleId, 0, 20)));
    }

    @Test
    public void searchMatchesTitlesAndText() throws Exception {
        // The query's capitals don't stop a match, so matching ignores case.
        assertEquals(List.of("t12"), ids(repo.searchTopics(moduleId, 0, 20, "CRASHES when")));
        assertEquals(List.of("t9"), ids(repo.searchTopics(moduleId, 0, 20, "tabs")));
    }

    @Test
    public void aNewTopicIsListedFirst() throws Exception {
        repo.signIn(moduleId, "bob", "hunter2");
        // The topic is posted to forum 5 as the signed-in user and comes back first on page 0,
        // with that user as author.
        assertTrue(repo.newTopic(moduleId, "5", "Export to a file", "How?").success);
        TopicData topic = repo.getTopics(moduleId, "5", 0, 20, "").get(0);
        assertEquals("Export to a file", topic.title);
        assertEquals("bob", topic.authorName);
    }

    @Test
    public void conversationsArePagedWithTheRawUsersMap() throws Exception {
        repo.signIn(moduleId, "alice", "secret");
        // With arguments 1, 1 the list starts with the meetup conversation; 2, 1 gives an empty
        // list rather than a failure.
        ForumApi.ForumPageResult<ConversationPage> page = repo.getConversations(moduleId, 1, 1);
        assertTrue(page.success);
        ForumConversation c1 = page.data.conversations.get(0);
        assertEquals("Meetup next week", c1.title);
        // users keeps the raw map decoded from the response: keyed by the author id, each value a
        // HashMap whose "username" is a byte array, not a String.
        assertArrayEquals("bob".getBytes(), (byte[]) ((HashMap<?, ?>) c1.users.get(c1.author)).get("username"));
        assertEquals(0, repo.getConversations(moduleId, 2, 1).data.conversations.size());
    }

    @Test
    public void anUnknownUsersTopicsFailWithTheServersMessage() throws Exception {
        // An unknown user gives a failed result with the server's message; a known user's started
        // topics come back in the server's order.
        ForumApi.ForumPageResult<List<TopicData>> result = repo.getStartedByTopics(moduleId, "nobody", "");
        assertFalse(result.success);
        assertEquals("No such user", result.message);
        assertEquals(List.of("t13", "t11", "t9", "t6"), ids(repo.getStartedByTopics(moduleId, "carol", "").data));
    }
}
