/*
 * Sorts an embedded object's children into fields: the OLE object atom, plus three strings chosen
 * by their instance value 1, 2 or 3 as menu name, program id and clipboard name.
 */
package org.apache.poi.hslf.record;

/**
 * An embedded object: its atom, the OLE object atom and its names.
 */
public class ExEmbed extends RecordContainer {
    public ExOleObjAtom oleObjAtom;

    protected ExEmbed(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }


    @Override
    public long getRecordType() {
        return RecordTypes.ExEmbed.typeID;
    }

    public CString menuName;
    public CString progId;
    public CString clipboardName;

    protected void findChildren() {
        for (Record child : getChildRecords()) {
            if (child instanceof ExOleObjAtom) oleObjAtom = (ExOleObjAtom) child;
            else if (child instanceof CString) {
                // Strings with any other instance value are ignored; when an instance repeats, the
                // last one wins, as does the last OLE atom.
                int instance = ((CString) child).getInstance();
                if (instance == 1) menuName = (CString) child;
                else if (instance == 2) progId = (CString) child;
                else if (instance == 3) clipboardName = (CString) child;
            }
        }
    }
}
