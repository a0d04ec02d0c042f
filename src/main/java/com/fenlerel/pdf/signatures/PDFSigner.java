/*
 * Signs a signature form field with PDFBox and Bouncy Castle. It reloads the document's current
 * bytes, sets a new signature dictionary on the field, and lets PDFBox's incremental save call
 * back with the bytes to be covered. That callback goes to makeSignature. For a document time
 * stamp it fetches an RFC 3161 token; otherwise it builds a detached CMS and, if asked, adds a
 * signature time stamp through addTimeStamp. A PDFError raised inside the callback is kept in a
 * one-element array so sign can return its own code instead of a generic I/O code. The digest and
 * key helpers map the profile's enums to algorithm names and OIDs, and back.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFCancellationSignal;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.persistence.SignatureProfile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * Signs a document in a signature field over PDFBox and Bouncy Castle: a detached CMS signature
 * (adbe.pkcs7.detached or ETSI.CAdES.detached), with a time stamp from the profile's server when
 * it asks for one, or a document time stamp (ETSI.RFC3161) that needs no key.
 */
public final class PDFSigner {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private PDFSigner() {
    }

    /**
     * Gives the digest prefix of a JCA signature name such as "SHA256withRSA" in makeSignature;
     * every value other than SHA1, SHA384 and SHA512, UNKNOWN included, falls back to SHA256.
     */
    static String digestName(PDFSignatureConstants.DigestAlgorithm a) {
        switch (a) {
            case SHA1:
                return "SHA1";
            case SHA384:
                return "SHA384";
            case SHA512:
                return "SHA512";
            default:
                return "SHA256";
        }
    }

    /**
     * The same mapping as digestName but to the ASN.1 identifier, with the same SHA256 default, so
     * digestAlgorithm(digestOid(x).getId()) gives back x for SHA1, SHA256, SHA384 and SHA512.
     */
    static ASN1ObjectIdentifier digestOid(PDFSignatureConstants.DigestAlgorithm a) {
        switch (a) {
            case SHA1:
                return OIWObjectIdentifiers.idSHA1;
            case SHA384:
                return NISTObjectIdentifiers.id_sha384;
            case SHA512:
                return NISTObjectIdentifiers.id_sha512;
            default:
                return NISTObjectIdentifiers.id_sha256;
        }
    }

    /**
     * Reverse of digestOid by dotted-string comparison; a null or unrecognised OID gives UNKNOWN
     * rather than a default.
     */
    static PDFSignatureConstants.DigestAlgorithm digestAlgorithm(String oid) {
        if (OIWObjectIdentifiers.idSHA1.getId().equals(oid))
            return PDFSignatureConstants.DigestAlgorithm.SHA1;
        if (NISTObjectIdentifiers.id_sha256.getId().equals(oid))
            return PDFSignatureConstants.DigestAlgorithm.SHA256;
        if (NISTObjectIdentifiers.id_sha384.getId().equals(oid))
            return PDFSignatureConstants.DigestAlgorithm.SHA384;
        if (NISTObjectIdentifiers.id_sha512.getId().equals(oid))
            return PDFSignatureConstants.DigestAlgorithm.SHA512;
        return PDFSignatureConstants.DigestAlgorithm.UNKNOWN;
    }

    /**
     * Accepts a key algorithm name, matched case-insensitively, or a dotted OID; a null argument
     * fails every check and gives UNKNOWN.
     */
    static PDFSignatureConstants.EncryptAlgorithm encryptAlgorithm(String keyAlgorithm) {
        // A signer's OID may name the digest with the key's algorithm (sha256WithRSAEncryption, ecdsa-with-SHA256).
        if ("RSA".equalsIgnoreCase(keyAlgorithm) || keyAlgorithm != null && keyAlgorithm.startsWith(PKCSObjectIdentifiers.pkcs_1.getId() + "."))
            return PDFSignatureConstants.EncryptAlgorithm.RSA;
        if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm) || keyAlgorithm != null && keyAlgorithm.startsWith("1.2.840.10045."))
            return PDFSignatureConstants.EncryptAlgorithm.EC;
        // Unlike the RSA and EC checks, the DSA OID must match exactly, not as a prefix.
        if ("DSA".equalsIgnoreCase(keyAlgorithm) || "1.2.840.10040.4.1".equals(keyAlgorithm))
            return PDFSignatureConstants.EncryptAlgorithm.DSA;
        return PDFSignatureConstants.EncryptAlgorithm.UNKNOWN;
    }

    /**
     * Asks the time-stamp server for a token over the data's digest (RFC 3161 over HTTP).
     */
    static byte[] requestTimeStamp(String url, byte[] data) throws PDFError {
        try {
            // Only the SHA-256 digest of the data is sent, never the data itself, and this digest
            // is fixed whatever the profile's digest algorithm is.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
            // Asks the server to put its certificate into the token.
            gen.setCertReq(true);
            // A fresh random nonce per request; validate below checks that the response belongs to
            // this request.
            BigInteger nonce = BigInteger.valueOf(new SecureRandom().nextLong());
            TimeStampRequest request = gen.generate(TSPAlgorithms.SHA256, digest, nonce);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/timestamp-query");
            OutputStream out = conn.getOutputStream();
            out.write(request.getEncoded());
            out.close();
            // Any HTTP status other than 200 becomes an IOException, which the catch below reports
            // as PDF_ERR_TIME_STAMP.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Time-stamp server answered " + conn.getResponseCode());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // The whole response body is collected in memory before parsing.
            for (int n; (n = in.read(b)) > 0; )
                buf.write(b, 0, n);
            in.close();
            TimeStampResponse response = new TimeStampResponse(buf.toByteArray());
            // Throws when the response does not match the request; a response that carries no
            // token is handled by the next check.
            response.validate(request);
            if (response.getTimeStampToken() == null)
                throw new IOException("No time stamp: " + response.getStatusString());
            return response.getTimeStampToken().getEncoded();
        } catch (Exception e) {
            // Network, parsing and validation failures all come out as the one code
            // PDF_ERR_TIME_STAMP.
            throw new PDFError(PDFError.PDF_ERR_TIME_STAMP, e);
        }
    }

    /**
     * The signature's CMS over the content, or for a document time stamp the server's token.
     */
    private static byte[] makeSignature(PDFPrivateKeyImpl key, PDFSigningInfo info, byte[] content) throws PDFError {
        SignatureProfile profile = info.profile;
        // For a document time stamp the server's token over the signed byte ranges is itself the
        // Contents value, so key is never looked at. The token is also kept in info for
        // getTimeStamp.
        if (profile.sigType == PDFSignatureConstants.SigType.TIME_STAMP) {
            info.timeStampToken = requestTimeStamp(profile.timeStampServerUrl, content);
            return info.timeStampToken;
        }
        // Every other signature type needs a key; without one the result is PDF_ERR_CERTIFICATE.
        if (key == null)
            throw new PDFError(PDFError.PDF_ERR_CERTIFICATE);
        try {
            // For example, a SHA256 profile with an RSA key gives "SHA256withRSA". An EC key
            // reports "EC", but JCA signature names use "ECDSA", so that spelling is substituted.
            String alg = digestName(profile.digestAlgorithm) + "with"
                    + (key.getEncryptAlgorithm() == PDFSignatureConstants.EncryptAlgorithm.EC ? "ECDSA" : key.key.getAlgorithm());
            ContentSigner signer = new JcaContentSignerBuilder(alg).build(key.key);
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()).build(signer, key.chain[0]));
            // The whole chain is embedded in the CMS next to the signer.
            gen.addCertificates(new JcaCertStore(Arrays.asList(key.chain)));
            // false makes the CMS detached: the content is signed but not embedded, since the
            // PDF's byte ranges carry it.
            CMSSignedData signed = gen.generate(new CMSProcessableByteArray(content), false);
            // A time stamp is added only when the flag is set and the URL is non-empty. Without a
            // URL the flag does nothing here, though sign still reserves the larger space for it.
            if (profile.createTimestamp && profile.timeStampServerUrl != null && !profile.timeStampServerUrl.isEmpty())
                signed = addTimeStamp(signed, info);
            return signed.getEncoded();
        } catch (PDFError e) {
            // A PDFError from the time stamp keeps its own code; only other failures, such as an
            // unknown algorithm, become PDF_ERR_CERTIFICATE.
            throw e;
        } catch (Exception e) {
            throw new PDFError(PDFError.PDF_ERR_CERTIFICATE, e);
        }
    }

    /**
     * Puts the server's token over the signature value into the signer's unsigned attributes.
     */
    private static CMSSignedData addTimeStamp(CMSSignedData signed, PDFSigningInfo info) throws PDFError, IOException {
        // makeSignature adds exactly one signer, so the first is the only one.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // The token covers the signature value bytes, digested with SHA-256 in requestTimeStamp;
        // it is also stored in info.
        info.timeStampToken = requestTimeStamp(info.profile.timeStampServerUrl, signer.getSignature());
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(org.bouncycastle.asn1.ASN1Primitive.fromByteArray(info.timeStampToken))));
        // Only unsigned attributes change, so the signed attributes and the signature value stay
        // intact and the signature still verifies.
        SignerInformation stamped = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(v));
        // A new CMSSignedData holding the stamped signer is returned in place of the old one.
        return CMSSignedData.replaceSigners(signed, new SignerInformationStore(Collections.singletonList(stamped)));
    }

    /**
     * Signs the document of the field and writes the signed file to outPath: the document as it
     * is now, then the signature as an incremental update. Returns 0 or an error code.
     */
    public static int sign(PDFSignatureFormField field, long keyHandle, long infoHandle, String outPath, long cancelHandle) {
        // Handles are resolved up front. A null key is not rejected here because a document time
        // stamp needs none, and cancel may be null.
        final PDFPrivateKeyImpl key = PDFHandles.get(keyHandle, PDFPrivateKeyImpl.class);
        final PDFSigningInfo info = PDFHandles.get(infoHandle, PDFSigningInfo.class);
        PDFCancellationSignal cancel = PDFHandles.get(cancelHandle, PDFCancellationSignal.class);
        if (info == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        PDFDocument doc = field.getDocument();
        String name = field.getFullName();
        try {
            // An unsaved document is first written to a copy so its changes are part of the signed
            // revision; otherwise the source bytes as opened are used.
            byte[] base = doc.isModified() ? doc.saveCopy() : doc.getSource();
            // The signature goes into a separate PDDocument loaded from those bytes, opened with
            // the document's password or an empty one.
            PDDocument pd = Loader.loadPDF(base, doc.getPassword() == null ? "" : doc.getPassword());
            try {
                PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
                // The field is found again by full name in the reloaded copy; no form, or a field
                // that is not a signature field, gives PDF_ERR_NOT_FOUND.
                PDField f = form == null ? null : form.getField(name);
                if (!(f instanceof PDSignatureField))
                    return PDFError.PDF_ERR_NOT_FOUND;
                PDSignature sig = new PDSignature();
                sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                SignatureProfile profile = info.profile;
                // A document time stamp gets type DocTimeStamp and subfilter ETSI.RFC3161, and no
                // name, reason, date or DocMDP.
                if (profile.sigType == PDFSignatureConstants.SigType.TIME_STAMP) {
                    sig.setType(COSName.DOC_TIME_STAMP);
                    sig.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
                } else {
                    // Every subfilter value other than ETSI_CADES_DETACHED gives
                    // adbe.pkcs7.detached.
                    sig.setSubFilter(profile.subFilter == PDFSignatureConstants.SubFilter.ETSI_CADES_DETACHED
                            ? PDSignature.SUBFILTER_ETSI_CADES_DETACHED : PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                    sig.setName(profile.signerName);
                    sig.setReason(profile.reason);
                    sig.setLocation(profile.location);
                    sig.setContactInfo(profile.contactInfo);
                    Calendar when = Calendar.getInstance();
                    // The given time is used only if it parses as a PDF date; a null or unparsable
                    // string leaves the current time.
                    if (info.time != null && UtilsSE.parsePdfDateString(info.time) != null)
                        when.setTime(UtilsSE.parsePdfDateString(info.time));
                    sig.setSignDate(when);
                    // Only a certifying signature gets DocMDP; other types leave the catalog's
                    // permissions alone.
                    if (profile.sigType == PDFSignatureConstants.SigType.CERTIFICATION)
                        setDocMDP(pd, sig, profile.mdpPermissions);
                }
                ((PDSignatureField) f).setValue(sig);
                // Cancellation is checked this once, before the signature and output file are
                // produced; after this point signing runs to the end.
                if (cancel != null && cancel.isCancelled())
                    return PDFError.PDF_ERR_CANCELLED;
                // PDFBox lets only an IOException out of the callback, so this array carries the
                // original PDFError out of the anonymous class to give its code back.
                final PDFError[] failure = new PDFError[1];
                SignatureOptions options = new SignatureOptions();
                // Space reserved for Contents is 0x8000 bytes when a time-stamp token will be
                // embedded and 0x4000 otherwise, twice as much for the token case.
                options.setPreferredSignatureSize(profile.createTimestamp || profile.sigType == PDFSignatureConstants.SigType.TIME_STAMP
                        ? 0x8000 : 0x4000);
                // Nothing is signed here; PDFBox calls sign during saveIncremental with the file
                // bytes outside the Contents placeholder.
                pd.addSignature(sig, new SignatureInterface() {
                    @Override
                    public byte[] sign(InputStream content) throws IOException {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] b = new byte[8192];
                        // The content is buffered fully because makeSignature and the time-stamp
                        // request take a byte array.
                        for (int n; (n = content.read(b)) > 0; )
                            buf.write(b, 0, n);
                        try {
                            return makeSignature(key, info, buf.toByteArray());
                        } catch (PDFError e) {
                            failure[0] = e;
                            throw new IOException(e);
                        }
                    }
                }, options);
                OutputStream out = new FileOutputStream(outPath);
                try {
                    // Writes the base bytes plus the new revision to outPath; the signing callback
                    // runs inside this call.
                    pd.saveIncremental(out);
                } catch (IOException e) {
                    // A callback failure is returned with its own code, such as PDF_ERR_TIME_STAMP
                    // or PDF_ERR_CERTIFICATE, not PDF_ERR_IO.
                    if (failure[0] != null)
                        return failure[0].errorCode();
                    throw e;
                } finally {
                    // The output file and the options are closed whether or not the save
                    // succeeded.
                    out.close();
                    options.close();
                }
                // Also returns the callback's error when the save itself did not throw.
                if (failure[0] != null)
                    return failure[0].errorCode();
            } finally {
                // The reloaded copy is closed on every path, including the early NOT_FOUND and
                // CANCELLED returns.
                pd.close();
            }
            return PDFError.PDF_NO_ERROR;
        } catch (PDFError e) {
            // A PDFError from saving the copy or from the steps above keeps its code; other I/O
            // failures are traced and become PDF_ERR_IO.
            return e.errorCode();
        } catch (IOException e) {
            PDFTrace.e("Error signing", e);
            return PDFError.PDF_ERR_IO;
        }
    }

    /**
     * A certifying signature's DocMDP transform with the profile's permissions.
     */
    private static void setDocMDP(PDDocument pd, PDSignature sig, PDFSignatureConstants.MDPPermissions permissions) {
        // LEVEL3 gives P 3 and LEVEL2 gives P 2; every other value, null included, gives 1, the
        // most restrictive DocMDP level.
        int p = permissions == PDFSignatureConstants.MDPPermissions.LEVEL3 ? 3
                : permissions == PDFSignatureConstants.MDPPermissions.LEVEL2 ? 2 : 1;
        COSDictionary params = new COSDictionary();
        // TransformParams carries P and version 1.2; it goes into a SigRef dictionary naming the
        // DocMDP transform, the one entry of the signature's Reference array.
        params.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
        params.setInt(COSName.P, p);
        params.setName(COSName.V, "1.2");
        COSDictionary ref = new COSDictionary();
        ref.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
        ref.setItem(COSName.getPDFName("TransformMethod"), COSName.DOCMDP);
        // The DigestMethod named here is SHA1 whatever digest the profile uses.
        ref.setItem(COSName.DIGEST_METHOD, COSName.getPDFName("SHA1"));
        ref.setItem(COSName.getPDFName("TransformParams"), params);
        COSArray refs = new COSArray();
        refs.add(ref);
        sig.getCOSObject().setItem(COSName.getPDFName("Reference"), refs);
        COSDictionary perms = new COSDictionary();
        // The catalog's Perms entry points DocMDP at this signature dictionary, and any Perms
        // dictionary already there is replaced.
        perms.setItem(COSName.DOCMDP, sig);
        pd.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
    }
}
