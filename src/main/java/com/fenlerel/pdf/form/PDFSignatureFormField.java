package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFCancellationSignal;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.signatures.PDFPrivateKeyImpl;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSigningInfo;

public class PDFSignatureFormField extends PDFFormField
{

	public PDFSignatureFormField(long formFieldHandle) throws PDFError
	{
		super(formFieldHandle);
	}

	private native int signNative(long privateKeyHandle, long signingInfoHandle, String newAppearanceName,
			long cancellationSignalHandle);

	/**
	 * A null private key or cancellation signal is passed as handle 0. signingInfo must be
	 * non-null.
	 */
	public void sign(PDFPrivateKeyImpl privateKey, PDFSigningInfo signingInfo, String newAppearanceName,
			PDFCancellationSignal cancellationSignal) throws PDFError
	{
		PDFError.throwError(signNative(privateKey != null ? privateKey.getHandle() : 0, signingInfo.getHandle(),
				newAppearanceName, cancellationSignal != null ? cancellationSignal.getHandle() : 0));
	}

	private native long getSignatureHandle();

	public native boolean isSigned();

	/**
	 * Returns null when the native handle is 0. Otherwise each call wraps the handle in a new
	 * PDFSignature.
	 */
	public PDFSignature getSignature() throws PDFError
	{
		long sigHandle = getSignatureHandle();
		if (sigHandle != 0)
		{
			return new PDFSignature(sigHandle);
		}
		return null;
	}

	public native boolean hasSeed();
}
