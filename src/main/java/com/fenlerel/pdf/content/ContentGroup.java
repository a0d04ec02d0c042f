/*
 * Holds an ordered list of child content objects and treats them as one. Adding a child links it
 * back to the group and sets the group's box to the union of every child box. Writing to a PDF
 * stream or to XML walks the children in the order they were added, and reading XML rebuilds them
 * from nested content-object elements through add, so the bounds come back with them.
 */
package com.fenlerel.pdf.content;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFRect;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Content made of other content objects, each drawn in the group's space.
 */
public class ContentGroup extends ContentObject {

    /**
     * Registers the class under the same name writeXml writes, so a content-group element is read
     * back as a ContentGroup.
     */
    protected static void registerType() {
        contentClasses.put("content-group", ContentGroup.class);
    }

    private final List<ContentObject> children = new ArrayList<ContentObject>();

    public ContentGroup() throws PDFError {
    }

    /**
     * The group link is set before the bounds are recomputed, and every add walks all children
     * again.
     */
    public final synchronized void add(ContentObject child) {
        child.setGroup(this);
        children.add(child);
        updateBounds();
    }

    /**
     * The group's box holds its children's boxes.
     */
    private void updateBounds() {
        // Starts from the first child's box and unions the rest into it; with no children the
        // group's box is left as it was.
        PDFRect box = null;
        for (ContentObject child : children) {
            PDFRect r = child.getBounds();
            if (box == null)
                box = r;
            else
                box.union(r);
        }
        if (box != null)
            setBoundingBoxNative(box.left(), box.right(), box.top(), box.bottom());
    }

    @Override
    protected void writePdf(PDPageContentStream cs, PDDocument doc) throws IOException {
        // Children are written in insertion order, so later ones paint over earlier ones.
        for (ContentObject child : children)
            child.writeObject(cs, doc);
    }

    @Override
    protected synchronized void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, CONTENT_OBJECT_TAG);
        serializer.attribute(null, XML_NAME, "content-group");
        writeXmlProperties(serializer);
        for (ContentObject child : children)
            child.writeXml(serializer);
        serializer.endTag(null, CONTENT_OBJECT_TAG);
    }

    /**
     * After the group's own properties come its children, each a content-object element.
     */
    @Override
    protected synchronized void readXmlProperties(XmlPullParser parser) throws PDFError, IOException, XmlPullParserException {
        super.readXmlProperties(parser);
        // Returns at the first content-object end tag it meets, which closes the group, or stops
        // at the end of the document; children that come back null are skipped.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && CONTENT_OBJECT_TAG.equals(parser.getName())) {
                ContentObject child = createObjectFromXml(null, parser);
                if (child != null)
                    add(child);
            } else if (eventType == XmlPullParser.END_TAG && CONTENT_OBJECT_TAG.equals(parser.getName())) {
                return;
            }
            eventType = parser.next();
        }
    }
}
