package org.apache.poi.hslf.model;

/**
 * A slide: numbered from 1 in the presentation, with its notes and its layout type.
 */
public class Slide extends Sheet {
    public Notes _notes;
    public int _slideId;
    public int _slideNo;
    /** Layout of the binary format (0 title, 1 title and body...). */
    public int _pptLayoutType;
    /** The root of the slide's animations, or null. */
    public org.apache.poi.hslf.record.TimeNodeContainer _timingTree;

    public Slide(Notes notes, int slideId, int slideNo) {
        super(slideId);
        _notes = notes;
        _slideId = slideId;
        _slideNo = slideNo;
    }
}
