package org.apache.poi.hslf.model;

/**
 * What a click on a shape or text does: its action type (0 next slide, 1 previous, 2 first,
 * 3 last, 7 a slide of the presentation, 8 a hyperlink's address, 50 media; -1 none). The written document keys its
 * hyperlinks' ids by it.
 */
public abstract class ClickAction {
    public int _type = -1;
}
