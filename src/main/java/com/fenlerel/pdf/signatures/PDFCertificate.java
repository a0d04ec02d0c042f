package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.UtilsSE;

import java.util.Date;

/**
 * Java wrapper for a native certificate. The native object is released from finalize, and the date
 * getters parse native PDF date strings into Date.
 */
public class PDFCertificate
{

    /**
     * No Java code here assigns this.
     */
    private long _handle = 0;

    /**
     * Construct a PDFCertificate that wraps around a native PDF_CERTIFICATE_S
     * object.
     *
     * @param handle Pointer to a native PDF_CERTIFICATE_S object.
     * @throws PDFError
     */
    public PDFCertificate(long handle) throws PDFError
    {
        PDFError.throwError(init(handle));
    }

    /**
     * Construct a PDFCertificate from the given data
     *
     * @param data The certificate data
     * @throws PDFError
     */
    public PDFCertificate(byte[] data) throws PDFError
    {
        // Builds the native certificate from encoded data instead of from an existing handle. A
        // failure surfaces as PDFError.
        PDFError.throwError(initFromData(data));
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Runs even for instances whose constructor threw, so destroy is reached for them too.
        destroy();
        super.finalize();
    }


    /**
     * Returns the handle of the object.
     *
     * @return Handle of the object.
     */
    public long getHandle()
    {
        return _handle;
    }

    /**
     * Obtain the version number of this certificate.
     *
     * @return A numeric value representing the version number.
     */
    public native int getVersion();

    /**
     * Obtain the serial number assigned to this certificate by its
     * issuer.
     *
     * @return An array of bytes that represents the serial number.
     */
    public native byte[] getSerialNumber();


    /**
     * Obtain this certificate's data.
     *
     * @return An array of bytes representing this certificate.
     */
    public native byte[] getCertificateData();


    /**
     * Obtain the certificate hash
     *
     * @return An array of bytes representing the hash of this certificate
     */
    public native byte[] getCertificateDataHash();

    /**
     * Obtain the public key size of this certificate.
     *
     * @return The size of the public key of this certificate, in bits.
     */
    public native int getPublicKeySize();

    /**
     * Obtain the name of the issuer of this certificate.
     *
     * @return A name of the issuer of this certificate.
     */
    public native String getIssuer();

    /**
     * Obtain the common name of the issuer of this certificate.
     *
     * @return A name of the issuer of this certificate.
     */
    public native String getIssuerName();

    /**
     * Obtain the name of the subject of this certificate.
     *
     * @return The name of the subject of this certificate.
     */
    public native String getSubject();

    /**
     * Obtain the common name of the subject of this certificate.
     *
     * @return The name of the subject of this certificate.
     */
    public native String getSubjectName();

    /**
     * Obtain the unique identifier of the issuer of this certificate.
     *
     * @return The unique identifier of the issuer of this certificate.
     */
    public native byte[] getIssuerUID();


    /**
     * Obtain the unique identifier of the subject of this certificate.
     *
     * @return The unique identifier of the subject of this certificate.
     */
    public native byte[] getSubjectUID();


    /**
     * Retrieve issuer certificate
     *
     * @return Handle of the certificate that issued this certificate, or 0 if there is none.
     */
    private native long getIssuerCertNative();

    /**
     * Retrieve the current LTV enabled status of this certificate
     *
     * @return true if LTV is enabled, false otherwise.
     */
    public native boolean isLTVEnabled();

    /**
     * Retrieve the status of this certificate
     *
     * @return A library value of <link>CertStatus</link> indicating the status of this
     * certificate.
     */
    private native int getStatusNative();

    /**
     * Retrieve the status of the chain of certificates that issued this one
     *
     * @return A library value of <link>CertStatus</link> indicating the status of the chain.
     */
    private native int getChainStatusNative();

    /**
     * Get the certificate validation time
     *
     * @return The date and time at which the certificate was last validated,
     * as a PDF date string.
     */
    private native String getValidationTimeNative();

    /**
     * Retrieve the validation time of the document timestamp
     * used to validate this certificate
     *
     * @return A PDF date string representing the timestamp's date and time.
     */
    private native String getValidationTimeStampNative();

    /**
     * Retrieve the time from which the certificates became invalid, due to
     * expiration of at least one certificate in the chain
     *
     * @return The chain expiration date and time, as a PDF date string.
     */
    private native String getChainExpirationTimeNative();


    /**
     * Retrieve certificate validity period start date
     *
     * @return The certificate validity start date and time, as a PDF date string.
     */
    private native String getValidFromNative();

    /**
     * Retrieve certificate validity period end date
     *
     * @return The certificate validity end date and time, as a PDF date string.
     */
    private native String getValidToNative();


    /**
     * Obtain the number of extensions that this certificate contains.
     *
     * @return The number of extensions that this certificate contains.
     */
    public native int getNumExtensions();


    /**
     * Retrieve an extension contained within this certificate
     *
     * @param index The index of the extension to retrieve,
     *              0 <= index < return value of <link>getNumExtensions</link>.
     * @return The extension at the specified index.
     */
    public native PDFCertificateExtension getExtension(int index);


    /**
     * Retrieve the basic constraints extension.
     *
     * @return Handle of the basic constraints extension, or 0 if it is not present.
     */
    private native long getBasicConstraintsNative();

    /**
     * Retrieve the general usage constraints extension.
     *
     * @return Handle of the key usage extension, or 0 if it is not present.
     */
    private native long getKeyUsageNative();

    /**
     * Retrieve the extended usage constraints extension.
     *
     * @return Handle of the extended key usage extension, or 0 if it is not present.
     */
    private native long getExtendedKeyUsageNative();


    /**
     * Obtain the digest algorithm used for signing this certificate.
     *
     * @return A library value of <link>DigestAlgorithm</link>.
     */
    private native int getSigningDigestAlgorithmNative();


    /**
     * Obtain the encryption algorithm used for signing this certificate.
     *
     * @return A library value of <link>EncryptAlgorithm</link>.
     */
    private native int getSigningEncryptAlgorithmNative();


    /**
     * Obtain the public key algorithm of this certificate.
     *
     * @return A library value of <link>EncryptAlgorithm</link>.
     */
    private native int getPublicKeyAlgorithmNative();

    public PDFCertificate getIssuerCert() throws PDFError
    {
        // A handle of 0 means there is no issuer and gives null. Each call wraps the handle in a
        // new PDFCertificate, so two calls never return the same object.
        long issuerCertNative = getIssuerCertNative();
        return issuerCertNative != 0 ? new PDFCertificate(issuerCertNative) : null;
    }

    /**
     * Retrieve the basic constraints extension of this certificate.
     *
     * @return The basic constraints extension if present, or null otherwise.
     * @throws PDFError
     */
    public PDFCertificateBasicConstraints getBasicConstraints() throws PDFError
    {
        // A zero handle means the extension is absent and yields null. Any other value is wrapped
        // in a new extension object on every call.
        long constraintsNativeFlags = getBasicConstraintsNative();
        if (constraintsNativeFlags != 0)
            return new PDFCertificateBasicConstraints(constraintsNativeFlags);
        return null;
    }


    /**
     * Obtain the general key usage extension present in this certificate.
     *
     * @return The key usage extension if present, or null otherwise.
     * @throws PDFError
     */
    public PDFCertificateKeyUsage getKeyUsage() throws PDFError
    {
        // Same rule as above: zero means there is no key usage extension.
        long keyUsageFlagsNative = getKeyUsageNative();
        if (keyUsageFlagsNative != 0)
            return new PDFCertificateKeyUsage(keyUsageFlagsNative);
        return null;
    }


    /**
     * Obtain the extended key usage extension present in this certificate.
     *
     * @return The extended key usage extension if present, or null otherwise.
     * @throws PDFError
     */
    public PDFCertificateExtendedKeyUsage getExtendedKeyUsage() throws PDFError
    {
        // Same rule as above: zero means there is no extended key usage extension.
        long exKeyUsageFlagsNative = getExtendedKeyUsageNative();
        if (exKeyUsageFlagsNative != 0)
            return new PDFCertificateExtendedKeyUsage(exKeyUsageFlagsNative);
        return null;
    }


    public PDFSignatureConstants.CertStatus getStatus()
    {
        // The native value is mapped through CertStatus.fromLib on every call, and nothing is
        // cached.
        return PDFSignatureConstants.CertStatus.fromLib(getStatusNative());
    }

    public PDFSignatureConstants.CertStatus getChainStatus()
    {
        return PDFSignatureConstants.CertStatus.fromLib(getChainStatusNative());
    }

    public Date getValidationTime()
    {
        // The string is parsed afresh on each call, and no Date is kept. The other date getters
        // below follow the same rule.
        return UtilsSE.parsePdfDateString(getValidationTimeNative());
    }

    public Date getValidationTimeStamp()
    {
        return UtilsSE.parsePdfDateString(getValidationTimeStampNative());
    }

    public Date getChainExpirationTime()
    {
        return UtilsSE.parsePdfDateString(getChainExpirationTimeNative());
    }

    public Date getValidFrom()
    {
        return UtilsSE.parsePdfDateString(getValidFromNative());
    }

    public Date getValidTo()
    {
        return UtilsSE.parsePdfDateString(getValidToNative());
    }


    public PDFSignatureConstants.DigestAlgorithm getSigningDigestAlgorithm()
    {
        // Signing algorithms are mapped from native library values to enums on every call.
        return PDFSignatureConstants.DigestAlgorithm.fromLib(getSigningDigestAlgorithmNative());
    }

    public PDFSignatureConstants.EncryptAlgorithm getSigningEncryptAlgorithm()
    {
        return PDFSignatureConstants.EncryptAlgorithm.fromLib(getSigningEncryptAlgorithmNative());
    }

    public PDFSignatureConstants.EncryptAlgorithm getPublicKeyAlgorithm()
    {
        // Uses the same EncryptAlgorithm mapping as getSigningEncryptAlgorithm.
        return PDFSignatureConstants.EncryptAlgorithm.fromLib(getPublicKeyAlgorithmNative());
    }

    /**
     * Native methods of the PDFCertificate.
     */
    private native int initFromData(byte[] data);

    private native int init(long handle);

    private native void destroy();

}
