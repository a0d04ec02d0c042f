package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.UtilsSE;

import java.util.Date;

public class PDFTimeStamp
{
	private long _handle = 0;

	public PDFTimeStamp(long handle) throws PDFError
	{
		// The native init status goes to PDFError, so a failed init throws out of the constructor.
		PDFError.throwError(init(handle));
	}

	private native int init(long handle);

	@Override
	protected void finalize() throws Throwable
	{
		// Native resources are freed only when the collector finalizes this object, with destroy
		// running before the superclass finalizer.
		destroy();
		super.finalize();
	}

	private native void destroy();

	public long getHandle()
	{
		return _handle;
	}

	public native String getSignerName();

	public PDFSignatureConstants.TimeStampStatus getStatus()
	{
		return PDFSignatureConstants.TimeStampStatus.fromLib(getStatusNative());
	}

	private native int getStatusNative();

	public Date getSigningTime()
	{
		return UtilsSE.parsePdfDateString(getSigningTimeNative());
	}

	private native String getSigningTimeNative();

	public native long getSigningTimeAccuracy();

	public PDFSignatureConstants.DigestAlgorithm getMessageImprintAlgorithm()
	{
		return PDFSignatureConstants.DigestAlgorithm.fromLib(getMessageImprintAlgorithmNative());
	}

	private native int getMessageImprintAlgorithmNative();

	public PDFSignatureConstants.DigestAlgorithm getSigningDigestAlgorithm()
	{
		return PDFSignatureConstants.DigestAlgorithm.fromLib(getSigningDigestAlgorithmNative());
	}

	private native int getSigningDigestAlgorithmNative();

	public PDFSignatureConstants.EncryptAlgorithm getSigningEncryptAlgorithm()
	{
		return PDFSignatureConstants.EncryptAlgorithm.fromLib(getSigningEncryptAlgorithmNative());
	}

	private native int getSigningEncryptAlgorithmNative();

	public PDFCertificate getTimeStampCertificate() throws PDFError
	{
		long handle = getTimeStampCertificateNative();
		// A zero handle means the time stamp carries no certificate, so callers get null and must
		// check for it.
		if (handle != 0)
		{
			return new PDFCertificate(handle);
		}
		else
		{
			return null;
		}
	}

	private native long getTimeStampCertificateNative();
}
