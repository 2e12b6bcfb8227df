/*
 * Wraps one XmlPullParser made together with the object; setInput must be called before next or
 * any getter. Checked XmlPullParserException is turned into IOException, or into
 * IllegalStateException in getEventType, with the original kept as cause. Callers therefore deal
 * with a single checked exception type.
 */
package unnamed;

import android.util.Xml;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The configuration reader's view of Android's pull parser. Only elements matter to it: next()
 * passes over text (the indentation of the file), and reaching the end of the document is an
 * EOFException, so a section that never finds its end tag cannot loop for ever. Malformed XML is
 * reported as an IOException.
 */
public final class XmlParser {
    private final XmlPullParser parser = Xml.newPullParser();

    public final void setInput(InputStream in, String encoding) throws IOException {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Moves to the next start or end tag and returns its event type. */
    public final int next() throws IOException {
        try {
            int eventType;

            // XmlPullParser.next reports only start tags, end tags, text and the end of the
            // document, so skipping text leaves a tag or the end.
            do {
                eventType = parser.next();
            } while (eventType == XmlPullParser.TEXT);

            if (eventType == XmlPullParser.END_DOCUMENT)
                throw new EOFException("Unexpected end of the XML document");

            return eventType;
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public final int getEventType() {
        try {
            // Made unchecked here so that callers of this getter need no throws clause.
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        }
    }

    public final String getName() {
        return parser.getName();
    }

    public final int getAttributeCount() {
        return parser.getAttributeCount();
    }

    public final String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public final String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    /** True on a self-closing start tag such as &lt;MenuItem/&gt;, false on any other event. */
    public final boolean isEmptyTag() throws IOException {
        try {
            // The event type is tested first because isEmptyElementTag throws when the parser is
            // not on a start tag; the && skips that call for other events.
            return parser.getEventType() == XmlPullParser.START_TAG && parser.isEmptyElementTag();
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
