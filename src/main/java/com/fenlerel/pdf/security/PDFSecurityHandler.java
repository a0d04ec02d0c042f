package com.fenlerel.pdf.security;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.persistence.SecurityProfile;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/**
 * The security of a document: of an open one, or the one it is saved with. The handle names the
 * handler's State in the engine's table.
 */
public class PDFSecurityHandler
{
    /**
     * Stays 0 for the no-argument constructor; init and create set it to the handle of the
     * handler's State.
     */
    private long _handle = 0;

    /**
     * What a handler's handle names: the security of a document as it was opened (doc set), or
     * one made for saving.
     */
    static final class State
    {
        PDFDocument doc;
        int type = PDFSecurityConstants.SecType.NONE.toLib();
        String userPassword = "";
        String ownerPassword = "";
        int permissions;
        boolean encryptMetadata = true;
        int cryptMethod = PDFSecurityConstants.CryptMethod.NONE.toLib();
        int keyLength;

        PDEncryption encryption()
        {
            return doc != null && doc.getPDDocument() != null ? doc.getPDDocument().getEncryption() : null;
        }
    }

    final State state()
    {
        return PDFHandles.get(_handle, State.class);
    }

    /**
     * Construct a PDFSecurityHandler without a native object.
     */
    public PDFSecurityHandler()
    {
    }

    /**
     * Construct a PDFSecurityHandler that wraps around a native PDF_SECURITY_HANDLER_S object.
     * @param handle Pointer to a native PDF_SECURITY_HANDLER_S object.
     * @throws PDFError
     */
    public PDFSecurityHandler(long handle) throws PDFError
    {
        PDFError.throwError(init(handle));
    }

    /**
     * Construct a PDFSecurityHandler that creates a new native PDF_SECURITY_HANDLER_S object
     * based on the given SecurityProfile.
     * @param doc Document for which the operation takes place.
     * @param profile SecurityProfile instance containing the security handler parameters.
     * @throws PDFError
     */
    public PDFSecurityHandler(PDFDocument doc, SecurityProfile profile) throws PDFError
    {
        // Only the document handle and the NONE type reach native code. None of the profile's
        // fields are read.
        PDFError.throwError(create(PDFSecurityConstants.SecType.NONE.toLib(), doc.getHandle()));
    }

    /**
     * Create a SecurityHandler
     *
     * @param doc     Document for which the security handler is created
     * @param profile SecurityProfile instance containing the security handler parameters.
     */
    public static PDFSecurityHandler Create(PDFDocument doc, SecurityProfile profile) throws PDFError
    {
        PDFSecurityHandler handler = null;

        // A null profile.securityType makes this switch throw NullPointerException.
        switch (profile.securityType)
        {
            case NONE:
                handler = new PDFSecurityHandler(doc, profile);
                break;

            case STANDARD:
                handler = new PDFStandardSecurityHandler(doc, profile);
                break;
        }

        return handler;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Runs for every instance, including ones whose handle is still 0 or whose constructor
        // threw, so destroy is reached in those cases too.
        destroy();
        super.finalize();
    }


    /**
     * Returns the handle of the object.
     * @return Handle of the object.
     */
    public long getHandle()
    {
        return _handle;
    }


    /**
     * @return true if the document is encrypted, or false otherwise.
     */
    public boolean isEncrypted()
    {
        State s = state();
        if (s == null)
            return false;
        return s.doc != null ? s.encryption() != null : s.type == PDFSecurityConstants.SecType.STANDARD.toLib();
    }


    /**
     * Returns profile of the security handler.
     * @return SecurityHandler profile.
     */
    public SecurityProfile exportSecProfile()
    {
        SecurityProfile profile = new SecurityProfile();
        // Subclasses overwrite the type. The encryption fields are read from the native object.
        profile.securityType = PDFSecurityConstants.SecType.NONE;
        profile.encryptMetadata = encryptMetadata();
        profile.cryptMethod = PDFSecurityConstants.CryptMethod.fromLib(cryptMethod());
        profile.keyLengthInBits = keylenInBits();
        return profile;
    }

    /**
     * Native methods of the PDFSecurityHandler.
     */
    /**
     * Wraps the security of an open document; handle names the document.
     */
    protected int init(long handle)
    {
        PDFDocument doc = PDFHandles.get(handle, PDFDocument.class);
        if (doc == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        State s = new State();
        s.doc = doc;
        PDEncryption enc = s.encryption();
        if (enc != null)
        {
            s.type = PDFSecurityConstants.SecType.STANDARD.toLib();
            s.permissions = enc.getPermissions();
            s.encryptMetadata = enc.isEncryptMetaData();
            s.keyLength = enc.getLength();
            if (enc.getVersion() >= 5)
                s.cryptMethod = PDFSecurityConstants.CryptMethod.AESV3.toLib();
            else if (enc.getVersion() == 4 && enc.getStdCryptFilterDictionary() != null
                    && COSName.AESV2.equals(enc.getStdCryptFilterDictionary().getCryptFilterMethod()))
                s.cryptMethod = PDFSecurityConstants.CryptMethod.AESV2.toLib();
            else
                s.cryptMethod = PDFSecurityConstants.CryptMethod.V2.toLib();
        }
        _handle = PDFHandles.handleOf(doc, s);
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * Makes a new handler of the type for the document (given by its handle), for saving.
     */
    protected int create(int type, long handle)
    {
        PDFDocument doc = PDFHandles.get(handle, PDFDocument.class);
        if (doc == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        State s = new State();
        s.type = type;
        _handle = PDFHandles.handleOf(doc, s);
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * The handle belongs to the document and is dropped with it.
     */
    private void destroy()
    {
    }

    protected boolean encryptMetadata()
    {
        State s = state();
        return s == null || s.encryptMetadata;
    }

    protected int cryptMethod()
    {
        State s = state();
        return s == null ? PDFSecurityConstants.CryptMethod.NONE.toLib() : s.cryptMethod;
    }

    protected int keylenInBits()
    {
        State s = state();
        return s == null ? 0 : s.keyLength;
    }

    /**
     * The protection that saving with this handler writes; null for a handler that removes it.
     */
    public final StandardProtectionPolicy protectionPolicy()
    {
        State s = state();
        if (s == null || s.doc != null || s.type != PDFSecurityConstants.SecType.STANDARD.toLib())
            return null;
        StandardProtectionPolicy policy = new StandardProtectionPolicy(s.ownerPassword, s.userPassword,
                new AccessPermission(s.permissions | ~0xF3C));
        policy.setEncryptionKeyLength(s.cryptMethod == PDFSecurityConstants.CryptMethod.AESV3.toLib() ? 256
                : s.keyLength > 0 ? s.keyLength : 128);
        policy.setPreferAES(s.cryptMethod != PDFSecurityConstants.CryptMethod.V2.toLib());
        return policy;
    }

    /**
     * The password that opens what this handler saves with full rights: the owner password, or
     * the user password when no owner password was given; null for none.
     */
    public final String openPassword()
    {
        State s = state();
        if (s == null)
            return null;
        if (s.ownerPassword != null && !s.ownerPassword.isEmpty())
            return s.ownerPassword;
        return s.userPassword != null && !s.userPassword.isEmpty() ? s.userPassword : null;
    }

}
