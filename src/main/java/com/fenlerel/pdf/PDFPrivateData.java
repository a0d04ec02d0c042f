package com.fenlerel.pdf;

public class PDFPrivateData {

    private long _handle = 0;

    protected PDFPrivateData() {
    }

    public static PDFPrivateData Create() throws PDFError {
        PDFPrivateData res = new PDFPrivateData();
        // The native status goes through PDFError.throwError, so a failed creation surfaces as an
        // exception.
        PDFError.throwError(res.createDataNative());
        return res;
    }

    static public PDFPrivateData Load(PDFDocument doc) throws PDFError {
        PDFPrivateData res = new PDFPrivateData();
        PDFError.throwError(res.copyFromNative(doc.getPrivateDataNative()));
        return res;
    }

    protected static final String PAGE_IDX_KEY = "P";
    protected static final String ANNOT_ID = "A";

    private native void destroy();

    @Override
    protected void finalize() throws Throwable {
        // destroy is private, so collection is the only point where the native data is released.
        destroy();
        super.finalize();
    }

    protected native int createDataNative();
    protected native int copyFromNative(long docHandle);

    protected native void clearNative();
    protected native void putInt(long handle, String key, int val);
    protected native int getInt(long handle, String key) throws PDFError;
    protected native void putObjId(long handle, String key, int objnum, int gennum);
    protected native PDFObjectIdentifier getObjId(long handle, String key) throws PDFError;

    public void clear() {
        clearNative();
    }

    public void putPageIdx(int pageIndex) {
        putInt(_handle, PAGE_IDX_KEY, pageIndex);
    }

    public int getPageIdx() {
        // -1 means no page index: it is returned whenever the native lookup throws.
        int pageIndex = -1;
        try {
            pageIndex = getInt(_handle, PAGE_IDX_KEY);
        } catch(PDFError e) {
        }

        return pageIndex;
    }

    public void putAnnotationId(PDFObjectIdentifier id) {
        putObjId(_handle, ANNOT_ID, id.getObject(), id.getGeneration());
    }

    public PDFObjectIdentifier getAnnotationId() {
        // Null is returned whenever the native lookup throws, so callers must check for it.
        PDFObjectIdentifier id = null;
        try {
            id = getObjId(_handle, ANNOT_ID);
        } catch(PDFError e) {
        }

        return id;
    }
}
