package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.actions.PDFAction;
import com.fenlerel.pdf.annotation.WidgetAnnotation;

/**
 * Represents general PDF form field
 */
public class PDFFormField
{

	/**
	 * Starts at 0, and the Java code here never assigns it.
	 */
	private long	_handle	= 0;

	private native int init(long formFieldHandle);

	private native void destroy();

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

	public native PDFObjectIdentifier getId();

	public native String getFullName();

	public native String[] getChildrenNames();

	public native PDFAction getKeystrokeAction();

	public native WidgetAnnotation getAnnotation(int index, int offset);

	public native WidgetAnnotation[] getAnnotations();

	public native boolean isReadOnly();

	public native boolean isModified();

	public native boolean isLocked();

	private native int serializeNative();

	public void serialize() throws PDFError
	{
		PDFError.throwError(serializeNative());
	}

	private native int resetNative();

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
