package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;

/**
 * Combo box and list box field
 */
public class PDFChoiceField extends PDFFormField
{

	public PDFChoiceField(long formFieldHandle) throws PDFError
	{
		super(formFieldHandle);
	}

	public native int getOptionsCount();

	public native int getTopIndex();

	public native void setTopIndex(int idx);

	public native boolean isValueSelected(int idx);

	private native int toggleValueNative(int option);

	public native String[] getExportValue();

	/**
	 * The native result code is passed to PDFError.throwError.
	 */
	public void toggleOption(int option) throws PDFError
	{
		PDFError.throwError(toggleValueNative(option));
	}

	public native String getValue();

	private native int setValueNative(String value);

	public void setEditableValue(String value) throws PDFError
	{
		PDFError.throwError(setValueNative(value));
	}

	public native void clearSelectionNative();

	public void clearSelection()
	{
		clearSelectionNative();
	}

	private native int selectValueNative(int option);

	/**
	 * Clears the current selection, then selects min through max inclusive. If min > max, nothing
	 * ends up selected. If a step fails, the earlier indices stay selected.
	 */
	public void selectOptionsRange(int min, int max) throws PDFError
	{
		clearSelection();
		for (int i = min; i <= max; ++i)
			PDFError.throwError(selectValueNative(i));
	}

	private native int selectMultipleValuesNative(int[] selected);

	public native int selectOptionsRangeNative(int min, int max);

	public native boolean commitOnSelChange();
}
