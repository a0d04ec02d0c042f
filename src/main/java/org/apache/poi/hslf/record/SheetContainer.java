package org.apache.poi.hslf.record;

import java.util.Map;

/**
 * A sheet's container (slide, notes, master): its drawing, colour scheme and name, and where it
 * lies in the document stream.
 */
public abstract class SheetContainer extends RecordContainer implements PositionDependentRecord {
    /** The persist id or identifier the sheet is known by. */
    public int sheetId;
    /** The sheet's name, or null. */
    public String _name;
    private int lastOnDiskOffset;

    protected SheetContainer() {
    }

    protected SheetContainer(byte[] source, int start, int len) {
        super(source, start, len);
        for (Record r : getChildRecords()) {
            if (r instanceof CString && ((CString) r).getInstance() == 3) _name = ((CString) r).getText();
        }
    }

    public final PPDrawing getPPDrawing() {
        return (PPDrawing) findFirstOfType(RecordTypes.PPDrawing.typeID);
    }

    public final ColorSchemeAtom getColorScheme() {
        return (ColorSchemeAtom) findFirstOfType(RecordTypes.ColorSchemeAtom.typeID);
    }

    /** Adds a colour scheme after the drawing. */
    public final void a(ColorSchemeAtom scheme) {
        a(scheme, getPPDrawing());
    }

    /** Sets the name. */
    public final void a(String name) {
        _name = name;
        for (Record r : getChildRecords()) {
            if (r instanceof CString && ((CString) r).getInstance() == 3) {
                ((CString) r).a(name);
                return;
            }
        }
        CString cs = new CString();
        org.apache.poi.util.LittleEndian.b(cs._header, 0, 3 << 4);
        cs.a(name);
        b(cs);
    }

    /** The name. */
    public final String l() {
        return _name;
    }

    @Override
    public int getLastOnDiskOffset() {
        return lastOnDiskOffset;
    }

    @Override
    public void setLastOnDiskOffset(int offset) {
        lastOnDiskOffset = offset;
    }

    @Override
    public void updateOtherRecordReferences(Map<Integer, Integer> oldToNewOffsets) {
    }
}
