/*
 * fetch opens a GET through HttpUtils, requires status 200 and hands the body to parse, which
 * walks the XML once with a pull parser. Values met before the first item or entry go to the feed,
 * and those inside one go to that entry. Each start tag pushes a text buffer, and its end tag pops
 * and stores that buffer. Callers then read values with Fields.get, which falls back through
 * several names.
 */
package com.dorvarel.quranalluhaidan;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one feed reader, for RSS 2.0 and Atom. Each element is kept by its local name (the
 * first one of a name wins), and each attribute as "element@attribute", so "enclosure@url" is an
 * RSS enclosure's address.
 */
final class FeedParser {

    /**
     * Sent as the Accept header so that servers offer a feed type.
     */
    static final String ACCEPT = "application/rss+xml, application/atom+xml, application/xml, text/xml";

    /** The values of the feed itself, or of one of its items or entries. */
    static class Fields {
        /**
         * Keys are local names or element@attribute; empty values are never stored, so the "" that
         * get returns means absent.
         */
        final Map<String, String> values = new HashMap<String, String>();

        /** The first of the names that has a value, or "". */
        String get(String... names) {
            for (String name : names) {
                String value = values.get(name);
                if (value != null && value.length() > 0)
                    return value;
            }
            return "";
        }
    }

    static final class Feed extends Fields {
        final List<Fields> entries = new ArrayList<Fields>();
    }

    private FeedParser() {}

    /** Downloads and reads the feed; a reply other than 200 or a body that is not a feed throws. */
    static Feed fetch(String url) throws IOException {
        // 30 seconds to connect, 60 seconds to read, and no User-Agent.
        HttpURLConnection connection = HttpUtils.openConnection(url, ACCEPT, null, 30000, 60000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    static Feed parse(InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives local names, so "media:thumbnail" is kept as
            // "thumbnail".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            Feed feed = new Feed();
            Fields entry = null;
            boolean root = true;
            Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (root && !name.equals("rss") && !name.equals("feed") && !name.equals("RDF"))
                        throw new IOException("not a feed: " + name);
                    root = false;
                    if (name.equals("item") || name.equals("entry")) {
                        entry = new Fields();
                        feed.entries.add(entry);
                    }
                    // Attributes of an item or entry tag itself go to the new entry, since that
                    // entry was made just above.
                    Fields target = (entry != null) ? entry : feed;
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        putFirst(target, name + "@" + parser.getAttributeName(i), parser.getAttributeValue(i));
                    // One buffer per open element, so an element keeps only its own direct text; a
                    // child's text goes to the child's buffer.
                    texts.push(new StringBuilder());
                } else if (event == XmlPullParser.TEXT && !texts.isEmpty()) {
                    // Text arriving in several events is joined in the innermost buffer; text
                    // outside any element is dropped by the isEmpty check.
                    texts.peek().append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    String text = texts.pop().toString().trim();
                    // Closing an item or entry ends it, so elements after it go to the feed again.
                    if (name.equals("item") || name.equals("entry"))
                        entry = null;
                    else
                        putFirst((entry != null) ? entry : feed, name, text);
                }
            }
            if (root)
                throw new IOException("empty feed");
            // Buffers still open at the end mean the document stopped inside an element.
            if (!texts.isEmpty())
                throw new IOException("feed cut off");
            return feed;
        } catch (XmlPullParserException e) {
            // Malformed XML reaches callers as an IOException, the only failure type fetch and
            // parse declare.
            throw new IOException("not a feed: " + e.getMessage(), e);
        }
    }

    private static void putFirst(Fields fields, String name, String value) {
        // Example: for an RSS item with two enclosures, the first url is kept, and an empty title
        // does not block a later non-empty one.
        if (value.length() > 0 && !fields.values.containsKey(name))
            fields.values.put(name, value);
    }
}
