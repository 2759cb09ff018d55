/*
 * Reads an RSS 2.0 document: every channel under rss is read for its title, image url and items,
 * and each item becomes a FeedItem tied to the feed. RSS 2.0 elements have no namespace and are
 * matched with "", which is what namespace processing reports for unprefixed names. Extension
 * elements are matched by their module namespaces.
 */
package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Reads RSS 2.0 documents (root element rss, channel, item). */
public class RssFeedParser extends XmlFeedParser {
    public RssFeedParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(XmlPullParser p) {
        return is(p, "", "rss");
    }

    @Override
    protected void readDocument(XmlPullParser p, Feed feed) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            // Several channels all add to the same feed, and a later channel's title overrides an
            // earlier one.
            if (is(p, "", "channel")) readChannel(p, feed);
        }
    }

    private void readChannel(XmlPullParser p, Feed feed) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            if (is(p, "", "title")) {
                feed.setTitle(readText(p));
            } else if (is(p, "", "image")) {
                int imageDepth = p.getDepth();
                while (nextChild(p, imageDepth)) {
                    // Only the image's url child is used; its other children are passed over by
                    // nextChild().
                    if (is(p, "", "url")) feed.setImageLink(readText(p));
                }
            } else if (is(p, "", "item")) {
                feed.getFeedItems().add(readItem(p, feed));
            }
        }
    }

    private FeedItem readItem(XmlPullParser p, Feed feed) throws IOException, XmlPullParserException {
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            if (is(p, "", "title")) {
                item.setTitle(readText(p));
            } else if (is(p, "", "link")) {
                item.setLink(readText(p));
            } else if (is(p, "", "guid")) {
                item.setGuid(readText(p));
            } else if (is(p, "", "description")) {
                // content:encoded always replaces the description and description only fills an
                // empty one, so the encoded content wins in either order.
                if (item.getDescription() == null) item.setDescription(readText(p));
            } else if (is(p, NS_CONTENT, "encoded")) {
                item.setDescription(readText(p));
            } else if (is(p, "", "pubDate") || is(p, NS_DC, "date")) {
                // pubDate and dc:date both set the date, and the last one read wins.
                item.setPubDate(parseDate(readText(p)));
            } else if (is(p, NS_MEDIA, "thumbnail")) {
                // A thumbnail overrides an image taken from an earlier image enclosure, while
                // setEnclosure() does not replace a thumbnail already set.
                item.setImageLink(p.getAttributeValue(null, "url"));
            } else if (is(p, "", "enclosure")) {
                setEnclosure(item, p.getAttributeValue(null, "url"), p.getAttributeValue(null, "type"), p.getAttributeValue(null, "length"));
            }
        }
        return item;
    }
}
