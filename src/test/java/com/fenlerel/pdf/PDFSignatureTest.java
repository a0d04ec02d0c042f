/*
 * Signs a one-page PDF through the engine with an RSA key that a Robolectric shadow of KeyChain
 * hands out under the alias signer, then verifies the signature after a reopen. For every test,
 * setUp makes a fresh self-signed key and certificate and starts a local time-stamp server, which
 * tearDown stops. The shared helper signed opens a file, adds an invisible signature field, signs
 * into a new file and reopens the document there. The tests differ in the certificate chain and
 * trust store they set up before calling it. The key, chain and trusted authority live in static
 * fields, so each test overwrites what setUp or an earlier test left.
 */
package com.fenlerel.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.KeyChain;

import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.persistence.SignatureProfile;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFPrivateKeyImpl;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;
import com.fenlerel.pdf.signatures.PDFSigningInfo;
import com.fenlerel.pdf.tsa.TimeStampServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A document signed with a key of the system's store and a time stamp from the server stand-in,
 * then its signature verified after a reopen; a changed byte makes it invalid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PDFSignatureTest.KeyChainOfTheTry.class)
public class PDFSignatureTest {

    /**
     * The system's certificate store as it answers for the key that the test made.
     */
    @Implements(KeyChain.class)
    public static class KeyChainOfTheTry {
        /**
         * Static so that the shadow's static methods can read them; setUp and the tests replace
         * them before signing.
         */
        public static PrivateKey key;
        public static X509Certificate[] chain;

        @Implementation
        protected static PrivateKey getPrivateKey(Context context, String alias) {
            // Only the alias signer resolves; any other alias gets null.
            return "signer".equals(alias) ? key : null;
        }

        @Implementation
        protected static X509Certificate[] getCertificateChain(Context context, String alias) {
            return "signer".equals(alias) ? chain : null;
        }

        /** The user picks the key. */
        @Implementation
        protected static void choosePrivateKeyAlias(android.app.Activity activity, android.security.KeyChainAliasCallback response,
                String[] keyTypes, java.security.Principal[] issuers, String host, int port, String alias) {
            // Answers at once with the alias signer while a key is set, or with null when none is.
            response.alias(key != null ? "signer" : null);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The time-stamp server started for each test and stopped in tearDown.
     */
    private TimeStampServer tsa;
    private File file;

    @Before
    public void setUp() throws Exception {
        PDFDocument.loadLibrary();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        KeyChainOfTheTry.key = keys.getPrivate();
        // Subject and issuer are the same name and the certificate is signed with its own key,
        // giving a self-signed chain of one.
        KeyChainOfTheTry.chain = new X509Certificate[]{certificate("CN=Tester", keys, "CN=Tester", keys.getPrivate())};
        // The port actually in use is read back with getPort when the time-stamp URL is built.
        tsa = new TimeStampServer(0);
        tsa.start();

        file = tmp.newFile("to-sign.pdf");
        PDDocument doc = new PDDocument();
        // One default page, which signed opens as page 0.
        doc.addPage(new PDPage());
        doc.save(file);
        doc.close();
    }

    @After
    public void tearDown() {
        tsa.stop();
    }

    @Test
    public void signedDocumentVerifiesAfterReopen() throws Exception {
        SignatureProfile profile = new SignatureProfile();
        // Matches the alias that the shadow KeyChain answers for.
        profile.certificateName = "signer";
        profile.signerName = "Tester";
        profile.reason = "approved";
        profile.createTimestamp = true;
        // Points the time-stamp request at the local server started in setUp.
        profile.timeStampServerUrl = "http://127.0.0.1:" + tsa.getPort() + "/";
        PDFSigningInfo info = new PDFSigningInfo(profile);
        File out = new File(tmp.getRoot(), "signed.pdf");
        PDFDocument doc = signed(file, info, out);
        // A time stamp was fetched from the server during signing.
        assertNotNull(info.getTimeStamp());

        assertTrue(doc.hasSignatures());
        PDFSignature sig = doc.getSignatureCache().findNext(null);
        // Before verifyAllSignatures runs, a signature read from the file is unchecked.
        assertEquals(PDFSignatureConstants.SigStatus.NOT_VALIDATED, sig.getStatus());
        doc.verifyAllSignatures(null, null);
        // The signing check and the modification check both pass, so the NOT_TRUSTED status below
        // comes from the certificate alone.
        assertEquals(PDFSignatureConstants.SigSignStatus.OK, sig.getSigningStatus());
        assertEquals(PDFSignatureConstants.SigModStatus.OK, sig.getModStatus());
        // a self-signed certificate that the system's store does not hold
        assertEquals(PDFSignatureConstants.SigStatus.NOT_TRUSTED, sig.getStatus());
        assertEquals("Tester", sig.getSignerName());
        assertEquals(PDFSignatureConstants.EncryptAlgorithm.RSA, sig.getSigningEncryptAlgorithm());
        assertEquals("approved", sig.getSigningReason());
        assertEquals(PDFSignatureConstants.TimeStampStatus.OK, sig.getSigningTimeStamp().getStatus());
        assertEquals("Tester", sig.getSigningCertificate().getSubjectName());
        doc.close();

        // a byte changed inside the signed part breaks the signature
        RandomAccessFile raf = new RandomAccessFile(out, "rw");
        // Reads the byte at offset 20, seeks back because the read moved the file pointer, and
        // writes the byte with its lowest bit flipped, keeping the file length.
        raf.seek(20);
        int b = raf.read();
        raf.seek(20);
        raf.write(b ^ 0x01);
        raf.close();
        // Opened afresh with the engine's plain opener, so verification reads the changed bytes.
        PDFEngineTest.Doc changed = PDFEngineTest.Doc.open(out);
        changed.verifyAllSignatures(null, null);
        assertEquals(PDFSignatureConstants.SigStatus.INVALID, changed.getSignatureCache().findNext(null).getStatus());
        changed.close();
    }

    @Test
    public void keyOfATrustedAuthorityValidates() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair ca = gen.generateKeyPair();
        // A self-signed authority certificate, kept in the static field that the key store class
        // reads when it loads.
        AuthoritiesOfTheTry.trusted = certificate("CN=Try CA", ca, "CN=Try CA", ca.getPrivate());
        KeyPair keys = gen.generateKeyPair();
        KeyChainOfTheTry.key = keys.getPrivate();
        // The signer's certificate is issued and signed by the authority, which follows it in the
        // chain.
        KeyChainOfTheTry.chain = new X509Certificate[]{certificate("CN=Tester", keys, "CN=Try CA", ca.getPrivate()),
                AuthoritiesOfTheTry.trusted};
        // the system's store of certificate authorities, holding the CA as a user installs it
        Provider provider = new Provider("AuthoritiesOfTheTry", "1", "AndroidCAStore") { };
        // Maps the key store type AndroidCAStore to the class below, so loading that type through
        // this provider yields the authority.
        provider.put("KeyStore.AndroidCAStore", AuthoritiesOfTheTry.class.getName());
        // Security.addProvider appends the provider after the installed ones; the finally block
        // removes it so later tests do not see it.
        Security.addProvider(provider);
        try {
            // A default profile is enough, because signed picks the key by the alias signer
            // itself.
            PDFDocument doc = signed(file, new PDFSigningInfo(new SignatureProfile()), new File(tmp.getRoot(), "signed.pdf"));
            doc.verifyAllSignatures(null, null);
            assertEquals(PDFSignatureConstants.SigStatus.VALID, doc.getSignatureCache().findNext(null).getStatus());
            doc.close();
        } finally {
            Security.removeProvider(provider.getName());
        }
    }

    @Test
    public void chainOfTwoCrossSignedCertificatesIsNotValid() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair ca = gen.generateKeyPair();
        KeyPair keys = gen.generateKeyPair();
        KeyChainOfTheTry.key = keys.getPrivate();
        // each names the other as its issuer, as cross-certified authorities do
        KeyChainOfTheTry.chain = new X509Certificate[]{certificate("CN=Tester", keys, "CN=Try CA", ca.getPrivate()),
                certificate("CN=Try CA", ca, "CN=Tester", keys.getPrivate())};
        // Signed with a chain whose two certificates each name the other as issuer.
        PDFDocument doc = signed(file, new PDFSigningInfo(new SignatureProfile()), new File(tmp.getRoot(), "signed.pdf"));
        doc.verifyAllSignatures(null, null);
        PDFSignature sig = doc.getSignatureCache().findNext(null);
        assertEquals(PDFSignatureConstants.SigSignStatus.OK, sig.getSigningStatus());
        // The signing check passes, so the INVALID status comes from the looping chain.
        assertEquals(PDFSignatureConstants.SigStatus.INVALID, sig.getStatus());
        doc.close();
    }

    @Test
    public void aCertificateNoLongerUsedLeavesTheHandleTable() throws Exception {
        // Only the handle is kept, so the certificate object becomes unreachable at once.
        long handle = new PDFCertificate(KeyChainOfTheTry.chain[0].getEncoded()).getHandle();
        // Up to 100 rounds of garbage collection and finalization, stopping once the handle table
        // no longer returns an entry.
        for (int i = 0; i < 100 && PDFHandles.get(handle) != null; i++) {
            System.gc();
            System.runFinalization();
        }
        assertNull(PDFHandles.get(handle));
    }

    /** The system's store of certificate authorities as it holds the one the test made. */
    public static class AuthoritiesOfTheTry extends org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi.BCPKCS12KeyStore {
        /**
         * Set by the test before the store is loaded, and read on every load.
         */
        static X509Certificate trusted;

        @Override
        public void engineLoad(java.io.InputStream stream, char[] password) throws java.io.IOException {
            try {
                // Loads the base PKCS12 store from the given stream, then adds the trusted
                // certificate under the alias trusted.
                super.engineLoad(stream, password);
                engineSetCertificateEntry("trusted", trusted);
            } catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }
    }

    /** The document in signed in an invisible field with the key "signer" of the system's store, reopened as out. */
    public static PDFDocument signed(File in, PDFSigningInfo info, File out) throws Exception {
        // The returned document belongs to the caller, who must close it.
        PDFEngineTest.Doc doc = PDFEngineTest.Doc.open(in);
        // The signing time is now, in PDF date form.
        info.setTime(UtilsSE.toPdfDateString(new Date()));
        doc.pushState();
        PDFPage page = new PDFPage(doc);
        page.open(0);
        // The invisible field goes on the first page, and serialize writes it into the document
        // before signing.
        PDFSignatureFormField field = doc.getForm().addInvisibleSignatureField(page);
        page.serialize();
        // Signs with the key that the shadow KeyChain returns for signer, and writes the signed
        // document to out.
        field.sign(new PDFPrivateKeyImpl(RuntimeEnvironment.getApplication(), "signer"), info, out.getAbsolutePath(), null);
        // Reopens from out, so the returned document reflects the signed file rather than the
        // input.
        doc.reopen(out.getAbsolutePath());
        return doc;
    }

    /** A certificate of a day either side of now for the subject's key, signed by the issuer's key. */
    private static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey signer) throws Exception {
        Date now = new Date();
        // Every certificate built here gets serial number 10; the validity runs 86400000 ms, 24
        // hours, on each side of now.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.TEN, new Date(now.getTime() - 86400000L), new Date(now.getTime() + 86400000L), new X500Name(subject),
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }
}
