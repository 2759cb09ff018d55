/*
 * Runs the app's sync against a local HTTP server. setUp serves documents from the docs map by
 * path, points the stored feeds at the server and counts update broadcasts. The test changes the
 * served documents between syncs and checks the stored titles and the update count.
 */
package app.feed.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.feed.receiver.FeedActions;
import app.feed.receiver.FeedReceiver;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /**
     * Concurrent because the server's handler thread reads it while the test writes.
     */
    private final Map<String, String> docs = new ConcurrentHashMap<String, String>();
    private HttpServer server;
    private ApplicationContext app;
    private int updates;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = docs.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // the feeds of metadata.json (1: module 1, 2: module 2, 3: module 4) are pointed at this server
        String[] paths = {"/news", "/podcast", "/journal"};
        for (int i = 0; i < paths.length; i++) {
            // FeedId i + 1 gets path i, so feed 1 is /news, feed 2 /podcast and feed 3 /journal.
            app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE FeedId = ?",
                    new Object[]{"http://127.0.0.1:" + server.getAddress().getPort() + paths[i], i + 1});
        }
        // Only counts the broadcasts of feedUpdateAction; onLeaveFeed is left empty.
        app.registerReceiver(new FeedReceiver(new FeedActions() {
            @Override
            public void onFeedUpdated(Intent intent) {
                updates++;
            }

            @Override
            public void onLeaveFeed() {
            }
        }), new IntentFilter(app.feedUpdateAction));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String rss(String... titles) {
        // Builds an RSS 2.0 channel whose item i has the pubDate day 0 followed by i + 1. Up to
        // nine titles get days 01 to 09, and each later title is newer.
        StringBuilder sb = new StringBuilder("<rss version=\"2.0\"><channel><title>News</title>");
        for (int i = 0; i < titles.length; i++) {
            sb.append("<item><title>").append(titles[i]).append("</title><link>http://site.test/").append(titles[i])
                    .append("</link><pubDate>0").append(i + 1).append(" Dec 2026 10:00:00 +0000</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    private void syncAndWait(Long moduleId) throws InterruptedException {
        if (moduleId == null) app.syncManager.syncAll(true); else app.syncManager.syncModule(moduleId, true);
        // Waits up to 500 times, 20 ms apart, for every pending sync to finish, then idles the
        // main looper so the update broadcast arrives before the count is read.
        for (int i = 0; i < 500 && app.getPendingSyncCount() > 0; i++) Thread.sleep(20);
        assertEquals(0, app.getPendingSyncCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // Reads the first page of up to 50 items in the database's order, which the assertions
        // show is newest first.
        for (FeedItem item : app.database.loadAllItems(50, 0)) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void syncStoresOnlyNewItemsOfTheModuleAndSendsTheUpdate() throws Exception {
        docs.put("/news", rss("a", "b"));
        docs.put("/podcast", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Podcast</title><entry><title>p</title>"
                + "<id>p1</id><updated>2026-11-01T00:00:00Z</updated></entry></feed>");
        docs.put("/journal", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item rdf:about=\"j1\"><title>j</title>"
                + "<dc:date>2026-10-01T00:00:00Z</dc:date></item></rdf:RDF>");

        // Only module 1 syncs, so only /news is read: b has the later day, so it comes before a.
        syncAndWait(1L);
        assertEquals(Arrays.asList("b", "a"), titles());
        assertEquals(1, updates);

        docs.put("/news", rss("a", "b", "c"));
        // a and b are not stored again; only c, the newest, is added, with one more update.
        syncAndWait(1L);
        assertEquals(Arrays.asList("c", "b", "a"), titles());
        assertEquals(2, updates);

        // all feeds: the Atom and the RDF feed are read after the RSS parser gave up on them
        syncAndWait(null);
        // p and j carry older dates than the three news items, so they sort after them, and
        // syncing all three feeds adds just one update.
        assertEquals(Arrays.asList("c", "b", "a", "p", "j"), titles());
        assertEquals(3, updates);
    }
}
