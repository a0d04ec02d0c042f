package com.fenlerel.pdf.js;

import com.fenlerel.pdf.PDFError;

/**
 * Holds a native value parsed from a string. Init failure throws PDFError; finalize releases the
 * native side.
 */
public class JSValue {
    private long _handle;
    public JSValue(String value) throws PDFError {
        PDFError.throwError(init(value));
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    private native int init(String string);
    private native void destroy();
    @Override
    public native String toString();


}
