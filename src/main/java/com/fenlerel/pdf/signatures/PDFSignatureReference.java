package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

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

    private native int init(long handle);

    private native void destroy();

    // private members
    private long _handle = 0;
}
