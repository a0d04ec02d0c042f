package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;

/**
 * Text field
 */
public class PDFTextFormField extends PDFFormField
{

	public PDFTextFormField(long formFieldHandle) throws PDFError
	{
		super(formFieldHandle);
	}

	public native String getValue();

	private native int setValueNative(String value);

	/**
	 * The native result code is passed to PDFError.throwError.
	 */
	public void setValue(String value) throws PDFError
	{
		PDFError.throwError(setValueNative(value));
	}

	public native boolean isMultiline();
}
