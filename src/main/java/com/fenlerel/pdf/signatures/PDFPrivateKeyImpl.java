/*
 * Loads a signing key and its certificate chain from Android's KeyChain by alias when constructed
 * and turns KeyChain failures into PDFError codes. It then gives the signer the alias, a handle,
 * the leaf certificate and the key's algorithm. Every key reports the same fixed set of digest
 * algorithms.
 */
package com.fenlerel.pdf.signatures;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.EnumSet;

/**
 * A signing key of the system's certificate store (KeyChain), by its alias, with its certificate
 * chain. KeyChain must not be asked on the main thread.
 */
public class PDFPrivateKeyImpl {

    private final String alias;
    final PrivateKey key;
    final X509Certificate[] chain;

    public PDFPrivateKeyImpl(Context context, String alias) throws PDFError {
        this.alias = alias;
        try {
            // Both KeyChain calls block until they have an answer.
            key = KeyChain.getPrivateKey(context, alias);
            chain = KeyChain.getCertificateChain(context, alias);
        } catch (KeyChainException e) {
            throw new PDFError(PDFError.PDF_ERR_CERTIFICATE, e);
        } catch (InterruptedException e) {
            // An interrupted wait is reported as a cancellation rather than as a certificate
            // problem.
            throw new PDFError(PDFError.PDF_ERR_CANCELLED, e);
        }
        // A null key, a null chain or an empty chain is a certificate error, so once construction
        // succeeds chain[0] always exists for getCertificate.
        if (key == null || chain == null || chain.length == 0)
            throw new PDFError(PDFError.PDF_ERR_CERTIFICATE);
    }

    public final long getHandle() {
        return PDFHandles.handleOf(null, this);
    }

    public final String getAlias() {
        return alias;
    }

    public final PDFCertificate getCertificate() throws PDFError {
        try {
            // chain[0] is the key's own certificate, and its DER encoding is passed on to
            // PDFCertificate.
            return new PDFCertificate(chain[0].getEncoded());
        } catch (CertificateEncodingException e) {
            throw new PDFError(PDFError.PDF_ERR_CERTIFICATE, e);
        }
    }

    public final PDFSignatureConstants.EncryptAlgorithm getEncryptAlgorithm() {
        // PDFSigner maps the key's algorithm name, such as "RSA" or "EC", to the profile's enum.
        return PDFSigner.encryptAlgorithm(key.getAlgorithm());
    }

    public final EnumSet<PDFSignatureConstants.DigestAlgorithm> getSupportedDigestAlgorithms() {
        return getAllSupportedDigestAlgorithms();
    }

    public static EnumSet<PDFSignatureConstants.DigestAlgorithm> getAllSupportedDigestAlgorithms() {
        // The same four digests for any key, and through PDFSignature for any subfilter.
        return EnumSet.of(PDFSignatureConstants.DigestAlgorithm.SHA1, PDFSignatureConstants.DigestAlgorithm.SHA256,
                PDFSignatureConstants.DigestAlgorithm.SHA384, PDFSignatureConstants.DigestAlgorithm.SHA512);
    }
}
