package org.apache.poi.hslf.model;

/**
 * A diagram (SmartArt) of a pptx: the group of shapes the diagram's drawing part holds. Its children share
 * the group's coordinate space (no child offset or extent of their own).
 */
public class DiagramShape extends ShapeGroup {
    public DiagramShape() {
        super();
    }

    protected DiagramShape(DiagramShape other) {
        super(other);
    }

    @Override
    public Shape l() {
        return new DiagramShape(this);
    }
}
