package org.apache.poi.hslf.record;

/**
 * The external objects of a document: hyperlinks, embedded objects, media.
 */
public class ExObjList extends RecordContainer {
    public ExObjListAtom exObjListAtom;

    public ExObjList() {
        _header = a(0, RecordTypes.ExObjList.typeID);
        _children = new Record[0];
        exObjListAtom = new ExObjListAtom();
        b(exObjListAtom);
    }

    protected ExObjList(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            if (child instanceof ExObjListAtom && exObjListAtom == null) exObjListAtom = (ExObjListAtom) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExObjList.typeID;
    }

    /** The hyperlink of an id, or null. */
    public final ExHyperlink c(int id) {
        for (Record r : getChildRecords()) {
            if (r instanceof ExHyperlink && ((ExHyperlink) r).getLinkId() == id) return (ExHyperlink) r;
        }
        return null;
    }

    /** Adds an object. */
    public final void a(org.apache.poi.BaseRecord object) {
        b((Record) object);
    }
}
