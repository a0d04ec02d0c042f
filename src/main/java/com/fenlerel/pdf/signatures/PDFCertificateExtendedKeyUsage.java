/*
 * Reads the certificate's extended key usage OIDs and turns them into CertXKeyUsage flags. Each
 * OID found in KNOWN sets the bit for its row index, and OIDs outside KNOWN are kept as a separate
 * list that is read by index. Every call re-reads the OIDs from the certificate held in the shared
 * State, so nothing is cached.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFLibConstants;

import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class PDFCertificateExtendedKeyUsage extends PDFCertificateExtension
{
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
        return PDFLibConstants.getValueSet(getXKeyUsagesNative(), PDFSignatureConstants.CertXKeyUsage.class);
    }

    /**
     * Native methods of the PDFCertificateExtendedKeyUsage.
     */
    /**
     * The OIDs of CertXKeyUsage's library values 1, 2, 4, ... 128.
     */
    private static final String[][] KNOWN = {{"1.3.6.1.5.5.7.3.1"}, {"1.3.6.1.5.5.7.3.2"}, {"1.3.6.1.5.5.7.3.4"},
            {"1.3.6.1.5.5.7.3.3"}, {"2.16.840.1.113730.4.1", "1.3.6.1.4.1.311.10.3.3"}, {"1.3.6.1.5.5.7.3.9"},
            {"1.3.6.1.5.5.7.3.8"}, {"1.3.6.1.5.5.7.3.10"}};

    /**
     * Returns 1 shifted by the index of the row that holds the OID, so the second OID of row 4
     * also gives 16; an OID found in no row gives 0.
     */
    private static int bitOf(String oid) {
        for (int i = 0; i < KNOWN.length; i++)
            for (String k : KNOWN[i])
                if (k.equals(oid))
                    return 1 << i;
        return 0;
    }

    private List<String> usages() {
        try {
            List<String> u = state().cert.getExtendedKeyUsage();
            // A certificate without the extension gives null here, and a parse failure is caught
            // below; both become an empty list, so callers can loop without a check.
            return u == null ? new ArrayList<String>() : u;
        } catch (CertificateParsingException e) {
            return new ArrayList<String>();
        }
    }

    public int  getXKeyUsagesNative() {
        int bits = 0;
        for (String oid : usages())
            bits |= bitOf(oid);
        return bits;
    }

    /**
     * Keeps the order of usages(), so an index given to getUnknownXKeyUsage matches this list; an
     * index out of range throws IndexOutOfBoundsException.
     */
    private List<String> unknown() {
        List<String> res = new ArrayList<String>();
        for (String oid : usages())
            if (bitOf(oid) == 0)
                res.add(oid);
        return res;
    }

    public int  getNumUnknownXKeyUsages() {
        return unknown().size();
    }

    public String getUnknownXKeyUsage(int index) {
        return unknown().get(index);
    }
}
