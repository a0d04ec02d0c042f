package org.apache.poi.hslf.record;

/**
 * A sheet container with a slide atom: slides, title masters and main masters.
 */
public abstract class SlideAtomContainer extends SheetContainer {
    protected SlideAtomContainer() {
    }

    protected SlideAtomContainer(byte[] source, int start, int len) {
        super(source, start, len);
    }

    public final SlideAtom getSlideAtom() {
        return (SlideAtom) findFirstOfType(RecordTypes.SlideAtom.typeID);
    }

    public final SSSlideInfoAtom getSSSlideInfoAtom() {
        return (SSSlideInfoAtom) findFirstOfType(RecordTypes.SSSlideInfoAtom.typeID);
    }

    /** Sets the transition, replacing one there is. */
    public final void a(SSSlideInfoAtom info) {
        SSSlideInfoAtom old = getSSSlideInfoAtom();
        if (old != null) d(old);
        a(info, getSlideAtom());
    }

    /** A new drawing: a drawing container with its group of shapes and its background shape. */
    static PPDrawing newDrawing(int drawingId) {
        return PPDrawing.a(drawingId);
    }
}
