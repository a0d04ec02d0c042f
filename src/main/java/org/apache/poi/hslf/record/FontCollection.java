package org.apache.poi.hslf.record;

/**
 * The fonts of a document, by index.
 */
public class FontCollection extends RecordContainer {
    public FontCollection() {
        _header = a(0, RecordTypes.FontCollection.typeID);
        _children = new Record[0];
    }

    protected FontCollection(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }


    @Override
    public long getRecordType() {
        return RecordTypes.FontCollection.typeID;
    }

    /** The names of the fonts, by index. */
    public final java.util.List<String> fonts = new java.util.ArrayList<String>();

    protected void findChildren() {
        fonts.clear();
        for (Record child : getChildRecords()) {
            if (child instanceof FontEntityAtom) fonts.add(((FontEntityAtom) child).getFontName());
        }
    }

    /** Empties the font list: the fonts are written anew. */
    public final void h() {
        for (Record r : getChildRecords()) {
            if (r instanceof FontEntityAtom) d(r);
        }
        fonts.clear();
    }
}
