package com.fenlerel.pdf.security;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.persistence.SecurityProfile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Standard security handler holding user and owner passwords and a permission set.
 */
public class PDFStandardSecurityHandler extends PDFSecurityHandler
{
    /**
     * Construct a PDFStandardSecurityHandler that wraps around a native PDF_SECURITY_HANDLER_S object.
     * @param handle Pointer to a native PDF_SECURITY_HANDLER_S object.
     * @throws PDFError
     */
    public PDFStandardSecurityHandler(long handle) throws PDFError
    {
        super(handle);
    }

    /**
     * Construct a PDFStandardSecurityHandler that creates a new native PDF_SECURITY_HANDLER_S object
     * based on the given SecurityProfile.
     * @param doc Document for which the operation takes place.
     * @param profile SecurityProfile instance containing the security handler parameters.
     * @throws PDFError
     */
    public PDFStandardSecurityHandler(PDFDocument doc, SecurityProfile profile) throws PDFError
    {
        // The implicit super() call leaves no native object, and create makes one of type
        // STANDARD. If create fails, set is never reached.
        PDFError.throwError(create(PDFSecurityConstants.SecType.STANDARD.toLib(), doc.getHandle()));
        // A password not flagged as set is sent as an empty string, whatever the profile's
        // password field holds.
        String userPass = "";
        if (profile.userPasswordExists)
        {
            userPass = profile.userPassword;
        }

        String ownerPass = "";
        EnumSet<PDFSecurityConstants.SecPermission> perms;
        if (profile.ownerPasswordExists)
        {
            ownerPass = profile.ownerPassword;
            perms = profile.permissions;
        }
        else
        {
            // Without an owner password, profile.permissions is ignored and every flag is granted:
            // 0x04|0x800|0x200|0x10|0x100|0x20|0x400|0x08 = 0xF3C.
            perms = EnumSet.allOf(PDFSecurityConstants.SecPermission.class);
        }

        set(userPass, ownerPass, perms, profile.encryptMetadata, profile.cryptMethod, profile.keyLengthInBits);
    }

    /**
     * Set the user password, owner password and permissions for the security handler
     *
     * @param userPassword      The new user password
     * @param ownerPassword     The new owner password
     * @param permission        The new permission set
     * @param encryptMetadata   whether or not to encrypt metadata
     * @param cryptMethod       The method used for encryption/decryption
     * @param keyLengthInBits   The Key length (in bits) used for encryption. E.g: 128 bits
     */
    public void set(String userPassword,
                    String ownerPassword,
                    EnumSet<PDFSecurityConstants.SecPermission> permission,
                    boolean encryptMetadata,
                    PDFSecurityConstants.CryptMethod cryptMethod,
                    int keyLengthInBits) throws PDFError
    {
        int libPermissionsSet = 0;

        // This is the same fold as SecPermission.toLibSet. A null set throws NullPointerException
        // here, and a null cryptMethod throws on the next line.
        for(PDFSecurityConstants.SecPermission p : permission) libPermissionsSet |= p.toLib();

        PDFError.throwError(setNative(userPassword, ownerPassword, libPermissionsSet, encryptMetadata, cryptMethod.toLib(), keyLengthInBits));
    }


    /**
     * Returns profile of the standard security handler.
     * @return SecurityHandler profile.
     */
    @Override
    public SecurityProfile exportSecProfile()
    {
        // The base call sets type NONE, which is overwritten just below.
        SecurityProfile profile = super.exportSecProfile();
        profile.securityType = PDFSecurityConstants.SecType.STANDARD;
        profile.userPasswordExists = userPasswordExists();
        profile.ownerPasswordExists = ownerPasswordExists();

        // Library bits with no SecPermission constant are dropped.
        EnumSet<PDFSecurityConstants.SecPermission> permissions = PDFSecurityConstants.SecPermission.fromLibSet(pdfPermissions());

        // For revision 2 or lower, derive the extended permissions from the basic ones.
        if(revision() <= 2)
        {
            // These steps only add flags and never remove any. Each extended flag follows its
            // basic counterpart.
            if(permissions.contains(PDFSecurityConstants.SecPermission.PRINT_LQ))
                permissions.add(PDFSecurityConstants.SecPermission.PRINT_HQ);

            if(permissions.contains(PDFSecurityConstants.SecPermission.EXTRACT))
                permissions.add(PDFSecurityConstants.SecPermission.EXTRACT_FOR_DISABILITY);

            if(permissions.contains(PDFSecurityConstants.SecPermission.GENERAL_MODIFY))
                permissions.add(PDFSecurityConstants.SecPermission.DOCUMENT_ASSEMBLY);
        }

        profile.setPermissions(permissions);
        return profile;
    }


    /**
     * Native methods of the PDFStandardSecurityHandler.
     */
    protected int pdfPermissions()
    {
        State s = state();
        return s == null ? 0 : s.permissions;
    }

    protected int revision()
    {
        State s = state();
        PDEncryption enc = s == null ? null : s.encryption();
        if (enc != null)
            return enc.getRevision();
        return s != null && s.cryptMethod == PDFSecurityConstants.CryptMethod.AESV3.toLib() ? 6 : 4;
    }

    private   int setNative(String userPassword,
                                   String ownerPassword,
                                   int permission,
                                   boolean encryptMetadata,
                                   int cryptMethod,
                                   int keyLengthInBits)
    {
        State s = state();
        if (s == null || s.doc != null)
            return PDFError.PDF_ERR_ACCESS_DENIED;
        s.userPassword = userPassword;
        s.ownerPassword = ownerPassword;
        s.permissions = permission;
        s.encryptMetadata = encryptMetadata;
        s.cryptMethod = cryptMethod;
        s.keyLength = keyLengthInBits;
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * For an open document: true when the file does not open without a password.
     */
    protected boolean userPasswordExists()
    {
        State s = state();
        if (s == null)
            return false;
        if (s.doc == null)
            return s.userPassword != null && !s.userPassword.isEmpty();
        if (s.encryption() == null || s.doc.getSource() == null)
            return false;
        try
        {
            Loader.loadPDF(s.doc.getSource(), "").close();
            return false;
        }
        catch (InvalidPasswordException e)
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * An encrypted file always has an owner password (it may equal the user password).
     */
    protected boolean ownerPasswordExists()
    {
        State s = state();
        if (s == null)
            return false;
        if (s.doc == null)
            return s.ownerPassword != null && !s.ownerPassword.isEmpty();
        return s.encryption() != null;
    }

}
