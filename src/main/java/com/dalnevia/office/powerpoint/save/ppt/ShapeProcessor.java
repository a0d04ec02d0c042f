package com.dalnevia.office.powerpoint.save.ppt;

import org.apache.poi.hslf.model.Shape;

/**
 * Turns a shape the binary format can't hold as it is into one it can, before saving.
 */
public interface ShapeProcessor {
    void process(Shape shape);

    /** The shape to save instead of the last one processed, or null to keep it. */
    Shape getResult();
}
