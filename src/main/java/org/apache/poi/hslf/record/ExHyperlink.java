/*
 * Holds a hyperlink's id atom and two strings. When parsed, the first string child becomes
 * friendlyName and the second becomes address, so their order among the children decides which is
 * which. The int constructor builds a new link from empty parts and appends them in that order.
 * getLinkId takes the id from offset 0 of the atom's payload and gives 0 when there is no atom. h
 * removes the address child and clears the field.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A hyperlink: its id, friendly name and address.
 */
public class ExHyperlink extends RecordContainer {
    public ExHyperlinkAtom linkAtom;
    public CString friendlyName;
    public CString address;

    public ExHyperlink() {
        _header = a(0, RecordTypes.ExHyperlink.typeID);
        _children = new Record[0];
    }

    protected ExHyperlink(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            if (child instanceof ExHyperlinkAtom && linkAtom == null) linkAtom = (ExHyperlinkAtom) child;
            else if (child instanceof CString && friendlyName == null) friendlyName = (CString) child;
            else if (child instanceof CString && address == null) address = (CString) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExHyperlink.typeID;
    }

    public ExHyperlink(int type) {
        this();
        linkAtom = new ExHyperlinkAtom();
        friendlyName = new CString();
        address = new CString();
        LittleEndian.b(address._header, 0, 1 << 4);
        b(linkAtom);
        b(friendlyName);
        b(address);
    }

    /** The hyperlink id. */
    public final int getLinkId() {
        return linkAtom == null ? 0 : LittleEndian.c(linkAtom._data, 0);
    }

    /** Drops the address of a hyperlink that has none. */
    public final void h() {
        if (address != null) d(address);
        address = null;
    }
}
