package com.fenlerel.pdf.persistence;

import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigType;

/**
 * Which signature profiles a list shows: a name filter, a type and an order.
 */
public class SignatureQuery {

    public String filterText = "";
    public SigType sigType = SigType.CERTIFICATION;
    public PDFPersistenceMgr.SigProfileListSortBy sortBy = PDFPersistenceMgr.SigProfileListSortBy.ACCESS_TIME;
    public PDFPersistenceMgr.SortOrder sortOrder = PDFPersistenceMgr.SortOrder.DESC;

    public SignatureQuery() {
    }

    /** The query a list saved in its instance state. */
    public SignatureQuery(android.os.Bundle saved) {
        sortBy = PDFPersistenceMgr.SigProfileListSortBy.values()[saved.getInt("SIG_PROFILE_LIST_SORT_BY")];
        sortOrder = PDFPersistenceMgr.SortOrder.values()[saved.getInt("SIG_PROFILE_LIST_SORT_ORDER")];
        filterText = saved.getString("SIG_PROFILE_LIST_FILTER_TEXT");
        sigType = SigType.fromPersistent(saved.getInt("SIG_PROFILE_LIST_SIG_TYPE"));
    }

    public SignatureQuery(SignatureQuery q) {
        filterText = q.filterText;
        sigType = q.sigType;
        sortBy = q.sortBy;
        sortOrder = q.sortOrder;
    }
}
