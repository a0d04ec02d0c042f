/*
 * Sets the data validation of a cell range. redo first cuts the range out of every existing
 * validation and drops any validation left with no cells. Unless the type is 4, it then builds one
 * new validation over the range from the Options. The sheet's validations are captured once,
 * before the first change, and undo hands that list back to the sheet. writeState and readState
 * store the range and every option field in the same fixed order, and readState captures the state
 * and then redoes.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.StringPtg;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.DataValidations;

/**
 * Sets the data validation of a range (as the validation dialog describes it): the range leaves
 * the validations it was in and gets a new one; type 4 (any value) only clears it. Undo puts the
 * sheet's validations back.
 */
public class AddDataValidationCommand extends SheetCommand {

	/** The validation as the dialog fills it (types and codes of the validation model DataValidations.DataValidation). */
	public static class Options {
		/**
		 * The default type 4 makes redo only clear the range, with no new validation added.
		 */
		public int type = 4;
		public boolean inCellDropdown = true;
		public int operator;
		public boolean ignoreBlank = true;
		public String formula1;
		public String formula2;
		public boolean showErrorAlert = true;
		public int errorStyle;
		public String errorTitle;
		public String errorMessage;
		public boolean showInputMessage = true;
		public String inputTitle;
		public String inputMessage;
	}

	public CellRangeAddress _cellRange = null;
	public Options _validation = null;
	/**
	 * Null until captureOldState runs; undo does nothing while it is null.
	 */
	private ArrayList<DataValidations.DataValidation> _oldValidations = null;

	/** Keeps the sheet's validations for undo. */
	public final void captureOldState() {
		HSSFSheet sheet = sheet();
		if (sheet != null)
			_oldValidations = sheet.A().f();
	}

	@Override
	public final void redo() {
		try {
			HSSFSheet sheet = sheet();
			if (sheet == null || _cellRange == null || _validation == null)
				return;
			// Only the first redo captures, so later redos keep the state from before the first
			// edit.
			if (_oldValidations == null)
				captureOldState();
			DataValidations validations = sheet.A();
			// Each validation keeps only the parts of its ranges outside _cellRange. For example,
			// a validation over A1:A10 with _cellRange A3:A5 keeps just the cells A1:A2 and
			// A6:A10.
			for (DataValidations.DataValidation each : validations.validations) {
				ArrayList<CellRangeAddress> kept = new ArrayList<>();
				for (CellRangeAddress part : each.ranges)
					kept.addAll(DataValidations.subtract(part, _cellRange));
				each.ranges.clear();
				each.ranges.addAll(kept);
			}
			// A validation whose ranges lay wholly inside _cellRange has no parts left and is
			// removed here.
			validations.validations.removeIf(each -> each.ranges.isEmpty());
			if (_validation.type != 4) {
				Options options = _validation;
				// The new validation's values are passed between the opening validations.a() call
				// and the closing validations.b() call.
				validations.a();
				validations.a(new CellRangeAddress(_cellRange));
				validations.b(options.type);
				validations.a(options.operator);
				validations.a(tokens(options.formula1));
				// An empty second formula is treated the same as none.
				validations.b(options.formula2 == null || options.formula2.isEmpty() ? null : tokens(options.formula2));
				validations.b(options.inCellDropdown);
				validations.a(options.ignoreBlank);
				validations.c(options.showErrorAlert);
				validations.c(options.errorStyle);
				validations.a(options.errorTitle);
				validations.b(options.errorMessage);
				validations.d(options.showInputMessage);
				validations.c(options.inputTitle);
				validations.d(options.inputMessage);
				validations.b();
			}
			refreshViewer();
		} catch (Throwable t) {
			report(t);
		}
	}

	/** A list's items (comma separated) become one text of items; anything else is read as a formula. */
	private Ptg[] tokens(String text) {
		if (text == null)
			return null;
		// For type 3, text not starting with "=" is a list of items. "a,b,c" becomes one string
		// token with '\0' in place of each comma.
		if (_validation.type == 3 && !text.trim().startsWith("="))
			return new Ptg[] {new StringPtg(text.replace(',', '\0'))};
		// A formula is parsed on the range's first cell; text that fails to parse becomes a string
		// token.
		return AddConditionalFormattingZoneWithRuleCommand.value(_workbook, _sheetIndex, _cellRange, text);
	}

	@Override
	public final void undo() {
		HSSFSheet sheet = sheet();
		if (sheet == null || _oldValidations == null)
			return;
		sheet.A().a(_oldValidations);
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 73;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		// The order of these writes must match the reads in readState.
		stream.writeInt(_sheetIndex);
		_cellRange.b(stream);
		Options o = _validation;
		stream.writeInt(o.type);
		stream.writeInt(o.operator);
		stream.writeInt(o.errorStyle);
		stream.writeBoolean(o.inCellDropdown);
		stream.writeBoolean(o.ignoreBlank);
		stream.writeBoolean(o.showErrorAlert);
		stream.writeBoolean(o.showInputMessage);
		for (String text : new String[] {o.formula1, o.formula2, o.errorTitle, o.errorMessage, o.inputTitle, o.inputMessage}) {
			// Each text is preceded by a presence flag, so a null text is written as a false flag
			// alone, since writeUTF takes no null.
			stream.writeBoolean(text != null);
			if (text != null)
				stream.writeUTF(text);
		}
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		_cellRange = new CellRangeAddress(stream);
		Options o = new Options();
		o.type = stream.readInt();
		o.operator = stream.readInt();
		o.errorStyle = stream.readInt();
		o.inCellDropdown = stream.readBoolean();
		o.ignoreBlank = stream.readBoolean();
		o.showErrorAlert = stream.readBoolean();
		o.showInputMessage = stream.readBoolean();
		// The six texts are read back in the order they were written: formula1, formula2, error
		// title and message, input title and message.
		String[] texts = new String[6];
		for (int k = 0; k < texts.length; k++)
			texts[k] = stream.readBoolean() ? stream.readUTF() : null;
		o.formula1 = texts[0];
		o.formula2 = texts[1];
		o.errorTitle = texts[2];
		o.errorMessage = texts[3];
		o.inputTitle = texts[4];
		o.inputMessage = texts[5];
		_validation = o;
		// Capturing before redo lets undo restore the sheet as it was when the state was read.
		captureOldState();
		redo();
	}

	@Override
	public final void release() {
		super.release();
		_oldValidations = null;
	}
}
