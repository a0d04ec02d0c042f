package org.apache.poi.hslf.model;

/**
 * A title master of a binary presentation: the master of title slides, itself following a slide
 * master.
 */
public class TitleMaster extends Sheet {
    public TitleMaster(int sheetNo) {
        super(sheetNo);
    }
}
