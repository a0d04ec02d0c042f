/*
 * Holds one flag atom and up to three text strings for headers and footers. findChildren runs once
 * the children are read and binds hdAtom to the flag atom. It binds csDate, csHeader and csFooter
 * to the strings whose header instance is 0, 1 or 2.
 */
package org.apache.poi.hslf.record;

/**
 * The headers and footers of slides (instance 0x3F) or notes (0x4F): which show and their texts.
 */
public class HeadersFootersContainer extends RecordContainer {
    public HeadersFootersAtom hdAtom;

    protected HeadersFootersContainer(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }


    @Override
    public long getRecordType() {
        return RecordTypes.HeadersFooters.typeID;
    }

    public CString csDate;
    public CString csHeader;
    public CString csFooter;

    /**
     * A new container has only a fresh flag atom as its child, so the three string fields stay
     * null.
     */
    public HeadersFootersContainer(short instance) {
        _header = a(instance, RecordTypes.HeadersFooters.typeID);
        hdAtom = new HeadersFootersAtom();
        _children = new Record[] {hdAtom};
    }

    protected void findChildren() {
        for (Record child : getChildRecords()) {
            // When several children match, the last one wins; strings of any other instance are
            // left unbound.
            if (child instanceof HeadersFootersAtom) hdAtom = (HeadersFootersAtom) child;
            else if (child instanceof CString) {
                int instance = ((CString) child).getInstance();
                if (instance == 0) csDate = (CString) child;
                else if (instance == 1) csHeader = (CString) child;
                else if (instance == 2) csFooter = (CString) child;
            }
        }
    }
}
