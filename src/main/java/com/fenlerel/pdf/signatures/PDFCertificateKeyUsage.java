package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFLibConstants;

import java.util.EnumSet;

public class PDFCertificateKeyUsage extends PDFCertificateExtension
{
    public PDFCertificateKeyUsage(long handle) throws PDFError
    {
        super(handle);
    }

    /**
     * Obtain the general key usage constraints present in this extension.
     *
     * @return The general key usage constraints present in this extension.
     */
    public EnumSet<PDFSignatureConstants.CertKeyUsage> getKeyUsageSet()
    {
        // Converts the native bit mask into CertKeyUsage constants through
        // PDFLibConstants.getValueSet, building a new set on every call.
        return PDFLibConstants.getValueSet(getKeyUsagesNative(), PDFSignatureConstants.CertKeyUsage.class);
    }

    /**
     * The key usage bits as CertKeyUsage library values (digitalSignature = 1, ...).
     */
    public int getKeyUsagesNative() {
        boolean[] usage = state().cert.getKeyUsage();
        int bits = 0;
        for (int i = 0; usage != null && i < usage.length && i < 9; i++)
            if (usage[i])
                bits |= 1 << i;
        return bits;
    }
}
