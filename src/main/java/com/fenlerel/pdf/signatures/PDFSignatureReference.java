package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * The reference to a signed object from the transform parameters dictionary.
 * Only one reference object from the <code>Reference</code> array
 * of the signature dictionary may have <code>TransformMethod</code>
 * <code>DocMDP</code> and <code>FieldMDP</code>, respectively.
 */
public class PDFSignatureReference {

    /**
     * Skips native init, so the handle stays 0.
     */
    public PDFSignatureReference() {

    }

    /**
     * Creates a PDFSignatureReference object from the given native handle
     *
     * @param handle the native handle for the object
     */
    public PDFSignatureReference(long handle) throws PDFError {
        // init's status code goes to PDFError.throwError, the only place this constructor can
        // throw PDFError.
        int error = init(handle);
        PDFError.throwError(error);
    }

    /**
     * Finalization of the object.
     */
    @Override
    protected void finalize() throws Throwable {
        // Native cleanup runs before super.finalize, including for objects built without a handle.
        destroy();
        super.finalize();
    }

    /**
     * Returns the native handle for this object
     * @return the native handle
     */
    public long getHandle() {
        // Returns 0 for objects built with the no-arg constructor.
        return _handle;
    }

    /**
     * The handle names the reference's dictionary (an entry of the signature's /Reference).
     */
    private int init(long handle) {
        if (PDFHandles.get(handle, COSDictionary.class) == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        _handle = handle;
        return PDFError.PDF_NO_ERROR;
    }

    private void destroy() {
    }

    /**
     * The reference's /TransformParams.
     */
    final COSDictionary params() {
        COSDictionary ref = PDFHandles.get(_handle, COSDictionary.class);
        COSDictionary p = ref == null ? null : ref.getCOSDictionary(COSName.getPDFName("TransformParams"));
        return p == null ? new COSDictionary() : p;
    }

    // private members
    private long _handle = 0;
}
