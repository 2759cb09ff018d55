/*
 * Reads an Atom document into the feed: the feed-level title and image, then one FeedItem per
 * entry, through the XmlFeedParser helpers that walk child elements by depth. Elements are matched
 * by Atom namespace and local name, so prefixed and default-namespace documents read alike.
 * Anything unrecognised is skipped together with its whole subtree.
 */
package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Reads Atom documents (root element feed in the Atom namespace, entry). */
public class AtomFeedParser extends XmlFeedParser {
    static final String NS_ATOM = "http://www.w3.org/2005/Atom";

    public AtomFeedParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(XmlPullParser p) {
        return is(p, NS_ATOM, "feed");
    }

    @Override
    protected void readDocument(XmlPullParser p, Feed feed) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            if (is(p, NS_ATOM, "title")) {
                feed.setTitle(readText(p));
            } else if (is(p, NS_ATOM, "logo") || (is(p, NS_ATOM, "icon") && feed.getImageLink() == null)) {
                feed.setImageLink(readText(p));
            } else if (is(p, NS_ATOM, "entry")) {
                feed.getFeedItems().add(readEntry(p, feed));
            }
        }
    }

    private FeedItem readEntry(XmlPullParser p, Feed feed) throws IOException, XmlPullParserException {
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            if (is(p, NS_ATOM, "title")) {
                item.setTitle(readText(p));
            } else if (is(p, NS_ATOM, "id")) {
                item.setGuid(readText(p));
            } else if (is(p, NS_ATOM, "link")) {
                // Attributes are looked up with no namespace, as Atom writes them unprefixed. A
                // link without rel counts as alternate, and when several qualify the last one
                // wins.
                String rel = p.getAttributeValue(null, "rel");
                String href = p.getAttributeValue(null, "href");
                if (rel == null || rel.equals("alternate")) {
                    item.setLink(href);
                } else if (rel.equals("enclosure")) {
                    setEnclosure(item, href, p.getAttributeValue(null, "type"), p.getAttributeValue(null, "length"));
                }
            } else if (is(p, NS_ATOM, "content")) {
                // content always replaces the description and summary fills it only when empty, so
                // content wins in either order.
                item.setDescription(readText(p));
            } else if (is(p, NS_ATOM, "summary")) {
                if (item.getDescription() == null) item.setDescription(readText(p));
            } else if (is(p, NS_ATOM, "published")) {
                // published likewise wins over updated in any order. An unreadable date gives
                // null, which lets a later updated fill it in.
                item.setPubDate(parseDate(readText(p)));
            } else if (is(p, NS_ATOM, "updated")) {
                if (item.getPubDate() == null) item.setPubDate(parseDate(readText(p)));
            } else if (is(p, NS_MEDIA, "thumbnail")) {
                // The thumbnail overrides any image taken earlier from an image enclosure.
                item.setImageLink(p.getAttributeValue(null, "url"));
            }
        }
        return item;
    }
}
