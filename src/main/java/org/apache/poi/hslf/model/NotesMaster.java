package org.apache.poi.hslf.model;

/**
 * The master of the notes pages.
 */
public class NotesMaster extends Sheet {
    public NotesMaster(int sheetNo) {
        super(sheetNo);
    }
}
