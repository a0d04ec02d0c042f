package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.actions.PDFAction;
import com.fenlerel.pdf.annotation.WidgetAnnotation;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;
import java.util.List;

/**
 * Represents general PDF form field
 */
public class PDFFormField
{

	/**
	 * Starts at 0; init sets it to the handle of the field's PDFForm.FieldRef.
	 */
	private long	_handle	= 0;

	private int init(long formFieldHandle)
	{
		if (PDFHandles.get(formFieldHandle, PDFForm.FieldRef.class) == null)
			return PDFError.PDF_ERR_NOT_FOUND;
		_handle = formFieldHandle;
		return PDFError.PDF_NO_ERROR;
	}

	/**
	 * The handle belongs to the field's form and is dropped with its document.
	 */
	private void destroy()
	{
	}

	final PDFForm.FieldRef ref()
	{
		return PDFHandles.get(_handle, PDFForm.FieldRef.class);
	}

	/**
	 * Null once the field's document has been closed (reopened after signing, say) while a page
	 * of it is still drawn.
	 */
	public final PDField getPDField()
	{
		PDFForm.FieldRef ref = ref();
		return ref == null ? null : ref.field;
	}

	public final PDFDocument getDocument()
	{
		return document();
	}

	final PDFDocument document()
	{
		return ref().form.getDocument();
	}

	/**
	 * Called when a value was written: the document has changed.
	 */
	final void changed()
	{
		ref().modified = true;
		document().setModified();
	}

	public long getHandle()
	{
		return _handle;
	}

	// prevent default constructor
	private PDFFormField()
	{
	}

	/**
	 * Native init binds this object to the given handle, and its result code goes through
	 * PDFError.throwError.
	 */
	public PDFFormField(long formFieldHandle) throws PDFError
	{
		PDFError.throwError(init(formFieldHandle));
	}

	public PDFObjectIdentifier getId()
	{
		return document().objectId(getPDField().getCOSObject());
	}

	public String getFullName()
	{
		return getPDField().getFullyQualifiedName();
	}

	/**
	 * The partial names of the field's kids; null for a terminal field.
	 */
	public String[] getChildrenNames()
	{
		if (!(getPDField() instanceof PDNonTerminalField))
			return null;
		List<PDField> kids = ((PDNonTerminalField) getPDField()).getChildren();
		String[] names = new String[kids.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = kids.get(i).getPartialName();
		return names;
	}

	public PDFAction getKeystrokeAction()
	{
		PDFormFieldAdditionalActions actions = getPDField().getActions();
		return actions == null ? null : PDFAction.create(actions.getK());
	}

	/**
	 * The field's widget with the given object number and generation, or null.
	 */
	public WidgetAnnotation getAnnotation(int index, int offset)
	{
		for (WidgetAnnotation w : getAnnotations())
		{
			PDFObjectIdentifier id = w.getId();
			if (id.getObject() == index && id.getGeneration() == offset)
				return w;
		}
		return null;
	}

	public WidgetAnnotation[] getAnnotations()
	{
		return ref().form.widgets(this);
	}

	public boolean isReadOnly()
	{
		return getPDField().isReadOnly();
	}

	public boolean isModified()
	{
		return ref().modified;
	}

	/**
	 * A field is locked when a signature locked it (read only with locked widgets).
	 */
	public boolean isLocked()
	{
		for (PDAnnotationWidget w : getPDField().getWidgets())
			if (w.isLocked())
				return true;
		return false;
	}

	/**
	 * The value writes its appearance when it is set; serializing records the change.
	 */
	private int serializeNative()
	{
		if (ref().modified)
			document().setModified();
		return PDFError.PDF_NO_ERROR;
	}

	public void serialize() throws PDFError
	{
		PDFError.throwError(serializeNative());
	}

	/**
	 * Gives the field its default value (/DV) again, or none.
	 */
	private int resetNative()
	{
		PDField f = getPDField();
		try
		{
			COSBase dv = f.getCOSObject().getDictionaryObject(COSName.DV);
			if (f instanceof PDTextField)
				((PDTextField) f).setValue(dv instanceof COSString ? ((COSString) dv).getString() : "");
			else if (f instanceof PDChoice)
				((PDChoice) f).setValue(dv instanceof COSString ? ((COSString) dv).getString() : "");
			else if (f instanceof PDCheckBox || f instanceof PDRadioButton)
				((PDButton) f).setValue(dv instanceof COSName ? ((COSName) dv).getName() : COSName.Off.getName());
			else
				return PDFError.PDF_NO_ERROR;
		}
		catch (IOException e)
		{
			return PDFError.PDF_ERR_IO;
		}
		changed();
		return PDFError.PDF_NO_ERROR;
	}

	public void reset() throws PDFError
	{
		PDFError.throwError(resetNative());
	}

	/**
	 * Native resources are released only here, during garbage collection, so when they are freed
	 * depends on the collector. destroy runs before super.finalize.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

}
