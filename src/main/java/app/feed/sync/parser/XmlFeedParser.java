/*
 * Gives the RSS, Atom and RDF parsers one fetch-and-parse routine. parse() downloads the feed
 * link, finds the first element and lets the subclass confirm it is its root. It then clears the
 * feed's items and hands over to readDocument(). Subclasses read with the static helpers:
 * nextChild() steps through the direct children of an element, readText() collects an element's
 * text, and is() matches namespace and local name. setEnclosure() and parseDate() turn attribute
 * and text values into item fields.
 */
package app.feed.sync.parser;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fetches a feed's link over HTTP and reads the document with XmlPullParser into the feed and its
 * items. A document whose root is not of the parser's kind (or no XML at all) gives Failed.
 */
public abstract class XmlFeedParser {
    static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String NS_DC = "http://purl.org/dc/elements/1.1/";
    static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
    static final String NS_MEDIA = "http://search.yahoo.com/mrss/";

    protected final ApplicationContext appContext;

    protected XmlFeedParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** True when the parser stands on the root element of a document of its kind. */
    protected abstract boolean isRoot(XmlPullParser p);

    /** Reads the document from its root element into the feed. */
    protected abstract void readDocument(XmlPullParser p, Feed feed) throws IOException, XmlPullParserException;

    public FeedParseResult parse(Feed feed) throws IOException {
        // A failure to connect or read throws IOException to the caller. Only a final status other
        // than 200, a missing root or malformed XML is turned into Failed.
        HttpURLConnection conn = (HttpURLConnection) new URL(feed.getLink()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new FeedParseResult(FeedParseResult.Status.Failed, null);
            }
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser p = Xml.newPullParser();
                // Namespace processing makes getNamespace() return each element's namespace URI,
                // or "" for unprefixed names with no default namespace, which is what is()
                // compares against.
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the document.
                p.setInput(in, null);
                int ev = p.next();
                // Skips the prolog, comments and whitespace up to the first element; a document
                // with no element reaches END_DOCUMENT and gives Failed below.
                while (ev != XmlPullParser.START_TAG && ev != XmlPullParser.END_DOCUMENT) {
                    ev = p.next();
                }
                if (ev != XmlPullParser.START_TAG || !isRoot(p)) {
                    return new FeedParseResult(FeedParseResult.Status.Failed, null);
                }
                // Cleared only after the root matched, so a Failed caused by a wrong root leaves
                // the feed's items as they were.
                feed.getFeedItems().clear();
                readDocument(p, feed);
                return new FeedParseResult(FeedParseResult.Status.Success, feed);
            }
        } catch (XmlPullParserException ex) {
            return new FeedParseResult(FeedParseResult.Status.Failed, null);
        } finally {
            // Runs on every path, including the early Failed returns and thrown exceptions.
            conn.disconnect();
        }
    }

    /** Moves to the next child element of the element at depth; false at that element's end. */
    static boolean nextChild(XmlPullParser p, int depth) throws IOException, XmlPullParserException {
        int ev;
        // At an END_TAG, getDepth() gives the element's own depth. Example: called on channel at
        // depth 2, a start tag at depth 3 returns true. A grandchild at depth 4 and an END_TAG at
        // 3 are passed over, so a child the caller did not read is skipped whole. The END_TAG at
        // depth 2 returns false.
        while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.END_TAG && p.getDepth() == depth) return false;
            if (ev == XmlPullParser.START_TAG && p.getDepth() == depth + 1) return true;
        }
        return false;
    }

    /** The text of the current element (nested markup dropped), null when empty. */
    static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        StringBuilder sb = new StringBuilder();
        int ev;
        // Text at any depth is collected until this element's own END_TAG; with next(), CDATA
        // sections also arrive as TEXT events.
        while (!((ev = p.next()) == XmlPullParser.END_TAG && p.getDepth() == depth) && ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.TEXT) sb.append(p.getText());
        }
        // Trimming makes whitespace-only content read as null.
        String s = sb.toString().trim();
        return s.isEmpty() ? null : s;
    }

    static boolean is(XmlPullParser p, String namespace, String name) {
        // name is compared first, so an event with a null name simply fails the match.
        return name.equals(p.getName()) && namespace.equals(p.getNamespace());
    }

    /** Reads an enclosure's address, type and length onto the item; an image enclosure is also its image. */
    static void setEnclosure(FeedItem item, String url, String type, String length) {
        // Without an address there is no enclosure at all, and type and length are ignored.
        if (url == null || url.isEmpty()) return;
        item.setEnclosureLink(url);
        item.setEnclosureType(type);
        try {
            // The length is trimmed before parsing, so " 1234 " becomes 1234; a missing or
            // non-numeric length is stored as null.
            item.setEnclosureLength(length == null ? null : Long.valueOf(length.trim()));
        } catch (NumberFormatException ex) {
            item.setEnclosureLength(null);
        }
        // An image enclosure sets the item's image only when none is set, so an earlier thumbnail
        // is kept.
        if (type != null && type.startsWith("image/") && item.getImageLink() == null) {
            item.setImageLink(url);
        }
    }

    /** Dates as RSS (RFC 822) and Atom / Dublin Core (ISO 8601) write them; null when unreadable. */
    static Date parseDate(String s) {
        if (s == null) return null;
        // Order matters: parse(String) succeeds once a leading part of the text matches. Longer
        // forms therefore come before shorter ones, and yyyy-MM-dd is last, or it would read the
        // date and drop the time. Locale.US keeps English day and month names readable whatever
        // the device locale.
        String[] patterns = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(s.trim());
            } catch (ParseException ex) {
                // try the next form
            }
        }
        return null;
    }
}
