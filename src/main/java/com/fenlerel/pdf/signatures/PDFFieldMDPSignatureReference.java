package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

/**
 * A signature reference that defines field locking permissions.
 */
public class PDFFieldMDPSignatureReference extends PDFSignatureReference {

    /**
     * The handle goes to the base constructor, whose native init result may raise PDFError, so no
     * reference is returned after a failed init.
     */
    public PDFFieldMDPSignatureReference(long handle) throws PDFError {
        super(handle);
    }

    /**
     * The MDP permissions this reference defines.
     * @return the MDP permissions
     */
    public PDFSignatureConstants.MDPPermissions getMDPPermissions() {
        // The native integer code is mapped to the enum through fromLib.
        return PDFSignatureConstants.MDPPermissions.fromLib(getMDPPermissionsNative());
    }

    public PDFSignatureConstants.FieldLockAction getFieldLockAction() {
        return PDFSignatureConstants.FieldLockAction.fromLib(getFieldLockActionNative());
    }

    /**
     * Reads the lock field names straight from native code.
     */
    public native String[] getLockFields();

    private native int getMDPPermissionsNative();

    private native int getFieldLockActionNative();
}
