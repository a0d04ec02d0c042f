/*
 * Keeps per-document values, a page index and an annotation object id, in a string-keyed map that
 * is registered in PDFHandles under a long handle. Create starts with an empty map. Load copies
 * the map of the PDFPrivateData registered under the document's handle. The put methods store
 * values under fixed keys. The getters return -1 or null when a key is absent or holds the wrong
 * type. The map is released on finalization.
 */
package com.fenlerel.pdf;

import java.util.HashMap;
import java.util.Map;

public class PDFPrivateData {

    private long _handle = 0;

    protected PDFPrivateData() {
    }

    public static PDFPrivateData Create() throws PDFError {
        PDFPrivateData res = new PDFPrivateData();
        PDFError.throwError(res.createDataNative());
        return res;
    }

    static public PDFPrivateData Load(PDFDocument doc) throws PDFError {
        PDFPrivateData res = new PDFPrivateData();
        // copyFromNative returns PDF_ERR_NOT_FOUND when the document's handle names no
        // PDFPrivateData, and that code goes to throwError.
        PDFError.throwError(res.copyFromNative(doc.getPrivateDataNative()));
        return res;
    }

    protected static final String PAGE_IDX_KEY = "P";
    protected static final String ANNOT_ID = "A";

    private void destroy() {
        PDFHandles.release(data());
    }

    /**
     * The values, which _handle names in the engine's table.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> data() {
        return (Map<String, Object>) PDFHandles.get(_handle);
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    protected int createDataNative() {
        _handle = PDFHandles.handleOf(null, new HashMap<String, Object>());
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * Copies the values of the document's current state (docHandle names its PDFPrivateData).
     */
    protected int copyFromNative(long docHandle) {
        PDFPrivateData src = PDFHandles.get(docHandle, PDFPrivateData.class);
        if (src == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        // Because the entries go into a fresh HashMap, later puts or clear on this object leave
        // the document's map unchanged, although the value objects are shared.
        _handle = PDFHandles.handleOf(null, new HashMap<String, Object>(src.data()));
        return PDFError.PDF_NO_ERROR;
    }

    protected void clearNative() {
        data().clear();
    }

    @SuppressWarnings("unchecked")
    protected void putInt(long handle, String key, int val) {
        ((Map<String, Object>) PDFHandles.get(handle)).put(key, val);
    }

    protected int getInt(long handle, String key) throws PDFError {
        Object v = ((Map<?, ?>) PDFHandles.get(handle)).get(key);
        // instanceof is false for null, so a missing key and a value of another type both give
        // PDF_ERR_NOT_FOUND.
        if (!(v instanceof Integer))
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
        return (Integer) v;
    }

    @SuppressWarnings("unchecked")
    protected void putObjId(long handle, String key, int objnum, int gennum) {
        ((Map<String, Object>) PDFHandles.get(handle)).put(key, new PDFObjectIdentifier(objnum, gennum));
    }

    protected PDFObjectIdentifier getObjId(long handle, String key) throws PDFError {
        Object v = ((Map<?, ?>) PDFHandles.get(handle)).get(key);
        if (!(v instanceof PDFObjectIdentifier))
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
        return (PDFObjectIdentifier) v;
    }

    public void clear() {
        clearNative();
    }

    public void putPageIdx(int pageIndex) {
        putInt(_handle, PAGE_IDX_KEY, pageIndex);
    }

    public int getPageIdx() {
        // The PDFError from getInt is swallowed, so -1 is returned when no page index was stored.
        int pageIndex = -1;
        try {
            pageIndex = getInt(_handle, PAGE_IDX_KEY);
        } catch(PDFError e) {
        }

        return pageIndex;
    }

    public void putAnnotationId(PDFObjectIdentifier id) {
        // putObjId builds a new PDFObjectIdentifier from the two numbers, so the map never holds
        // id itself.
        putObjId(_handle, ANNOT_ID, id.getObject(), id.getGeneration());
    }

    public PDFObjectIdentifier getAnnotationId() {
        // This stays null when no annotation id was stored.
        PDFObjectIdentifier id = null;
        try {
            id = getObjId(_handle, ANNOT_ID);
        } catch(PDFError e) {
        }

        return id;
    }
}
