/*
 * Reads an RSS 1.0 document. Unlike RSS 2.0, channel, image and item are siblings under rdf:RDF,
 * so each is read where it appears among the root's children. Channel and image are walked inline
 * for their title and url only, and each item becomes a FeedItem tied to the feed.
 */
package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Reads RSS 1.0 documents (root element rdf:RDF; channel, image and item are its children). */
public class RdfFeedParser extends XmlFeedParser {
    static final String NS_RSS1 = "http://purl.org/rss/1.0/";
    /**
     * The enclosure module's namespace: its type and length attributes are read in it, while its
     * address comes from rdf:resource.
     */
    static final String NS_ENC = "http://purl.oclc.org/net/rss_2.0/enc#";

    public RdfFeedParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(XmlPullParser p) {
        return is(p, NS_RDF, "RDF");
    }

    @Override
    protected void readDocument(XmlPullParser p, Feed feed) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            if (is(p, NS_RSS1, "channel")) {
                int channelDepth = p.getDepth();
                while (nextChild(p, channelDepth)) {
                    if (is(p, NS_RSS1, "title")) feed.setTitle(readText(p));
                }
            } else if (is(p, NS_RSS1, "image")) {
                int imageDepth = p.getDepth();
                while (nextChild(p, imageDepth)) {
                    if (is(p, NS_RSS1, "url")) feed.setImageLink(readText(p));
                }
            } else if (is(p, NS_RSS1, "item")) {
                feed.getFeedItems().add(readItem(p, feed));
            }
        }
    }

    private FeedItem readItem(XmlPullParser p, Feed feed) throws IOException, XmlPullParserException {
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        // The item's rdf:about attribute serves as its guid, and is null when absent.
        item.setGuid(p.getAttributeValue(NS_RDF, "about"));
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            if (is(p, NS_RSS1, "title")) {
                item.setTitle(readText(p));
            } else if (is(p, NS_RSS1, "link")) {
                item.setLink(readText(p));
            } else if (is(p, NS_RSS1, "description")) {
                // content:encoded always replaces the description and description fills it only
                // when empty, so the encoded content wins in either order.
                if (item.getDescription() == null) item.setDescription(readText(p));
            } else if (is(p, NS_CONTENT, "encoded")) {
                item.setDescription(readText(p));
            } else if (is(p, NS_DC, "date")) {
                // dc:date goes through parseDate(); an unreadable value gives null.
                item.setPubDate(parseDate(readText(p)));
            } else if (is(p, NS_ENC, "enclosure")) {
                // A missing rdf:resource makes setEnclosure() leave the item unchanged.
                setEnclosure(item, p.getAttributeValue(NS_RDF, "resource"), p.getAttributeValue(NS_ENC, "type"), p.getAttributeValue(NS_ENC, "length"));
            }
        }
        return item;
    }
}
