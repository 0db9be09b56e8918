package com.talvovo.devotion.dailybibleverse;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the items of an RSS, RDF or Atom feed. Tags are matched by their written name, prefix
 * included ("dc:date"). Each start tag listed in channelTags outside the items goes to
 * handleAttribute with its text; each itemTag element becomes an entry from the factory, and its
 * children listed in itemTags go to handleTag (others are skipped).
 */
abstract class XmlFeedParser<T> {

    interface EntryFactory<T> {
        T create();
    }

    private final Map<String, Integer> channelTags;
    private final Map<String, Integer> itemTags;
    private final String itemTag;
    private final EntryFactory<T> factory;

    XmlFeedParser(Map<String, Integer> channelTags, Map<String, Integer> itemTags, String itemTag, EntryFactory<T> factory) {
        this.channelTags = channelTags;
        this.itemTags = itemTags;
        this.itemTag = itemTag;
        this.factory = factory;
    }

    protected abstract void handleAttribute(Integer code, String tag, String text);

    protected abstract void handleTag(XmlPullParser parser, Integer code, String tag, T entry) throws IOException, XmlPullParserException;

    /**
     * Returns at most maxItems entries, in document order.
     */
    public List<T> parse(Reader reader, int maxItems) throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(reader);
        final List<T> entries = new ArrayList<>();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT && entries.size() < maxItems) {
            if (event == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                if (itemTag.equals(name)) {
                    entries.add(readEntry(parser));
                } else if (channelTags.containsKey(name)) {
                    handleAttribute(channelTags.get(name), name, readText(parser, name));
                }
            }
            event = parser.next();
        }
        return entries;
    }

    private T readEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        final T entry = factory.create();
        final int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unclosed " + itemTag);
            }
            if (event == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                final Integer code = itemTags.get(name);
                if (code != null) {
                    handleTag(parser, code, name, entry);
                } else {
                    skip(parser);
                }
            }
        }
        return entry;
    }

    /**
     * The text of the element the parser is on (nested elements' text included), leaving the
     * parser on its end tag.
     */
    protected String readText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        final int depth = parser.getDepth();
        final StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unclosed " + tag);
            }
        }
        return text.toString();
    }

    protected String readAttribute(XmlPullParser parser, String attribute) {
        return parser.getAttributeValue(null, attribute);
    }

    /**
     * Moves past the element the parser is on, children included.
     */
    protected void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("unclosed element");
            }
        }
    }
}
