/*
 * Signature field of a form. It signs the document through PDFSigner and exposes the existing
 * signature, if any, as a PDFSignature handle. Signing state is read straight from the field's
 * signature dictionary each time.
 */
package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFCancellationSignal;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.signatures.PDFSigner;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import com.fenlerel.pdf.signatures.PDFPrivateKeyImpl;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSigningInfo;

public class PDFSignatureFormField extends PDFFormField
{

	public PDFSignatureFormField(long formFieldHandle) throws PDFError
	{
		super(formFieldHandle);
	}

	/**
	 * Signs the document in this field and writes the signed file to the path given as
	 * newAppearanceName, as an incremental update of the file.
	 */
	private int signNative(long privateKeyHandle, long signingInfoHandle, String newAppearanceName,
			long cancellationSignalHandle)
	{
		return PDFSigner.sign(this, privateKeyHandle, signingInfoHandle, newAppearanceName, cancellationSignalHandle);
	}

	public void sign(PDFPrivateKeyImpl privateKey, PDFSigningInfo signingInfo, String newAppearanceName,
			PDFCancellationSignal cancellationSignal) throws PDFError
	{
		// A missing private key or cancellation signal is passed as handle 0. signingInfo is
		// dereferenced, so it must not be null.
		PDFError.throwError(signNative(privateKey != null ? privateKey.getHandle() : 0, signingInfo.getHandle(),
				newAppearanceName, cancellationSignal != null ? cancellationSignal.getHandle() : 0));
	}

	private long getSignatureHandle()
	{
		PDSignature sig = ((PDSignatureField) getPDField()).getSignature();
		// Gives 0 when the field holds no signature. Otherwise it registers a new Ref under the
		// form's handles on each call.
		return sig == null ? 0 : PDFHandles.handleOf(ref().form, new PDFSignature.Ref(document(), (PDSignatureField) getPDField(), sig));
	}

	public boolean isSigned()
	{
		PDSignature sig = ((PDSignatureField) getPDField()).getSignature();
		// A signature dictionary whose /Contents is absent or empty counts as unsigned.
		return sig != null && sig.getContents() != null && sig.getContents().length > 0;
	}

	public PDFSignature getSignature() throws PDFError
	{
		long sigHandle = getSignatureHandle();
		// Handle 0 means no signature, so null is returned.
		if (sigHandle != 0)
		{
			return new PDFSignature(sigHandle);
		}
		return null;
	}

	public boolean hasSeed()
	{
		// True when the field dictionary has a /SV seed value entry.
		return getPDField().getCOSObject().containsKey(COSName.SV);
	}
}
