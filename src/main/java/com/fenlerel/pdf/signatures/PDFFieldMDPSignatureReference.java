/*
 * Turns a FieldMDP reference's transform parameters (/P, /Action, /Fields) into the library's
 * permission value, lock action and field names. Each getter calls the inherited params(), which
 * looks the dictionary up again by handle. If the reference has no /TransformParams, params()
 * gives an empty dictionary, so every getter returns its default.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;

/**
 * A signature reference that defines field locking permissions.
 */
public class PDFFieldMDPSignatureReference extends PDFSignatureReference {

    public PDFFieldMDPSignatureReference(long handle) throws PDFError {
        super(handle);
    }

    /**
     * The MDP permissions this reference defines.
     * @return the MDP permissions
     */
    public PDFSignatureConstants.MDPPermissions getMDPPermissions() {
        return PDFSignatureConstants.MDPPermissions.fromLib(getMDPPermissionsNative());
    }

    public PDFSignatureConstants.FieldLockAction getFieldLockAction() {
        return PDFSignatureConstants.FieldLockAction.fromLib(getFieldLockActionNative());
    }

    public String[] getLockFields() {
        // A missing /Fields yields an empty array rather than null.
        COSArray fields = params().getCOSArray(COSName.FIELDS);
        if (fields == null)
            return new String[0];
        String[] res = new String[fields.size()];
        for (int i = 0; i < res.length; i++)
            res[i] = fields.getString(i);
        return res;
    }

    private int getMDPPermissionsNative() {
        // When /P is absent, 2 is passed on to MDPPermissions.fromLib.
        return params().getInt(COSName.P, 2);
    }

    /**
     * /Action: All, Include or Exclude, as FieldLockAction's library values 1, 2, 3.
     */
    private int getFieldLockActionNative() {
        String action = params().getNameAsString(COSName.getPDFName("Action"));
        if ("All".equals(action))
            return 1;
        if ("Include".equals(action))
            return 2;
        if ("Exclude".equals(action))
            return 3;
        // A missing or unrecognised /Action name gives 0, which goes to FieldLockAction.fromLib as
        // is.
        return 0;
    }
}
