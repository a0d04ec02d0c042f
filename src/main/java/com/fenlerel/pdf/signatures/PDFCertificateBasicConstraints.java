package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

/**
 * PDFCertificate builds this only from a non-zero handle returned by getBasicConstraintsNative.
 */
public class PDFCertificateBasicConstraints extends PDFCertificateExtension
{
    public PDFCertificateBasicConstraints(long handle) throws PDFError
    {
        super(handle);
    }

    /**
     * Tell whether this is a CA (certificate authority) certificate.
     *
     * @return true if this is a CA certificate, false otherwise
     */
    public boolean isCA() {
        return state().cert.getBasicConstraints() >= 0;
    }

    /**
     * Obtain the maximum number of intermediate certificates that can
     * follow this certificate in the chain.
     *
     * @return The path length constraint.
     */
    public int getPathLen() {
        return state().cert.getBasicConstraints();
    }
}
