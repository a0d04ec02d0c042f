/*
 * Adds no behaviour to PDFSignatureReference and passes its handle straight through.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

public class PDFURSignatureReference extends PDFSignatureReference
{
	public PDFURSignatureReference(long handle) throws PDFError
	{
		super(handle);
	}
}
