package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

/**
 * Base wrapper for a native certificate extension. Subclasses add typed accessors and share this
 * handle and finalizer.
 */
public class PDFCertificateExtension
{
    private long _handle = 0;

    /**
     * Leaves _handle at 0 with no native object, yet finalize still calls destroy for it.
     */
    public PDFCertificateExtension() {

    }

    public PDFCertificateExtension(long handle) throws PDFError {
        PDFError.throwError(init(handle));
    }

    @Override
    protected void finalize() throws Throwable
    {
        destroy();
        super.finalize();
    }


    /**
     * Returns the handle of the object.
     *
     * @return Handle of the object.
     */
    public long getHandle()
    {
        return _handle;
    }

    /**
     * Obtain the type of this extension.
     *
     * @return A library value of <link>CertExtensionType</link>.
     */
    private native int getTypeNative();

    /**
     * Obtain the object ID (OID) that uniquely identifies this
     * extension.
     *
     * @return The object ID (OID) that uniquely identifies this
     * extension.
     */
    public native String getId();


    /**
     * Tell whether this extension is critical.
     *
     * @return true if this extension is of critical type, false otherwise.
     */
    public native boolean isCritical();


    /**
     * Obtain the value of this extension.
     *
     * @return An array of bytes representing the value of this extension.
     */
    public native byte[] getValue();


    public PDFSignatureConstants.CertExtensionType getType()
    {
        // The native type value is mapped to CertExtensionType on every call.
        return PDFSignatureConstants.CertExtensionType.fromLib(getTypeNative());
    }

    /**
     * Native methods of the PDFCertificateExtension.
     */
    private native int init(long handle);
    private native void destroy();

}
