/*
 * Builds a new slide from a slide atom, a drawing and a colour scheme, or reads one from bytes
 * through the inherited constructors. Animations live under the program tags: the ProgTags
 * container holds sub-containers, and the one named PPT10 carries a data blob whose first
 * ExtTimeNodeContainer child is the animation root. tag finds that sub-container and, when asked,
 * creates the missing containers, so the setter always has one to write into.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A slide's container (also a title master's): its slide atom, drawing, colour scheme,
 * transition, and its animations in the PPT10 program tag.
 */
public class Slide extends SlideAtomContainer {
    private static final String PPT10 = "___PPT10";

    public Slide(Document document) {
        _header = a(0, RecordTypes.Slide.typeID);
        SlideAtom atom = new SlideAtom();
        // The order is slide atom, drawing, scheme; getters find them by type, and a transition
        // set later goes right after the slide atom.
        _children = new Record[] {atom, PPDrawing.a(1), new ColorSchemeAtom((short) 1)};
    }

    protected Slide(byte[] source, int start, int len) {
        super(source, start, len);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.Slide.typeID;
    }

    /** Sets the placeholder layout of the slide atom. */
    public final void b(byte[] layout) {
        SlideAtom atom = getSlideAtom();
        // At most eight bytes are copied: a longer layout is cut, and a shorter one leaves the
        // rest of the placeholder bytes as they were. The slide must hold a slide atom.
        System.arraycopy(layout, 0, atom.layoutAtom.b, 0, Math.min(8, layout.length));
    }

    /** The root of the slide's animations, or null. */
    public final TimeNodeContainer o() {
        ShapeProgBinaryTagSubContainer tag = tag(false);
        // No PPT10 tag, or a tag without a data blob, means no animations; nothing is created on
        // this path.
        if (tag == null || tag._blob == null) return null;
        return (TimeNodeContainer) tag._blob.findFirstOfType(RecordTypes.ExtTimeNodeContainer.typeID);
    }

    /** Sets the root of the slide's animations. */
    public final void a(TimeNodeContainer root) {
        ShapeProgBinaryTagSubContainer tag = tag(true);
        // A tag just made by tag(true) has a name but no blob, so one is added to give the root a
        // parent.
        if (tag._blob == null) tag.a(new BinaryTagDataBlob());
        Record old = tag._blob.findFirstOfType(RecordTypes.ExtTimeNodeContainer.typeID);
        // Removing the old root first keeps only one ExtTimeNodeContainer, so the getter, which
        // takes the first one, sees the new root.
        if (old != null) tag._blob.d(old);
        tag._blob.b(root);
    }

    private ShapeProgBinaryTagSubContainer tag(boolean create) {
        ShapeProgBinaryTagContainer tags = (ShapeProgBinaryTagContainer) findFirstOfType(RecordTypes.ProgTags.typeID);
        if (tags != null) {
            for (Record r : tags.getChildRecords()) {
                if (r instanceof ShapeProgBinaryTagSubContainer) {
                    CString name = ((ShapeProgBinaryTagSubContainer) r)._name;
                    // A sub-container without a name is skipped rather than matched.
                    if (name != null && PPT10.equals(name.getText())) return (ShapeProgBinaryTagSubContainer) r;
                }
            }
        }
        // With create false the search answers null; otherwise a ProgTags container is appended to
        // the slide if it lacks one, and a new named sub-container is appended to it.
        if (!create) return null;
        if (tags == null) {
            tags = new ShapeProgBinaryTagContainer();
            b(tags);
        }
        ShapeProgBinaryTagSubContainer tag = new ShapeProgBinaryTagSubContainer();
        CString name = new CString();
        name.a(PPT10);
        tag._name = name;
        // The name is stored both in the field and as a child, so later searches and writing out
        // both see it.
        tag.b(name);
        tags.b(tag);
        return tag;
    }

    static int instanceOf(byte[] header) {
        // Shifts the value read at offset 0 right by four, dropping the low four bits; for
        // example, 0x0031 gives instance 3.
        return LittleEndian.b(header, 0) >>> 4;
    }
}
