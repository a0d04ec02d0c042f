package com.fenlerel.pdf.persistence;

import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigType;

/**
 * Which signature profiles a list shows: a name filter, a type and an order.
 */
public class SignatureQuery {

    public String filterText = "";
    public SigType sigType = SigType.UNKNOWN;
    public PDFPersistenceMgr.SigProfileListSortBy sortBy = PDFPersistenceMgr.SigProfileListSortBy.ACCESS_TIME;
    public PDFPersistenceMgr.SortOrder sortOrder = PDFPersistenceMgr.SortOrder.DESC;

    public SignatureQuery() {
    }

    public SignatureQuery(SignatureQuery q) {
        filterText = q.filterText;
        sigType = q.sigType;
        sortBy = q.sortBy;
        sortOrder = q.sortOrder;
    }
}
