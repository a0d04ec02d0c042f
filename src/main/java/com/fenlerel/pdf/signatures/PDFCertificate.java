package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.UtilsSE;

import com.fenlerel.pdf.PDFHandles;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An X.509 certificate; the handle names it with its chain in the engine's table. The date getters
 * parse PDF date strings into Date.
 */
public class PDFCertificate
{

    /**
     * Set by init and initFromData to the handle of the certificate's State.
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
    public int getVersion()
    {
        return cert().getVersion();
    }

    /**
     * Obtain the serial number assigned to this certificate by its
     * issuer.
     *
     * @return An array of bytes that represents the serial number.
     */
    public byte[] getSerialNumber()
    {
        return cert().getSerialNumber().toByteArray();
    }


    /**
     * Obtain this certificate's data.
     *
     * @return An array of bytes representing this certificate.
     */
    public byte[] getCertificateData()
    {
        try
        {
            return cert().getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            return new byte[0];
        }
    }


    /**
     * Obtain the certificate hash
     *
     * @return An array of bytes representing the hash of this certificate
     */
    public byte[] getCertificateDataHash()
    {
        try
        {
            return MessageDigest.getInstance("SHA-1").digest(getCertificateData());
        }
        catch (NoSuchAlgorithmException e)
        {
            return new byte[0];
        }
    }

    /**
     * Obtain the public key size of this certificate.
     *
     * @return The size of the public key of this certificate, in bits.
     */
    public int getPublicKeySize()
    {
        PublicKey key = cert().getPublicKey();
        if (key instanceof RSAKey)
            return ((RSAKey) key).getModulus().bitLength();
        if (key instanceof ECKey)
            return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        if (key instanceof DSAKey)
            return ((DSAKey) key).getParams().getP().bitLength();
        return 0;
    }

    /**
     * Obtain the name of the issuer of this certificate.
     *
     * @return A name of the issuer of this certificate.
     */
    public String getIssuer()
    {
        return cert().getIssuerX500Principal().getName();
    }

    /**
     * Obtain the common name of the issuer of this certificate.
     *
     * @return A name of the issuer of this certificate.
     */
    public String getIssuerName()
    {
        return commonName(getIssuer());
    }

    /**
     * Obtain the name of the subject of this certificate.
     *
     * @return The name of the subject of this certificate.
     */
    public String getSubject()
    {
        return cert().getSubjectX500Principal().getName();
    }

    /**
     * Obtain the common name of the subject of this certificate.
     *
     * @return The name of the subject of this certificate.
     */
    public String getSubjectName()
    {
        return commonName(getSubject());
    }

    /**
     * Obtain the unique identifier of the issuer of this certificate.
     *
     * @return The unique identifier of the issuer of this certificate.
     */
    public byte[] getIssuerUID()
    {
        return bits(cert().getIssuerUniqueID());
    }


    /**
     * Obtain the unique identifier of the subject of this certificate.
     *
     * @return The unique identifier of the subject of this certificate.
     */
    public byte[] getSubjectUID()
    {
        return bits(cert().getSubjectUniqueID());
    }


    /**
     * Retrieve issuer certificate
     *
     * @return Handle of the certificate that issued this certificate, or 0 if there is none.
     */
    private long getIssuerCertNative()
    {
        X509Certificate issuer = issuerOf(cert(), state().chain);
        return issuer == null ? 0 : handleOf(issuer, state().chain);
    }

    /**
     * Retrieve the current LTV enabled status of this certificate
     *
     * @return true if LTV is enabled, false otherwise.
     */
    /**
     * Revocation data is not embedded by this engine, so no certificate is LTV enabled.
     */
    public boolean isLTVEnabled()
    {
        return false;
    }

    /**
     * Retrieve the status of this certificate
     *
     * @return A library value of <link>CertStatus</link> indicating the status of this
     * certificate.
     */
    private int getStatusNative()
    {
        return status(cert(), state().chain, new Date());
    }

    /**
     * Retrieve the status of the chain of certificates that issued this one
     *
     * @return A library value of <link>CertStatus</link> indicating the status of the chain.
     */
    /**
     * The worst status of the certificate and those that issued it.
     */
    private int getChainStatusNative()
    {
        X509Certificate c = cert();
        int res = PDFSignatureConstants.CertStatus.OK.toLib();
        for (int depth = 0; c != null && depth < 10; depth++)
        {
            int s = status(c, state().chain, new Date());
            if (s != PDFSignatureConstants.CertStatus.OK.toLib())
                res = s;
            X509Certificate issuer = issuerOf(c, state().chain);
            c = issuer == c ? null : issuer;
        }
        return res;
    }

    /**
     * Get the certificate validation time
     *
     * @return The date and time at which the certificate was last validated,
     * as a PDF date string.
     */
    private String getValidationTimeNative()
    {
        return UtilsSE.toPdfDateString(new Date());
    }

    /**
     * Retrieve the validation time of the document timestamp
     * used to validate this certificate
     *
     * @return A PDF date string representing the timestamp's date and time.
     */
    private String getValidationTimeStampNative()
    {
        return null;
    }

    /**
     * Retrieve the time from which the certificates became invalid, due to
     * expiration of at least one certificate in the chain
     *
     * @return The chain expiration date and time, as a PDF date string.
     */
    private String getChainExpirationTimeNative()
    {
        Date end = cert().getNotAfter();
        if (state().chain != null)
            for (X509Certificate c : state().chain)
                if (c.getNotAfter().before(end))
                    end = c.getNotAfter();
        return UtilsSE.toPdfDateString(end);
    }


    /**
     * Retrieve certificate validity period start date
     *
     * @return The certificate validity start date and time, as a PDF date string.
     */
    private String getValidFromNative()
    {
        return UtilsSE.toPdfDateString(cert().getNotBefore());
    }

    /**
     * Retrieve certificate validity period end date
     *
     * @return The certificate validity end date and time, as a PDF date string.
     */
    private String getValidToNative()
    {
        return UtilsSE.toPdfDateString(cert().getNotAfter());
    }


    /**
     * Obtain the number of extensions that this certificate contains.
     *
     * @return The number of extensions that this certificate contains.
     */
    public int getNumExtensions()
    {
        return extensionOids().size();
    }


    /**
     * Retrieve an extension contained within this certificate
     *
     * @param index The index of the extension to retrieve,
     *              0 <= index < return value of <link>getNumExtensions</link>.
     * @return The extension at the specified index.
     */
    public PDFCertificateExtension getExtension(int index)
    {
        try
        {
            return new PDFCertificateExtension(PDFCertificateExtension.handleOf(cert(), extensionOids().get(index)));
        }
        catch (PDFError e)
        {
            return null;
        }
    }


    /**
     * Retrieve the basic constraints extension.
     *
     * @return Handle of the basic constraints extension, or 0 if it is not present.
     */
    private long getBasicConstraintsNative()
    {
        return cert().getExtensionValue("2.5.29.19") == null ? 0 : PDFCertificateExtension.handleOf(cert(), "2.5.29.19");
    }

    /**
     * Retrieve the general usage constraints extension.
     *
     * @return Handle of the key usage extension, or 0 if it is not present.
     */
    private long getKeyUsageNative()
    {
        return cert().getExtensionValue("2.5.29.15") == null ? 0 : PDFCertificateExtension.handleOf(cert(), "2.5.29.15");
    }

    /**
     * Retrieve the extended usage constraints extension.
     *
     * @return Handle of the extended key usage extension, or 0 if it is not present.
     */
    private long getExtendedKeyUsageNative()
    {
        return cert().getExtensionValue("2.5.29.37") == null ? 0 : PDFCertificateExtension.handleOf(cert(), "2.5.29.37");
    }


    /**
     * Obtain the digest algorithm used for signing this certificate.
     *
     * @return A library value of <link>DigestAlgorithm</link>.
     */
    private int getSigningDigestAlgorithmNative()
    {
        String name = cert().getSigAlgName().toUpperCase(java.util.Locale.ROOT);
        if (name.startsWith("SHA1") || name.startsWith("SHA-1"))
            return PDFSignatureConstants.DigestAlgorithm.SHA1.toLib();
        if (name.startsWith("SHA384"))
            return PDFSignatureConstants.DigestAlgorithm.SHA384.toLib();
        if (name.startsWith("SHA512"))
            return PDFSignatureConstants.DigestAlgorithm.SHA512.toLib();
        if (name.startsWith("SHA256"))
            return PDFSignatureConstants.DigestAlgorithm.SHA256.toLib();
        if (name.startsWith("MD5"))
            return PDFSignatureConstants.DigestAlgorithm.MD5.toLib();
        return PDFSignatureConstants.DigestAlgorithm.UNKNOWN.toLib();
    }


    /**
     * Obtain the encryption algorithm used for signing this certificate.
     *
     * @return A library value of <link>EncryptAlgorithm</link>.
     */
    private int getSigningEncryptAlgorithmNative()
    {
        String name = cert().getSigAlgName().toUpperCase(java.util.Locale.ROOT);
        return PDFSigner.encryptAlgorithm(name.substring(name.indexOf("WITH") + 4)).toLib();
    }


    /**
     * Obtain the public key algorithm of this certificate.
     *
     * @return A library value of <link>EncryptAlgorithm</link>.
     */
    private int getPublicKeyAlgorithmNative()
    {
        return PDFSigner.encryptAlgorithm(cert().getPublicKey().getAlgorithm()).toLib();
    }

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
    private int initFromData(byte[] data)
    {
        try
        {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
            _handle = handleOf(cert, null);
            return PDFError.PDF_NO_ERROR;
        }
        catch (CertificateException e)
        {
            return PDFError.PDF_ERR_CERTIFICATE;
        }
    }

    private int init(long handle)
    {
        if (PDFHandles.get(handle, State.class) == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        _handle = handle;
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * Drops the certificate's handle from the table; each wrapper is given a handle of its own.
     */
    private void destroy()
    {
        PDFHandles.release(state());
    }

    /**
     * What a certificate's handle names: the certificate and the chain it came with.
     */
    static final class State
    {
        X509Certificate cert;
        X509Certificate[] chain;
    }

    static long handleOf(X509Certificate cert, X509Certificate[] chain)
    {
        State s = new State();
        s.cert = cert;
        s.chain = chain;
        return PDFHandles.handleOf(null, s);
    }

    private State state()
    {
        return PDFHandles.get(_handle, State.class);
    }

    private X509Certificate cert()
    {
        return state().cert;
    }

    /**
     * The CN of a distinguished name, or the whole name when it has none.
     */
    static String commonName(String dn)
    {
        for (String part : dn.split(","))
        {
            String p = part.trim();
            if (p.startsWith("CN="))
                return p.substring(3);
        }
        return dn;
    }

    private static byte[] bits(boolean[] b)
    {
        if (b == null)
            return new byte[0];
        byte[] res = new byte[(b.length + 7) / 8];
        for (int i = 0; i < b.length; i++)
            if (b[i])
                res[i / 8] |= (byte) (0x80 >> (i % 8));
        return res;
    }

    private List<String> extensionOids()
    {
        List<String> oids = new ArrayList<String>();
        if (cert().getCriticalExtensionOIDs() != null)
            oids.addAll(cert().getCriticalExtensionOIDs());
        if (cert().getNonCriticalExtensionOIDs() != null)
            oids.addAll(cert().getNonCriticalExtensionOIDs());
        Collections.sort(oids);
        return oids;
    }

    /**
     * The certificate of the chain that issued cert (cert itself when it is self-signed), or null.
     */
    static X509Certificate issuerOf(X509Certificate cert, X509Certificate[] chain)
    {
        if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()))
            return cert;
        if (chain != null)
            for (X509Certificate c : chain)
                if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
                    return c;
        return null;
    }

    /**
     * The certificate's status at the date: TIME_INVALID outside its validity, SIGNATURE_FAILURE
     * when its issuer did not sign it, UNKNWON_CA when its issuer is not in the chain,
     * UNKNOWN (no trust established) for a self-signed certificate that the system's store does not
     * hold, else OK.
     */
    static int status(X509Certificate cert, X509Certificate[] chain, Date date)
    {
        return status(cert, chain, date, new HashSet<X509Certificate>());
    }

    private static int status(X509Certificate cert, X509Certificate[] chain, Date date, Set<X509Certificate> seen)
    {
        if (!seen.add(cert))
            return PDFSignatureConstants.CertStatus.UNKNWON_CA.toLib();
        try
        {
            cert.checkValidity(date);
        }
        catch (CertificateException e)
        {
            return PDFSignatureConstants.CertStatus.TIME_INVALID.toLib();
        }
        X509Certificate issuer = issuerOf(cert, chain);
        if (issuer == null)
            return PDFSignatureConstants.CertStatus.UNKNWON_CA.toLib();
        try
        {
            cert.verify(issuer.getPublicKey());
        }
        catch (Exception e)
        {
            return PDFSignatureConstants.CertStatus.SIGNATURE_FAILURE.toLib();
        }
        if (issuer == cert)
            return isTrusted(cert) ? PDFSignatureConstants.CertStatus.OK.toLib() : PDFSignatureConstants.CertStatus.UNKNOWN.toLib();
        return status(issuer, chain, date, seen);
    }

    /**
     * A root is trusted when the system's store of certificate authorities holds it.
     */
    private static boolean isTrusted(X509Certificate root)
    {
        try
        {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            return store.getCertificateAlias(root) != null;
        }
        catch (Exception e)
        {
            return trustedByDefault(root);
        }
    }

    private static boolean trustedByDefault(X509Certificate root)
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers())
                if (manager instanceof X509TrustManager)
                    for (X509Certificate c : ((X509TrustManager) manager).getAcceptedIssuers())
                        if (c.equals(root))
                            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

}
