package org.apache.poi.hslf.model;

/**
 * The notes page of a slide.
 */
public class Notes extends Sheet {
    public Notes(int slideId) {
        super(slideId);
    }

    /** The text of the notes: the notes body placeholders (12); empty when there is none. */
    public final TextShape[] c() {
        java.util.List<TextShape> body = new java.util.ArrayList<TextShape>();
        for (Shape s : _shapes) {
            if (s instanceof TextShape && s._placeholderType == 12) body.add((TextShape) s);
        }
        return body.toArray(new TextShape[0]);
    }
}
