package com.fenlerel.pdf.security;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.persistence.SecurityProfile;

/**
 * Java wrapper for a native security handler. The native object is released from finalize.
 */
public class PDFSecurityHandler
{
    /**
     * No Java code here assigns this. It stays 0 for the no-argument constructor.
     */
    private long _handle = 0;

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

        // A null profile.type makes this switch throw NullPointerException.
        switch (profile.type)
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
    public native boolean isEncrypted();


    /**
     * Returns profile of the security handler.
     * @return SecurityHandler profile.
     */
    public SecurityProfile exportSecProfile()
    {
        SecurityProfile profile = new SecurityProfile();
        // Subclasses overwrite the type. The encryption fields are read from the native object.
        profile.type = PDFSecurityConstants.SecType.NONE;
        profile.encryptMetadata = encryptMetadata();
        profile.cryptMethod = PDFSecurityConstants.CryptMethod.fromLib(cryptMethod());
        profile.keyLengthInBits = keylenInBits();
        return profile;
    }

    /**
     * Native methods of the PDFSecurityHandler.
     */
    protected native int init(long handle);

    protected native int create(int type, long handle);

    private native void destroy();

    protected native boolean encryptMetadata();

    protected native int cryptMethod();

    protected native int keylenInBits();

}
