/*
 * Wraps one signature, found through a handle in PDFHandles, and answers questions about it. It
 * reads the PDFBox signature dictionary, and for signer details it parses the CMS value with
 * Bouncy Castle against the bytes the ByteRange covers. The static verify checks one signature and
 * returns a Result. The status getters read a Result the document keeps under the signature's
 * dictionary, so they report UNKNOWN or NOT_VALIDATED until one is stored. The CMS is parsed again
 * on each call that needs it, and a parse failure becomes null or UNKNOWN rather than an
 * exception.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.form.PDFForm;
import com.fenlerel.pdf.form.PDFSignatureFormField;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;

/**
 * A signature of a document: its details, and its status once verifyAllSignatures checked it.
 */
public class PDFSignature {

    /**
     * What a signature's handle names.
     */
    public static final class Ref {
        /**
         * The document gives the source bytes and the form, the field gives the parent form field,
         * and sig is the signature dictionary itself.
         */
        final PDFDocument doc;
        final PDSignatureField field;
        final PDSignature sig;

        public Ref(PDFDocument doc, PDSignatureField field, PDSignature sig) {
            this.doc = doc;
            this.field = field;
            this.sig = sig;
        }
    }

    /**
     * The outcome of checking a signature.
     */
    public static final class Result {
        /**
         * Each part starts as UNKNOWN, and verify sets only the parts it reaches before returning,
         * so an early exit leaves the rest UNKNOWN.
         */
        PDFSignatureConstants.SigSignStatus sign = PDFSignatureConstants.SigSignStatus.UNKNOWN;
        PDFSignatureConstants.SigModStatus mod = PDFSignatureConstants.SigModStatus.UNKNOWN;
        PDFSignatureConstants.CertStatus cert = PDFSignatureConstants.CertStatus.UNKNOWN;
    }

    private final Ref ref;

    public PDFSignature(long handle) throws PDFError {
        ref = PDFHandles.get(handle, Ref.class);
        // A null from PDFHandles.get is reported as NOT_FOUND, so ref is never null after
        // construction.
        if (ref == null)
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
    }

    final boolean isSame(PDFSignature other) {
        // Compares the underlying dictionaries by identity, so wrappers made from different
        // handles still match when they point at the same signature.
        return other.ref.sig.getCOSObject() == ref.sig.getCOSObject();
    }

    /**
     * The engine that signs, as signatures record it.
     */
    public static PDFSignatureBuildData getBuildData() {
        PDFSignatureBuildData data = new PDFSignatureBuildData();
        data.setName("PDF engine over Apache PDFBox");
        data.setRevision(1);
        data.setOS("Android");
        return data;
    }

    public static EnumSet<PDFSignatureConstants.SubFilter> getSupportedSubFilters(PDFSignatureConstants.SigType type) {
        // A document time stamp allows only ETSI.RFC3161; every other type gets the two detached
        // CMS subfilters.
        if (type == PDFSignatureConstants.SigType.TIME_STAMP)
            return EnumSet.of(PDFSignatureConstants.SubFilter.ETSI_RFC3161);
        return EnumSet.of(PDFSignatureConstants.SubFilter.ADBE_PKCS7_DETACHED, PDFSignatureConstants.SubFilter.ETSI_CADES_DETACHED);
    }

    public static EnumSet<PDFSignatureConstants.DigestAlgorithm> getSupportedDigestAlgorithms(PDFSignatureConstants.SubFilter subFilter) {
        // The subfilter is not consulted: every subfilter gets the key class's fixed digest set.
        return PDFPrivateKeyImpl.getAllSupportedDigestAlgorithms();
    }

    public static EnumSet<PDFSignatureConstants.EncryptAlgorithm> getSupportedEncryptAlgorithms(PDFSignatureConstants.SubFilter subFilter) {
        return EnumSet.of(PDFSignatureConstants.EncryptAlgorithm.RSA, PDFSignatureConstants.EncryptAlgorithm.EC,
                PDFSignatureConstants.EncryptAlgorithm.DSA);
    }

    // what the signature says

    public final PDFSignatureConstants.SigType getType() {
        // A /Type of /DocTimeStamp decides first. Otherwise the first reference whose transform
        // method is DocMDP or UR/UR3 decides, and a signature with neither, for example one with
        // only a FieldMDP reference, counts as an approval.
        if (COSName.DOC_TIME_STAMP.equals(ref.sig.getCOSObject().getCOSName(COSName.TYPE)))
            return PDFSignatureConstants.SigType.TIME_STAMP;
        COSBase refs = ref.sig.getCOSObject().getDictionaryObject(COSName.getPDFName("Reference"));
        if (refs instanceof COSArray) {
            for (COSBase r : (COSArray) refs) {
                // Array entries may be indirect objects, so they are resolved before the
                // dictionary check.
                COSBase rr = r instanceof org.apache.pdfbox.cos.COSObject ? ((org.apache.pdfbox.cos.COSObject) r).getObject() : r;
                if (rr instanceof COSDictionary) {
                    COSName method = ((COSDictionary) rr).getCOSName(COSName.getPDFName("TransformMethod"));
                    if (COSName.DOCMDP.equals(method))
                        return PDFSignatureConstants.SigType.CERTIFICATION;
                    if (COSName.getPDFName("UR3").equals(method) || COSName.getPDFName("UR").equals(method))
                        return PDFSignatureConstants.SigType.USAGE_RIGHTS;
                }
            }
        }
        return PDFSignatureConstants.SigType.APPROVAL;
    }

    public final String getSignerName() {
        // The /Name entry comes first. If it is missing or empty, the common name in the signer
        // certificate's subject is used, and the result is null when no certificate can be found.
        if (ref.sig.getName() != null && !ref.sig.getName().isEmpty())
            return ref.sig.getName();
        X509Certificate cert = signerCertificate();
        return cert == null ? null : PDFCertificate.commonName(cert.getSubjectX500Principal().getName());
    }

    public final String getSigningReason() {
        return ref.sig.getReason();
    }

    public final String getSigningLocation() {
        return ref.sig.getLocation();
    }

    public final String getSignerContactInfo() {
        return ref.sig.getContactInfo();
    }

    public final Date getSigningTime() {
        return ref.sig.getSignDate() == null ? null : ref.sig.getSignDate().getTime();
    }

    /**
     * Where the signed revision ends: the file up to there is what the signature covers.
     */
    public final long getSignedContentSize() {
        int[] range = ref.sig.getByteRange();
        // ByteRange is [start1, len1, start2, len2] and the covered bytes end at start2 + len2;
        // for example, [0, 1000, 9000, 500] gives 9500. The sum is taken as a long so two large
        // ints cannot overflow, and a range with fewer than four numbers gives 0.
        return range.length < 4 ? 0 : (long) range[2] + range[3];
    }

    /**
     * A hash of the signature's value, which names the signature among others.
     */
    public final byte[] getSignatureDataHash() throws PDFError {
        try {
            // A SHA-1 digest of the /Contents value. Any failure, such as no SHA-1 provider,
            // becomes a general PDFError.
            return MessageDigest.getInstance("SHA-1").digest(ref.sig.getContents());
        } catch (Exception e) {
            throw new PDFError(PDFError.PDF_ERR_GENERAL, e);
        }
    }

    public final PDFSignatureFormField getParentFormField() throws PDFError {
        PDFForm form = ref.doc.getForm();
        return (PDFSignatureFormField) form.wrap(ref.field);
    }

    private COSArray references() {
        COSBase refs = ref.sig.getCOSObject().getDictionaryObject(COSName.getPDFName("Reference"));
        // A missing or non-array /Reference counts as an empty list, so getNumSigRefs gives 0.
        return refs instanceof COSArray ? (COSArray) refs : new COSArray();
    }

    public final int getNumSigRefs() {
        return references().size();
    }

    /**
     * The signature reference of the index, of the class its transform method names.
     */
    public final PDFSignatureReference getSigRef(int index) throws PDFError {
        // getObject resolves an indirect entry, and anything other than a dictionary at that index
        // is NOT_FOUND. The transform method chooses the subclass, and any other method gets the
        // base class.
        COSBase r = references().getObject(index);
        if (!(r instanceof COSDictionary))
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
        long h = PDFHandles.handleOf(ref.doc, r);
        COSName method = ((COSDictionary) r).getCOSName(COSName.getPDFName("TransformMethod"));
        if (COSName.DOCMDP.equals(method))
            return new PDFDocMDPSignatureReference(h);
        if (COSName.getPDFName("FieldMDP").equals(method))
            return new PDFFieldMDPSignatureReference(h);
        if (COSName.getPDFName("UR3").equals(method) || COSName.getPDFName("UR").equals(method))
            return new PDFURSignatureReference(h);
        return new PDFSignatureReference(h);
    }

    /**
     * UNMODIFIED when the signed revision is the whole file; MODIFIED_LEGAL when later revisions
     * were added (this engine does not list what they changed, so there are no MD results).
     */
    public final PDFSignatureConstants.MDStatus getMDStatus() {
        byte[] source = ref.doc.getSource();
        if (source == null)
            return PDFSignatureConstants.MDStatus.UNKNOWN;
        // Compares where the covered bytes end with the file's length. For example, a range ending
        // at 9500 gives UNMODIFIED in a 9500-byte file and MODIFIED_LEGAL in a 12000-byte one;
        // with no source bytes the status is UNKNOWN.
        return getSignedContentSize() >= source.length ? PDFSignatureConstants.MDStatus.UNMODIFIED
                : PDFSignatureConstants.MDStatus.MODIFIED_LEGAL;
    }

    public final int getNumMDResults() {
        // Always zero, in line with getMDResult, which has no result for any index.
        return 0;
    }

    public final PDFMDResult getMDResult(int index) throws PDFError {
        throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
    }

    // the CMS

    private CMSSignedData cms() {
        try {
            byte[] source = ref.doc.getSource();
            byte[] contents = ref.sig.getContents(source);
            // The value and the covered bytes are both cut from the source file. Any failure in
            // reading or parsing gives null, which the callers treat as no signer.
            return new CMSSignedData(new CMSProcessableByteArray(ref.sig.getSignedContent(source)), new ByteArrayInputStream(contents));
        } catch (Exception e) {
            return null;
        }
    }

    private SignerInformation signer(CMSSignedData cms) {
        // Only the first signer is used; a null CMS or an empty signer list gives null.
        return cms == null || cms.getSignerInfos().size() == 0 ? null : cms.getSignerInfos().getSigners().iterator().next();
    }

    @SuppressWarnings("unchecked")
    private X509Certificate signerCertificate() {
        CMSSignedData cms = cms();
        SignerInformation signer = signer(cms);
        if (signer == null)
            return null;
        try {
            // Picks, among the certificates embedded in the CMS, the one that matches the signer's
            // identifier, and gives null when none matches or conversion fails.
            Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(signer.getSID());
            if (certs.isEmpty())
                return null;
            return new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
        } catch (Exception e) {
            return null;
        }
    }

    public final PDFCertificate getSigningCertificate() throws PDFError {
        X509Certificate cert = signerCertificate();
        // Parses the CMS twice, once for the certificate and once for the chain. The chain is
        // every certificate embedded in the CMS in the order given, not a path built up from the
        // signer.
        return cert == null ? null : new PDFCertificate(PDFCertificate.handleOf(cert, chainOf(cms(), cert)));
    }

    @SuppressWarnings("unchecked")
    private static X509Certificate[] chainOf(CMSSignedData cms, X509Certificate cert) {
        try {
            java.util.List<X509Certificate> all = new java.util.ArrayList<X509Certificate>();
            // getMatches(null) returns every embedded certificate. If anything fails, including a
            // null CMS, the chain falls back to the signer's certificate alone.
            for (Object h : cms.getCertificates().getMatches(null))
                all.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) h));
            return all.toArray(new X509Certificate[all.size()]);
        } catch (Exception e) {
            return new X509Certificate[]{cert};
        }
    }

    /**
     * The signature's time stamp: its own for a document time stamp, else the one in the signer's
     * unsigned attributes; null for none.
     */
    public final PDFTimeStamp getSigningTimeStamp() throws PDFError {
        // For a document time stamp, the whole /Contents is the token and the covered bytes are
        // what it stamps. Otherwise the token comes from the signer's signatureTimeStampToken
        // unsigned attribute and stamps the signer's signature value.
        if (getType() == PDFSignatureConstants.SigType.TIME_STAMP)
            return new PDFTimeStamp(PDFTimeStamp.handleOf(ref.sig.getContents(), signedContent()));
        SignerInformation signer = signer(cms());
        if (signer == null || signer.getUnsignedAttributes() == null)
            return null;
        Attribute attr = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attr == null)
            return null;
        try {
            // The attribute's first value is the token and is re-encoded to bytes; an encoding
            // failure is a time-stamp error.
            return new PDFTimeStamp(PDFTimeStamp.handleOf(attr.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(),
                    signer.getSignature()));
        } catch (java.io.IOException e) {
            throw new PDFError(PDFError.PDF_ERR_TIME_STAMP, e);
        }
    }

    private byte[] signedContent() throws PDFError {
        try {
            // An I/O failure while reading the covered bytes becomes an IO error.
            return ref.sig.getSignedContent(ref.doc.getSource());
        } catch (java.io.IOException e) {
            throw new PDFError(PDFError.PDF_ERR_IO, e);
        }
    }

    public final PDFSignatureConstants.DigestAlgorithm getContentDigestAlgorithm() {
        SignerInformation signer = signer(cms());
        // UNKNOWN when no signer could be parsed; otherwise PDFSigner maps the signer's digest
        // OID.
        return signer == null ? PDFSignatureConstants.DigestAlgorithm.UNKNOWN : PDFSigner.digestAlgorithm(signer.getDigestAlgOID());
    }

    public final PDFSignatureConstants.DigestAlgorithm getSigningDigestAlgorithm() {
        // Gives the same value as getContentDigestAlgorithm, since the one digest OID serves both.
        return getContentDigestAlgorithm();
    }

    public final PDFSignatureConstants.EncryptAlgorithm getSigningEncryptAlgorithm() {
        SignerInformation signer = signer(cms());
        return signer == null ? PDFSignatureConstants.EncryptAlgorithm.UNKNOWN : PDFSigner.encryptAlgorithm(signer.getEncryptionAlgOID());
    }

    // verification

    /**
     * Checks the signature: that its value matches the signed bytes and certificate, that the
     * signed revision is intact, and the signer's certificate.
     */
    public static Result verify(PDFDocument doc, PDSignature sig) {
        Result res = new Result();
        try {
            byte[] source = doc.getSource();
            int[] range = sig.getByteRange();
            // The range must have four numbers, start at byte 0 and end within the file. For
            // example, [0, 1000, 9000, 500] passes for a file of 9500 bytes or more and fails with
            // INVALID_REVISION for one of 9400.
            if (range.length != 4 || range[0] != 0 || (long) range[2] + range[3] > source.length) {
                res.mod = PDFSignatureConstants.SigModStatus.INVALID_REVISION;
                res.sign = PDFSignatureConstants.SigSignStatus.UNEXPECTED;
                return res;
            }
            // The revision counts as intact once the range fits; the later steps check only the
            // value and the certificate.
            res.mod = PDFSignatureConstants.SigModStatus.OK;
            byte[] signed = sig.getSignedContent(source);
            byte[] contents = sig.getContents(source);
            // A document time stamp gets no signer certificate check here: its signing status
            // comes from the token's status, and its certificate status is set to OK.
            if (COSName.DOC_TIME_STAMP.equals(sig.getCOSObject().getCOSName(COSName.TYPE))) {
                PDFTimeStamp ts = new PDFTimeStamp(PDFTimeStamp.handleOf(contents, signed));
                res.sign = ts.getStatus() == PDFSignatureConstants.TimeStampStatus.OK
                        ? PDFSignatureConstants.SigSignStatus.OK : PDFSignatureConstants.SigSignStatus.SIGNATURE_FAILURE;
                res.cert = PDFSignatureConstants.CertStatus.OK;
                return res;
            }
            // the value is padded with zeros to its place's size: only its first object counts
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed), new ByteArrayInputStream(contents));
            // Only the first signer is checked. An empty signer list makes next() throw, and the
            // catch turns that into DIGEST_FAILURE.
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(signer.getSID());
            // With no matching embedded certificate the value cannot be checked, so the
            // certificate status stays UNKNOWN.
            if (certs.isEmpty()) {
                res.sign = PDFSignatureConstants.SigSignStatus.CERTIFICATE_FAILURE;
                return res;
            }
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
            // Bouncy Castle's verify checks the digest of the covered bytes against the signed
            // attributes and checks the signature with the certificate's public key.
            boolean ok = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
            res.sign = ok ? PDFSignatureConstants.SigSignStatus.OK : PDFSignatureConstants.SigSignStatus.SIGNATURE_FAILURE;
            // The certificate is judged at the /M signing time, or at the current time when /M is
            // missing.
            res.cert = PDFSignatureConstants.CertStatus.fromLib(PDFCertificate.status(cert, chainOf(cms, cert), getSigningDate(sig)));
        } catch (Exception e) {
            // Any parse or check failure ends as DIGEST_FAILURE and keeps whatever mod and cert
            // were already set, so mod can read OK next to a failed value.
            res.sign = PDFSignatureConstants.SigSignStatus.DIGEST_FAILURE;
        }
        return res;
    }

    private static Date getSigningDate(PDSignature sig) {
        return sig.getSignDate() == null ? new Date() : sig.getSignDate().getTime();
    }

    private Result result() {
        Object r = ref.doc.getSignatureResult(ref.sig.getCOSObject());
        // Results are kept per signature dictionary; anything other than a Result counts as not
        // verified.
        return r instanceof Result ? (Result) r : null;
    }

    public final PDFSignatureConstants.SigSignStatus getSigningStatus() {
        Result r = result();
        return r == null ? PDFSignatureConstants.SigSignStatus.UNKNOWN : r.sign;
    }

    public final PDFSignatureConstants.SigModStatus getModStatus() {
        Result r = result();
        return r == null ? PDFSignatureConstants.SigModStatus.UNKNOWN : r.mod;
    }

    /**
     * NOT_VALIDATED until verified; else the worst of what the value, the revision and the
     * certificate give (VALID, then NOT_TRUSTED, then INVALID).
     */
    public final PDFSignatureConstants.SigStatus getStatus() {
        Result r = result();
        if (r == null)
            return PDFSignatureConstants.SigStatus.NOT_VALIDATED;
        PDFSignatureConstants.SigStatus res = PDFSignatureConstants.SigStatus.VALID;
        for (PDFSignatureConstants.SigStatus s : new PDFSignatureConstants.SigStatus[]{r.sign.toSigStatus(),
                r.mod.toSigStatus(), r.cert.toSigStatus()}) {
            // INVALID replaces any status, while NOT_TRUSTED replaces only VALID. For example, an
            // intact value and revision with an untrusted certificate give NOT_TRUSTED, and adding
            // a failed value gives INVALID whatever order the three come in.
            if (s == PDFSignatureConstants.SigStatus.INVALID
                    || (s == PDFSignatureConstants.SigStatus.NOT_TRUSTED && res == PDFSignatureConstants.SigStatus.VALID))
                res = s;
        }
        return res;
    }
}
