package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;

import java.security.cert.X509Certificate;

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
    private static final String[] TYPE_OIDS = {null, "2.5.29.35", "2.5.29.14", "2.5.29.15", "2.5.29.32",
            "2.5.29.33", "2.5.29.17", "2.5.29.18", "2.5.29.9", "2.5.29.19", "2.5.29.30", "2.5.29.36", "2.5.29.37",
            "2.5.29.31", "2.5.29.54", "2.5.29.46", "1.3.6.1.5.5.7.1.1", "1.3.6.1.5.5.7.1.11"};

    /**
     * What an extension's handle names: the certificate and the extension's OID.
     */
    static final class State {
        X509Certificate cert;
        String oid;
    }

    static long handleOf(X509Certificate cert, String oid) {
        State s = new State();
        s.cert = cert;
        s.oid = oid;
        return PDFHandles.handleOf(null, s);
    }

    final State state() {
        return PDFHandles.get(_handle, State.class);
    }

    /**
     * The library value of CertExtensionType is the index of the extension's OID here.
     */
    private int getTypeNative() {
        for (int i = 1; i < TYPE_OIDS.length; i++)
            if (TYPE_OIDS[i].equals(state().oid))
                return i;
        return 0;
    }

    /**
     * Obtain the object ID (OID) that uniquely identifies this
     * extension.
     *
     * @return The object ID (OID) that uniquely identifies this
     * extension.
     */
    public String getId() {
        return state().oid;
    }


    /**
     * Tell whether this extension is critical.
     *
     * @return true if this extension is of critical type, false otherwise.
     */
    public boolean isCritical() {
        return state().cert.getCriticalExtensionOIDs() != null && state().cert.getCriticalExtensionOIDs().contains(state().oid);
    }


    /**
     * Obtain the value of this extension.
     *
     * @return An array of bytes representing the value of this extension.
     */
    public byte[] getValue() {
        byte[] v = state().cert.getExtensionValue(state().oid);
        return v == null ? new byte[0] : v;
    }


    public PDFSignatureConstants.CertExtensionType getType()
    {
        // The native type value is mapped to CertExtensionType on every call.
        return PDFSignatureConstants.CertExtensionType.fromLib(getTypeNative());
    }

    /**
     * Native methods of the PDFCertificateExtension.
     */
    private int init(long handle) {
        if (PDFHandles.get(handle, State.class) == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        _handle = handle;
        return PDFError.PDF_NO_ERROR;
    }

    private void destroy() {
        PDFHandles.release(state());
    }

}
