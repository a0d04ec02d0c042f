/*
 * Wraps a parsed time stamp token that is stored in a shared handle table and answers questions
 * about its signer, validity, time, accuracy, algorithms and certificate. handleOf parses the
 * encoded CMS bytes into a State and registers it. The constructor binds only to a handle whose
 * entry is a State. The queries reach that State through state(), and several find the signer
 * certificate by matching the token's signer ID against the certificates it carries. Status checks
 * run in order: the certificate is found, the signature verifies, and then, when the stamped data
 * is known, the message imprint matches.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.UtilsSE;

import com.fenlerel.pdf.PDFHandles;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.GenTimeAccuracy;
import org.bouncycastle.tsp.TimeStampToken;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class PDFTimeStamp
{
	/**
	 * Stays 0 when init rejects the handle.
	 */
	private long _handle = 0;

	public PDFTimeStamp(long handle) throws PDFError
	{
		PDFError.throwError(init(handle));
	}

	/**
	 * What a time stamp's handle names: the token, and the data it stamps when known.
	 */
	static final class State
	{
		TimeStampToken token;
		byte[] data;
	}

	/**
	 * A handle for the encoded token (a CMS signed data); data is what it stamps, or null.
	 */
	static long handleOf(byte[] token, byte[] data) throws PDFError
	{
		State s = new State();
		try
		{
			// Any parse failure, whether bad CMS or not a time stamp, is reported as
			// PDF_ERR_TIME_STAMP, with the cause kept.
			s.token = new TimeStampToken(new CMSSignedData(new ByteArrayInputStream(token)));
		}
		catch (Exception e)
		{
			throw new PDFError(PDFError.PDF_ERR_TIME_STAMP, e);
		}
		s.data = data;
		return PDFHandles.handleOf(null, s);
	}

	private State state()
	{
		return PDFHandles.get(_handle, State.class);
	}

	private int init(long handle)
	{
		// An unknown handle, or one holding another type, yields NOT_FOUND and leaves _handle
		// unset.
		if (PDFHandles.get(handle, State.class) == null)
			return PDFError.PDF_ERR_NOT_FOUND;
		_handle = handle;
		return PDFError.PDF_NO_ERROR;
	}

	private X509Certificate certificate()
	{
		try
		{
			// The certificate store is filtered by the token's signer ID, and the first match is
			// converted. Any failure yields null, which callers treat as a missing certificate.
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> certs = state().token.getCertificates().getMatches(state().token.getSID());
			return certs.isEmpty() ? null : new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	private void destroy()
	{
		// Runs from finalize, so the State is released when this wrapper is collected.
		PDFHandles.release(state());
	}

	public long getHandle()
	{
		return _handle;
	}

	public String getSignerName()
	{
		X509Certificate cert = certificate();
		return cert == null ? null : PDFCertificate.commonName(cert.getSubjectX500Principal().getName());
	}

	public PDFSignatureConstants.TimeStampStatus getStatus()
	{
		return PDFSignatureConstants.TimeStampStatus.fromLib(getStatusNative());
	}

	/**
	 * OK when the token's signature verifies with its certificate and it stamps the data.
	 */
	private int getStatusNative()
	{
		State s = state();
		X509Certificate cert = certificate();
		// This check comes first because signature validation needs the certificate.
		if (cert == null)
			return PDFSignatureConstants.TimeStampStatus.CERTIFICATE_ERROR.toLib();
		try
		{
			s.token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		}
		catch (Exception e)
		{
			return PDFSignatureConstants.TimeStampStatus.SIGNATURE_ERROR.toLib();
		}
		// With no data, the imprint is never compared, so OK then means only that the signature
		// verifies.
		if (s.data != null)
		{
			try
			{
				String alg = s.token.getTimeStampInfo().getMessageImprintAlgOID().getId();
				// The imprint OID is looked up directly as a JCA digest name. An unsupported OID
				// throws and is reported as DIGEST_ERROR.
				byte[] digest = MessageDigest.getInstance(alg).digest(s.data);
				if (!Arrays.equals(digest, s.token.getTimeStampInfo().getMessageImprintDigest()))
					return PDFSignatureConstants.TimeStampStatus.DIGEST_ERROR.toLib();
			}
			catch (Exception e)
			{
				return PDFSignatureConstants.TimeStampStatus.DIGEST_ERROR.toLib();
			}
		}
		return PDFSignatureConstants.TimeStampStatus.OK.toLib();
	}

	public Date getSigningTime()
	{
		return UtilsSE.parsePdfDateString(getSigningTimeNative());
	}

	private String getSigningTimeNative()
	{
		// The generation time goes through the PDF date string form, and getSigningTime parses it
		// back.
		return UtilsSE.toPdfDateString(state().token.getTimeStampInfo().getGenTime());
	}

	/**
	 * The accuracy of the time in milliseconds, 0 when the server gives none.
	 */
	public long getSigningTimeAccuracy()
	{
		GenTimeAccuracy a = state().token.getTimeStampInfo().getGenTimeAccuracy();
		// For example, 1 second and 500 millis give 1500. The microseconds part is dropped.
		return a == null ? 0 : a.getSeconds() * 1000L + a.getMillis();
	}

	public PDFSignatureConstants.DigestAlgorithm getMessageImprintAlgorithm()
	{
		return PDFSignatureConstants.DigestAlgorithm.fromLib(getMessageImprintAlgorithmNative());
	}

	private int getMessageImprintAlgorithmNative()
	{
		return PDFSigner.digestAlgorithm(state().token.getTimeStampInfo().getMessageImprintAlgOID().getId()).toLib();
	}

	public PDFSignatureConstants.DigestAlgorithm getSigningDigestAlgorithm()
	{
		return PDFSignatureConstants.DigestAlgorithm.fromLib(getSigningDigestAlgorithmNative());
	}

	private int getSigningDigestAlgorithmNative()
	{
		TimeStampToken token = state().token;
		// The signer info is selected by the same signer ID used to find the certificate.
		return PDFSigner.digestAlgorithm(token.toCMSSignedData().getSignerInfos().get(token.getSID()).getDigestAlgOID()).toLib();
	}

	public PDFSignatureConstants.EncryptAlgorithm getSigningEncryptAlgorithm()
	{
		return PDFSignatureConstants.EncryptAlgorithm.fromLib(getSigningEncryptAlgorithmNative());
	}

	private int getSigningEncryptAlgorithmNative()
	{
		X509Certificate cert = certificate();
		// 0 is handed to fromLib when there is no certificate.
		return cert == null ? 0 : PDFSigner.encryptAlgorithm(cert.getPublicKey().getAlgorithm()).toLib();
	}

	public PDFCertificate getTimeStampCertificate() throws PDFError
	{
		long handle = getTimeStampCertificateNative();
		if (handle != 0)
		{
			return new PDFCertificate(handle);
		}
		else
		{
			return null;
		}
	}

	private long getTimeStampCertificateNative()
	{
		X509Certificate cert = certificate();
		// 0 tells getTimeStampCertificate to return null.
		return cert == null ? 0 : PDFCertificate.handleOf(cert, null);
	}
}
