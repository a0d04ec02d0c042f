package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Button field object
 */
public class PDFButtonField extends PDFFormField
{

	public PDFButtonField(long formFieldHandle) throws PDFError
	{
		super(formFieldHandle);
	}

	/**
	 * enabledAppearance must be non-null, because its object and generation numbers are read
	 * directly. The native call fills the list, and its result code is passed to
	 * PDFError.throwError before the list is returned.
	 */
	public List <PDFObjectIdentifier> toggle(PDFPage page, PDFObjectIdentifier enabledAppearance) throws PDFError
	{
		ArrayList <PDFObjectIdentifier> result = new ArrayList <PDFObjectIdentifier>();
		PDFError.throwError(toggleNative(page, enabledAppearance.getObject(), enabledAppearance.getGeneration(), result));
		return result;
	}

	public native String getValue();

	private native int toggleNative(PDFPage page, int appearanceObjNum, int appearanceGenNum,
			ArrayList <PDFObjectIdentifier> list);
}
