/*
 * Holds the settings a document's encryption is built from: the security type, the user and owner
 * passwords with their re-entered copies, the permission set, whether metadata is encrypted, the
 * cipher and the key length. A new profile starts with no security, all permissions, AESV2 and 128
 * bits. A profile can also be restored from a saved Bundle or copied from another profile, and the
 * password setters mark a password as present whenever one is set.
 */
package com.fenlerel.pdf.persistence;

import com.fenlerel.pdf.security.PDFSecurityConstants;
import com.fenlerel.pdf.security.PDFSecurityConstants.CryptMethod;
import com.fenlerel.pdf.security.PDFSecurityConstants.SecPermission;
import com.fenlerel.pdf.security.PDFSecurityConstants.SecType;

import java.util.EnumSet;

/**
 * The security a document is saved with: passwords, permissions and encryption.
 */
public class SecurityProfile {

    public long profileId = -1;
    public String name = "";
    public long lastModificationTime;
    public SecType securityType = SecType.NONE;
    /**
     * Whether a user password is set is kept apart from its text, so an empty text can still count
     * as a password once setUserPassword was called.
     */
    public boolean userPasswordExists;
    public String userPassword = "";
    public String reenterUserPassword = "";
    public boolean ownerPasswordExists;
    public String ownerPassword = "";
    public String reenterOwnerPassword = "";
    /**
     * Every permission is granted until the set is changed.
     */
    public EnumSet<SecPermission> permissions = EnumSet.allOf(SecPermission.class);
    public boolean encryptMetadata = true;
    public CryptMethod cryptMethod = CryptMethod.AESV2;
    public int keyLengthInBits = 128;

    public SecurityProfile() {
    }

    /** The profile a security page saved in its instance state. */
    public SecurityProfile(android.os.Bundle b) {
        // Keys are read with no defaults: a missing int or long gives 0, which then goes through
        // fromPersistent or fromLibSet, a missing boolean gives false, and a missing string gives
        // null rather than the empty string the fields start with.
        profileId = b.getLong("SEC_PROFILE_ID");
        name = b.getString("SEC_PROFILE_NAME");
        lastModificationTime = b.getLong("SEC_PROFILE_LAST_MODIFICATION_TIME");
        securityType = SecType.fromPersistent(b.getInt("SEC_PROFILE_SEC_TYPE"));
        userPasswordExists = b.getBoolean("SEC_PROFILE_USER_PASSWORD_EXISTS");
        userPassword = b.getString("SEC_PROFILE_USER_PASSWORD");
        reenterUserPassword = b.getString("SEC_PROFILE_REENTER_USER_PASSWORD");
        ownerPasswordExists = b.getBoolean("SEC_PROFILE_OWNER_PASSWORD_EXISTS");
        ownerPassword = b.getString("SEC_PROFILE_OWNER_PASSWORD");
        reenterOwnerPassword = b.getString("SEC_PROFILE_REENTER_OWNER_PASSWORD");
        // The permissions are saved as one int of flags, and fromLibSet turns that back into an
        // EnumSet.
        permissions = SecPermission.fromLibSet(b.getInt("SEC_PROFILE_PERMISSIONS"));
        encryptMetadata = b.getBoolean("SEC_PROFILE_ENCRYPT_METADATA");
        cryptMethod = CryptMethod.fromPersistent(b.getInt("SEC_PROFILE_CRYPT_METHOD"));
        keyLengthInBits = b.getInt("SEC_PROFILE_KEYLEN_IN_BITS");
    }

    /**
     * Copies every field of another profile.
     */
    public SecurityProfile(SecurityProfile p) {
        profileId = p.profileId;
        name = p.name;
        lastModificationTime = p.lastModificationTime;
        securityType = p.securityType;
        userPasswordExists = p.userPasswordExists;
        userPassword = p.userPassword;
        reenterUserPassword = p.reenterUserPassword;
        ownerPasswordExists = p.ownerPasswordExists;
        ownerPassword = p.ownerPassword;
        reenterOwnerPassword = p.reenterOwnerPassword;
        // The permission set is copied, so changing the copy's set leaves the source's unchanged;
        // the strings and enums are immutable and can be shared.
        permissions = EnumSet.copyOf(p.permissions);
        encryptMetadata = p.encryptMetadata;
        cryptMethod = p.cryptMethod;
        keyLengthInBits = p.keyLengthInBits;
    }

    /**
     * Setting a password also says that there is one.
     */
    public final void setUserPassword(CharSequence pwd) {
        // Sets the text and the existence flag together, so even an empty password counts as
        // present after this call.
        userPassword = pwd.toString();
        userPasswordExists = true;
    }

    public final void setReenterUserPassword(CharSequence pwd) {
        // Only the text changes; the re-entered password has no existence flag of its own.
        reenterUserPassword = pwd.toString();
    }

    public final void setOwnerPassword(CharSequence pwd) {
        ownerPassword = pwd.toString();
        ownerPasswordExists = true;
    }

    public final void setReenterOwnerPassword(CharSequence pwd) {
        reenterOwnerPassword = pwd.toString();
    }

    public final void setPermissions(EnumSet<PDFSecurityConstants.SecPermission> permissions) {
        this.permissions = permissions;
    }
}
