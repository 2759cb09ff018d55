/*
 * Checks the three XML feed parsers against a small HTTP server on the loopback address. The
 * server serves fixed documents by request path. The test builds a feed whose link points at one
 * path and hands it to each parser. The RSS, Atom and RDF documents carry the same channel and
 * items in each format's own markup, so one set of expected values fits every parser. Each parser
 * must also report Failed for another format and for an HTML page.
 */
package app.feed.sync.parser;

import static org.junit.Assert.assertEquals;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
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
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /**
     * Shared by the documents and the assertions, so each parser must carry the enclosure address
     * through unchanged.
     */
    private static final String ENCLOSURE = "http://media.test/1.mp3";
    /**
     * Request path to response body, filled once in the static block and only read after that.
     */
    private static final Map<String, String> DOCS = new HashMap<String, String>();

    static {
        // The first item fills every field: guid, description, date, thumbnail and enclosure with
        // type and length. The second item has only a title and a link, so it checks that a bare
        // item is still listed.
        DOCS.put("/rss", "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<title>Site</title><image><url>http://site.test/logo.png</url></image>"
                + "<item><title>First</title><link>http://site.test/1</link><guid>g1</guid><description>Text one</description>"
                + "<pubDate>Tue, 08 Dec 2026 10:30:00 +0000</pubDate><media:thumbnail url=\"http://site.test/1.jpg\"/>"
                + "<enclosure url=\"" + ENCLOSURE + "\" type=\"audio/mpeg\" length=\"4279\"/></item>"
                + "<item><title>Second</title><link>http://site.test/2</link></item></channel></rss>");
        // Atom puts the guid in id, the image in logo, and the enclosure in a link with rel
        // enclosure rather than in an element of its own.
        DOCS.put("/atom", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Site</title>"
                + "<logo>http://site.test/logo.png</logo><entry><title>First</title><id>g1</id>"
                + "<link rel=\"alternate\" href=\"http://site.test/1\"/><link rel=\"enclosure\" href=\"" + ENCLOSURE
                + "\" type=\"audio/mpeg\" length=\"4279\"/><summary>Text one</summary><published>2026-12-08T10:30:00Z</published></entry>"
                + "<entry><title>Second</title><link href=\"http://site.test/2\"/></entry></feed>");
        // In RDF the channel, image and items are siblings under the root, and each item's guid
        // comes from its rdf:about attribute.
        DOCS.put("/rdf", "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:enc=\"http://purl.oclc.org/net/rss_2.0/enc#\"><channel rdf:about=\"http://site.test/\"><title>Site</title></channel>"
                + "<image rdf:about=\"http://site.test/logo.png\"><url>http://site.test/logo.png</url></image>"
                + "<item rdf:about=\"g1\"><title>First</title><link>http://site.test/1</link><description>Text one</description>"
                + "<dc:date>2026-12-08T10:30:00Z</dc:date><enc:enclosure rdf:resource=\"" + ENCLOSURE
                + "\" enc:type=\"audio/mpeg\" enc:length=\"4279\"/></item>"
                + "<item rdf:about=\"g2\"><title>Second</title><link>http://site.test/2</link></item></rdf:RDF>");
        // Not a feed at all, so every parser must reject it.
        DOCS.put("/page", "<html><body><p>Not a feed</p></body></html>");
    }

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. feed() then reads the bound port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path under the root from DOCS, with a fixed length taken from the UTF-8
        // bytes.
        server.createContext("/", exchange -> {
            byte[] body = DOCS.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so the next test can start its own.
        server.stop(0);
    }

    /**
     * A bare Feed holding only the link the parser will fetch.
     */
    private Feed feed(String path) {
        Feed feed = new Feed();
        feed.setLink("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return feed;
    }

    @Test
    public void eachParserReadsItsOwnKindAndFailsOnAnother() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        XmlFeedParser[] parsers = {new RssFeedParser(app), new AtomFeedParser(app), new RdfFeedParser(app)};
        String[] paths = {"/rss", "/atom", "/rdf"};
        for (int i = 0; i < parsers.length; i++) {
            FeedParseResult result = parsers[i].parse(feed(paths[i]));
            assertEquals(paths[i], FeedParseResult.Status.Success, result.status());
            assertEquals("Site", result.feed().getTitle());
            assertEquals("http://site.test/logo.png", result.feed().getImageLink());
            assertEquals(2, result.feed().getFeedItems().size());
            FeedItem first = result.feed().getFeedItems().get(0);
            assertEquals("First", first.getTitle());
            assertEquals("http://site.test/1", first.getLink());
            assertEquals("g1", first.getGuid());
            assertEquals("Text one", first.getDescription());
            assertEquals(Instant.parse("2026-12-08T10:30:00Z").toEpochMilli(), first.getPubDate().getTime());
            assertEquals(ENCLOSURE, first.getMediaUrl());
            assertEquals("audio/mpeg", first.getEnclosureType());
            assertEquals(Long.valueOf(4279), first.getEnclosureLength());
            assertEquals("http://site.test/2", result.feed().getFeedItems().get(1).getLink());

            // Rotates the paths with (i + 1) % 3, so RSS gets the Atom document, Atom gets RDF and
            // RDF gets RSS.
            assertEquals(FeedParseResult.Status.Failed, parsers[i].parse(feed(paths[(i + 1) % 3])).status());
            assertEquals(FeedParseResult.Status.Failed, parsers[i].parse(feed("/page")).status());
        }
        // Only the RSS document has a thumbnail, so the item image is checked for that parser
        // alone.
        assertEquals("http://site.test/1.jpg", parsers[0].parse(feed("/rss")).feed().getFeedItems().get(0).getImageLink());
    }
}
