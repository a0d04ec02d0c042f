package org.apache.poi.hslf.record;

/**
 * A notes page's container (also the notes master's): its notes atom, drawing and colour scheme.
 */
public class Notes extends SheetContainer {
    public NotesAtom notesAtom;

    public Notes(Document document, boolean master) {
        _header = a(0, RecordTypes.Notes.typeID);
        notesAtom = new NotesAtom();
        _children = new Record[] {notesAtom, PPDrawing.a(1), new ColorSchemeAtom((short) 1)};
    }

    protected Notes(byte[] source, int start, int len) {
        super(source, start, len);
        notesAtom = (NotesAtom) findFirstOfType(RecordTypes.NotesAtom.typeID);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.Notes.typeID;
    }
}
