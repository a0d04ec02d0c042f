package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFLibConstants;

import java.util.EnumSet;

public class PDFCertificateExtendedKeyUsage extends PDFCertificateExtension
{
    /**
     * PDFCertificate creates this only for a non-zero extended key usage handle.
     */
    public PDFCertificateExtendedKeyUsage(long handle) throws PDFError
    {
        super(handle);
    }

    /**
     * Obtain the extended key usage constraints present in this extension.
     *
     * @return The extended key usage constraints present in this extension.
     */
    public EnumSet<PDFSignatureConstants.CertXKeyUsage> getXKeyUsageSet()
    {
        // Converts the native bit mask into CertXKeyUsage constants through
        // PDFLibConstants.getValueSet, building a new set on every call.
        return PDFLibConstants.getValueSet(getXKeyUsagesNative(), PDFSignatureConstants.CertXKeyUsage.class);
    }

    /**
     * Native methods of the PDFCertificateExtendedKeyUsage.
     */
    public native int  getXKeyUsagesNative();
    public native int  getNumUnknownXKeyUsages();
    public native String getUnknownXKeyUsage(int index);
}
