package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

import org.apache.pdfbox.cos.COSName;

/**
 * <p>The DocMDP signature reference wraps around a native PDF_DOCMDP_SIGNATURE_REFERENCE_S object.
 * The DocMDP signature represents a special kind of signature used to certify PDF documents and has extra
 * permissions besides the ones provided by a regular PDFSignatureReference.</p>
 */

public class PDFDocMDPSignatureReference extends PDFSignatureReference
{
    /**
     * Construct a PDFDocMDPSignatureReference that wraps around a native PDF_DOCMDP_SIGNATURE_REFERENCE_S object.
     *
     * @param handle Pointer to a native PDF_DOCMDP_SIGNATURE_REFERENCE_S object.
     * @throws PDFError
     */
    public PDFDocMDPSignatureReference(long handle) throws PDFError
    {
        // The handle is passed to PDFSignatureReference unchanged, and this class adds no Java
        // state.
        super(handle);
    }

    /**
     * Retrieve the DocMDP permissions set for this signature reference.
     *
     * @return A library value of <link>MDPPermissions</link>.
     */
    private int getMDPPermissionsNative() {
        return params().getInt(COSName.P, 2);
    }
    /**
     * Maps the native DocMDP permission value through MDPPermissions.fromLib on every call, and
     * nothing is cached.
     */
    public PDFSignatureConstants.MDPPermissions getMDPPermissions()
    {
        return PDFSignatureConstants.MDPPermissions.fromLib(getMDPPermissionsNative());
    }
}
