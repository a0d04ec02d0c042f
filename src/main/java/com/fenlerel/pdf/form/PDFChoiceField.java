/*
 * Wraps a PDFBox combo or list box field and works in option indices. Reads turn the stored export
 * values back into indices. Every selecting method turns indices into export values and goes
 * through select, which writes the value and then calls changed() to mark the field and its
 * document modified. The field is fetched again through choice() on each call, and nothing is
 * cached.
 */
package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Combo box and list box field
 */
public class PDFChoiceField extends PDFFormField
{

	public PDFChoiceField(long formFieldHandle) throws PDFError
	{
		super(formFieldHandle);
	}

	private PDChoice choice()
	{
		return (PDChoice) getPDField();
	}

	/**
	 * The text the option shows.
	 */
	public String getOptionDisplayValue(int idx)
	{
		List<String> options = choice().getOptionsDisplayValues();
		// An index outside the options gives an empty string rather than an exception.
		return idx >= 0 && idx < options.size() ? options.get(idx) : "";
	}

	public int getOptionsCount()
	{
		return choice().getOptions().size();
	}

	public int getTopIndex()
	{
		// A combo box has no scroll position, so it reports 0, and setTopIndex does nothing for
		// it.
		return choice() instanceof PDListBox ? ((PDListBox) choice()).getTopIndex() : 0;
	}

	public void setTopIndex(int idx)
	{
		if (choice() instanceof PDListBox)
			((PDListBox) choice()).setTopIndex(idx);
	}

	public boolean isValueSelected(int idx)
	{
		List<String> options = choice().getOptionsExportValues();
		// Matches by export value, so an option counts as selected when its export value is among
		// the field's values.
		return idx >= 0 && idx < options.size() && choice().getValue().contains(options.get(idx));
	}

	private List<Integer> selected()
	{
		List<Integer> res = new ArrayList<Integer>();
		for (int i = 0; i < getOptionsCount(); i++)
			if (isValueSelected(i))
				res.add(i);
		return res;
	}

	/**
	 * Selects exactly the options with the given indices.
	 */
	private int select(List<Integer> indices)
	{
		List<String> options = choice().getOptionsExportValues();
		List<String> values = new ArrayList<String>();
		for (int i : indices)
		{
			// One out-of-range index ends the call before anything is written, so the selection
			// stays as it was.
			if (i < 0 || i >= options.size())
				return PDFError.PDF_ERR_NOT_FOUND;
			values.add(options.get(i));
		}
		try
		{
			// A single value is set as a string, and any other count as a list. An empty list
			// leaves no value chosen.
			if (values.size() == 1)
				choice().setValue(values.get(0));
			else
				choice().setValue(values);
		}
		catch (IOException e)
		{
			return PDFError.PDF_ERR_IO;
		}
		catch (IllegalArgumentException e)
		{
			return PDFError.PDF_ERR_GENERAL;
		}
		changed();
		return PDFError.PDF_NO_ERROR;
	}

	/**
	 * A list that allows several choices turns the option on or off; otherwise it becomes the
	 * only choice.
	 */
	private int toggleValueNative(int option)
	{
		List<Integer> sel = selected();
		// Example: a multi-select list with [1, 3] toggled at 3 becomes [1], and toggled at 4
		// becomes [1, 3, 4]. A single-select list with [2] toggled at 2 is cleared and gets 2
		// added back, so it stays [2].
		if (!choice().isMultiSelect())
			sel.clear();
		if (sel.contains(option))
			sel.remove(Integer.valueOf(option));
		else
			sel.add(option);
		return select(sel);
	}

	/**
	 * The export values of the chosen options.
	 */
	public String[] getExportValue()
	{
		List<String> values = choice().getValue();
		return values.toArray(new String[values.size()]);
	}

	public void toggleOption(int option) throws PDFError
	{
		PDFError.throwError(toggleValueNative(option));
	}

	public String getValue()
	{
		List<String> values = choice().getValue();
		// The first chosen value, or null when nothing is chosen.
		return values.isEmpty() ? null : values.get(0);
	}

	private int setValueNative(String value)
	{
		try
		{
			// Null is stored as an empty string.
			choice().setValue(value == null ? "" : value);
		}
		catch (IOException e)
		{
			return PDFError.PDF_ERR_IO;
		}
		catch (IllegalArgumentException e)
		{
			return PDFError.PDF_ERR_GENERAL;
		}
		changed();
		return PDFError.PDF_NO_ERROR;
	}

	public void setEditableValue(String value) throws PDFError
	{
		PDFError.throwError(setValueNative(value));
	}

	public void clearSelectionNative()
	{
		// The result code of select is dropped here.
		select(new ArrayList<Integer>());
	}

	public void clearSelection()
	{
		clearSelectionNative();
	}

	private int selectValueNative(int option)
	{
		List<Integer> sel = selected();
		if (!sel.contains(option))
			sel.add(option);
		return select(sel);
	}

	public void selectOptionsRange(int min, int max) throws PDFError
	{
		// Each index is written separately. For min 2 and max 4 the value goes to [2], then [2,
		// 3], then [2, 3, 4]. An out-of-range index throws after the earlier ones are already
		// stored.
		clearSelection();
		for (int i = min; i <= max; ++i)
			PDFError.throwError(selectValueNative(i));
	}

	private int selectMultipleValuesNative(int[] selected)
	{
		List<Integer> sel = new ArrayList<Integer>();
		for (int i : selected)
			sel.add(i);
		return select(sel);
	}

	public int selectOptionsRangeNative(int min, int max)
	{
		List<Integer> sel = new ArrayList<Integer>();
		// When min is greater than max the list is empty, which clears the selection.
		for (int i = min; i <= max; i++)
			sel.add(i);
		return select(sel);
	}

	public boolean commitOnSelChange()
	{
		// Field flag bit 27 of /Ff (mask 1 << 26), the CommitOnSelChange flag of the PDF form
		// field flags.
		return choice().getCOSObject().getFlag(COSName.FF, 1 << 26);
	}
}
