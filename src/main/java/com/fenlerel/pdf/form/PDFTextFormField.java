/*
 * Text form field that reads and writes its string value and reports whether it is multiline,
 * marking the document changed after each successful write.
 */
package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;

import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;

/**
 * Text field
 */
public class PDFTextFormField extends PDFFormField
{

	public PDFTextFormField(long formFieldHandle) throws PDFError
	{
		super(formFieldHandle);
	}

	public String getValue()
	{
		return ((PDTextField) getPDField()).getValue();
	}

	/**
	 * Null is written as an empty string. An I/O failure maps to PDF_ERR_IO and a rejected value
	 * to PDF_ERR_GENERAL.
	 */
	private int setValueNative(String value)
	{
		try
		{
			((PDTextField) getPDField()).setValue(value == null ? "" : value);
		}
		catch (IOException e)
		{
			return PDFError.PDF_ERR_IO;
		}
		catch (IllegalArgumentException e)
		{
			return PDFError.PDF_ERR_GENERAL;
		}
		// Reached only when setValue succeeded, so a failed write never marks the field modified.
		changed();
		return PDFError.PDF_NO_ERROR;
	}

	public void setValue(String value) throws PDFError
	{
		PDFError.throwError(setValueNative(value));
	}

	public boolean isMultiline()
	{
		return ((PDTextField) getPDField()).isMultiline();
	}
}
