package org.apache.poi.hslf.model;

/**
 * The notes page of a slide.
 */
public class Notes extends Sheet {
    public Notes(int slideId) {
        super(slideId);
    }
}
