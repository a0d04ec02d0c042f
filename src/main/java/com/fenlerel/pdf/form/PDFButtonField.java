package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.annotation.WidgetAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;

import java.io.IOException;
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

	/**
	 * The on-value of a checked box or chosen radio button, "Off" for none, "" for a push button.
	 */
	public String getValue()
	{
		PDField f = getPDField();
		if (f instanceof PDCheckBox)
			return ((PDCheckBox) f).getValue();
		if (f instanceof PDRadioButton)
			return ((PDRadioButton) f).getValue();
		return "";
	}

	/**
	 * The widget with the given id was pressed: a check box turns on or off, a radio button
	 * becomes the chosen one. The ids of the field's widgets, whose looks changed, go to list.
	 */
	private int toggleNative(PDFPage page, int appearanceObjNum, int appearanceGenNum,
			ArrayList <PDFObjectIdentifier> list)
	{
		PDField f = getPDField();
		WidgetAnnotation pressed = getAnnotation(appearanceObjNum, appearanceGenNum);
		if (pressed == null)
			return PDFError.PDF_ERR_NOT_FOUND;
		PDAnnotationWidget widget = (PDAnnotationWidget) pressed.getPDAnnotation();
		String onValue = null;
		if (widget.getAppearance().getNormalAppearance().isSubDictionary())
			for (COSName state : widget.getAppearance().getNormalAppearance().getSubDictionary().keySet())
				if (!COSName.Off.equals(state))
					onValue = state.getName();
		try
		{
			if (f instanceof PDCheckBox)
			{
				PDCheckBox box = (PDCheckBox) f;
				if (box.isChecked())
					box.unCheck();
				else
					box.check();
			}
			else if (f instanceof PDRadioButton && onValue != null)
			{
				((PDRadioButton) f).setValue(onValue);
			}
			else
			{
				return PDFError.PDF_ERR_GENERAL;
			}
		}
		catch (IOException e)
		{
			return PDFError.PDF_ERR_IO;
		}
		for (WidgetAnnotation w : getAnnotations())
			list.add(w.getId());
		changed();
		return PDFError.PDF_NO_ERROR;
	}
}
