package org.apache.poi.hslf.model;

/**
 * A slide layout of a DrawingML presentation, following a slide master.
 */
public class LayoutMaster extends Sheet {
    /** The layout type (title, obj, twoObj...). */
    public String _type;

    public LayoutMaster(int sheetNo) {
        super(sheetNo);
    }
}
