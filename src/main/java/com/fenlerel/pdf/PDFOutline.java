/*
 * Flattens a document's outline tree into one list in depth-first pre-order: each item is added
 * before its children, which take a level one higher than their parent, starting at 0. Each item's
 * target is resolved to a page index, with optional left, top and zoom. When the target cannot be
 * placed on a page, the destination is null. The list is filled only by the constructor and is
 * then read through getCount and getItem.
 */
package com.fenlerel.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A document's outline (bookmarks): its items in reading order, each with its depth and the place
 * it leads to.
 */
public class PDFOutline {

    /** An item of the outline. */
    public static final class Item {
        public final String title;
        public final int level;
        /**
         * Null when the item has no page target, names a destination the catalog cannot find,
         * points at a page outside the document, or fails to read.
         */
        public final PDFDestination destination;

        Item(String title, int level, PDFDestination destination) {
            this.title = title;
            this.level = level;
            this.destination = destination;
        }
    }

    private final List<Item> items = new ArrayList<Item>();

    /** Reads the document's outline; an outline that cannot be read is left empty. */
    public PDFOutline(PDFDocument document) {
        PDDocument doc = document.getPDDocument();
        // If the document has no loaded PDFBox document, the outline stays empty.
        if (doc == null)
            return;
        PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
        if (outline != null)
            add(doc, outline.children(), 0);
    }

    private void add(PDDocument doc, Iterable<PDOutlineItem> children, int level) {
        for (PDOutlineItem item : children) {
            // The check comes before each add, so the list can reach 10001 items. After that,
            // every pending loop and nested call returns at once, and the rest of the tree is not
            // read.
            if (items.size() > 10000)
                return;
            // A missing title becomes the empty string, so callers never get a null title.
            items.add(new Item(item.getTitle() != null ? item.getTitle() : "", level, destination(doc, item)));
            // Recursing here places each item's whole subtree directly after the item itself.
            add(doc, item.children(), level + 1);
        }
    }

    private static PDFDestination destination(PDDocument doc, PDOutlineItem item) {
        try {
            PDDestination d = item.getDestination();
            // A direct destination takes priority; a GoTo action's target is used only when there
            // is none.
            if (d == null && item.getAction() instanceof PDActionGoTo)
                d = ((PDActionGoTo) item.getAction()).getDestination();
            // When a named destination is not found, d becomes null and fails the page-destination
            // test below.
            if (d instanceof org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination)
                d = doc.getDocumentCatalog().findNamedDestinationPage(
                        (org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination) d);
            if (!(d instanceof PDPageDestination))
                return null;
            PDPageDestination pd = (PDPageDestination) d;
            PDPage page = pd.getPage();
            // A page object is located by its position in the page tree, and a destination without
            // one uses its stored page number; a negative result from either means no usable page.
            int index = page != null ? doc.getPages().indexOf(page) : pd.getPageNumber();
            if (index < 0)
                return null;
            // NaN marks an unset value. A negative left or top, or a zoom that is not positive, is
            // read as unset and stays NaN.
            float top = Float.NaN, left = Float.NaN, zoom = Float.NaN;
            if (pd instanceof PDPageXYZDestination) {
                PDPageXYZDestination xyz = (PDPageXYZDestination) pd;
                if (xyz.getTop() >= 0)
                    top = xyz.getTop();
                if (xyz.getLeft() >= 0)
                    left = xyz.getLeft();
                if (xyz.getZoom() > 0)
                    zoom = xyz.getZoom();
            } else if (pd instanceof PDPageFitWidthDestination && ((PDPageFitWidthDestination) pd).getTop() >= 0) {
                top = ((PDPageFitWidthDestination) pd).getTop();
            }
            // Every target is reported as XYZ, with right and bottom always NaN. For example, a
            // FitH target on page index 3 with top 700 gives page 3, top 700, and left and zoom
            // NaN.
            return new PDFDestination(PDFDestination.Type.XYZ, index, left, top, Float.NaN, Float.NaN, zoom);
        } catch (IOException e) {
            PDFTrace.e("Error reading an outline item", e);
            return null;
        }
    }

    public final int getCount() {
        return items.size();
    }

    public final Item getItem(int index) {
        // An index outside 0 to getCount() - 1 throws IndexOutOfBoundsException.
        return items.get(index);
    }
}
