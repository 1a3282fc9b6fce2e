/*
 * Pull-parses an XML quote document into Quote objects. parse walks the root's children to find a
 * "resources" element, readList collects each "resource" child, and readEntry maps each "field"
 * element onto a Quote setter by its name attribute. Any other element is passed over whole by
 * skip's depth counter. With namespace processing off, tags match on their plain names.
 */
package com.lordavia.calculator.provider;

import android.text.Html;
import android.util.Xml;

import com.lordavia.calculator.provider.yahoo.Quote;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QuoteXmlParser {
    /**
     * A null namespace makes require check only the event type and the tag name.
     */
    private static final String ns = null;

    public List<Quote> parse(InputStream in) throws IOException, XmlPullParserException {
        List<Quote> resources = new ArrayList<Quote>();
        in = new UnicodeBOMInputStream(in);
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");
        // Moves to the root start tag; the loop below reads the root's children until the root's
        // end tag.
        parser.nextTag();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Only children of the root are matched, so a document whose root is itself
            // "resources" yields an empty list, and a later "resources" sibling replaces the
            // earlier list.
            if (name.equals("resources")) {
                resources = readList(parser);
            } else {
                skip(parser);
            }
        }
        return resources;
    }

    private List<Quote> readList(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Quote> resources = new ArrayList<Quote>();

        // Throws XmlPullParserException unless the parser is on a "resources" start tag.
        parser.require(XmlPullParser.START_TAG, ns, "resources");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("resource")) {
                resources.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }
        return resources;
    }

    private Quote readEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "resource");


        Quote quote = new Quote();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("field")) {
                // A field without a name attribute makes the switch on null throw a
                // NullPointerException.
                String name = parser.getAttributeValue(null, "name");
                String value = readText(parser);
                switch (name) {
                    case "name":
                        quote.setName(value);
                        break;
                    case "price":
                        // Empty or non-numeric price or ts text throws NumberFormatException out
                        // of parse; field names not listed here are ignored.
                        quote.setPrice(Double.parseDouble(value));
                        break;
                    case "symbol":
                        quote.setSymbol(value);
                        break;
                    case "ts":
                        quote.setTs(Long.parseLong(value));
                        break;
                    case "utctime":
                        quote.setUtctime(value);
                        break;
                }
            } else {
                skip(parser);
            }
        }
        return quote;
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element such as <field name="x"/>, the next event is already its end tag,
        // so "" is returned; in both cases the parser ends on the field's end tag, which the
        // caller's loop needs.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private String readText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tagName);
        // Html.fromHtml decodes entities and strips markup from the text.
        return Html.fromHtml(text).toString();
    }



    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nested tags so the whole subtree is consumed: for <a><b/></a>, depth goes 1, 2,
        // 1, 0 and the parser stops on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
