/*
 * Builds a dialog for one conditional-formatting rule that highlights cells. A top spinner picks
 * the kind of rule: cell value, specific text, date, blanks, non-blanks, errors or no errors.
 * Operator spinners and one or two argument fields supply the details. onStart restores an
 * existing rule by turning its stored type and operator codes into spinner positions and argument
 * text. apply reverses that translation and calls one RuleListener method with the result, while
 * the two item-selected listeners keep field visibility in step with the current choices. The
 * position tables in onStart and apply must agree with each other.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnevia.office.excel.R;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.ConditionalFormats.CellValueRule;
import org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat;

/**
 * Dialog which allows to highlight cells.
 */
public final class HighlightCellsDialog extends ConditionalFormattingDialog implements AdapterView.OnItemSelectedListener
{
	/**
	 * The operator and timePeriod values are the stored rule codes chosen in apply, for
	 * example 1 for between and 9 for not between. They are not spinner positions.
	 */
	public static interface RuleListener {
		public void addCellIsRule(final DifferentialFormat sheet, final int operator, final String argument1);
		/**
		 * Receives only operator codes 1 and 9 from apply, with both argument fields passed as
		 * typed.
		 */
		public void addCellIsBetweenRule(final DifferentialFormat sheet, final int operator,
			final String argument1, final String argument2);
		/**
		 * Each text method receives the first argument field's contents as typed, which may be an
		 * empty string.
		 */
		public void addContainsTextRule(final DifferentialFormat sheet, final String text);
		public void addNotContainsTextRule(final DifferentialFormat sheet, final String text);
		public void addBeginsWithTextRule(final DifferentialFormat sheet, final String text);
		public void addEndsWithTextRule(final DifferentialFormat sheet, final String text);
		/**
		 * timePeriod is one of the codes 0 to 9 produced by apply's date table.
		 */
		public void addDateRule(final DifferentialFormat sheet, final int timePeriod);
		public void addBlanksRule(final DifferentialFormat sheet);
		public void addNonBlanksRule(final DifferentialFormat sheet);
		public void addErrorsRule(final DifferentialFormat sheet);
		public void addNoErrorsRule(final DifferentialFormat sheet);
	};

	/**
	 * When this is null, apply returns without adding anything.
	 */
	protected RuleListener listener;

	public HighlightCellsDialog(final Context context,
		final HSSFSheet sheet, final RuleListener listener)
	{
		super(context, sheet);

		this.listener = listener;
	}

	/**
	 * Each of these getters looks up its view by id on every call instead of caching it.
	 */
	protected final Spinner getRulesSpinner() {
		return (Spinner) findViewById(R.id.conditional_formatting_rules);
	}

	private Spinner getCellIsOperatorSpinner() {
		return (Spinner) findViewById(R.id.conditional_formatting_cell_is_operators);
	}

	private Spinner getTextOperatorSpinner() {
		return (Spinner) findViewById(R.id.conditional_formatting_specific_text_operators);
	}

	private Spinner getDateOperatorSpinner() {
		return (Spinner) findViewById(R.id.conditional_formatting_dates_occurring_time_periods);
	}

	private EditText getArgument1Field() {
		return (EditText) findViewById(R.id.conditional_formatting_argument_1);
	}

	protected final TextView getAndText() {
		return (TextView) findViewById(R.id.conditional_formatting_and);
	}

	protected final EditText getArgument2Field() {
		return (EditText) findViewById(R.id.conditional_formatting_argument_2);
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		// The layout is inflated with no parent, and the dialog's setView attaches it.
		setView(layoutInflater.inflate(R.layout.conditional_formatting_highlight_cells_dialog, null));

		setTitle(R.string.conditional_formatting_highlight_cells);

		// The view and title are set first, so they are already in place when super.onCreate runs.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void onStart() {
		super.onStart();
		try
		{
			// listener for command type
			getRulesSpinner().setOnItemSelectedListener(this);
			// Both listeners are registered before the restoring setSelection calls below, so
			// those selection changes reach them and field visibility follows the restored rule.
			// With no rule, everything keeps its layout default.
			getCellIsOperatorSpinner().setOnItemSelectedListener(new OperatorSelectionListener());

			// select commands if possible
			if(rule == null)
				return;

			// -1 means no matching position. Each table below reuses it, so an unknown code leaves
			// that spinner untouched.
			int selection = -1;
			// Maps the stored rule type to a position in the rules spinner, following apply's
			// order: 0 cell value is, 1 specific text, 2 date, 3 blanks, 4 non-blanks, 5 errors, 6
			// no errors. The four text types all land on position 1. Unknown types keep the
			// spinner's default.
			switch(rule.c())
			{
				case 1:
				case 5:
				case 8:
				case 12:
					selection = 1;
					break;
				case 2:
					selection = 0;
					break;
				case 3:
					selection = 3;
					break;
				case 4:
					selection = 5;
					break;
				case 10:
					selection = 4;
					break;
				case 11:
					selection = 6;
					break;
				case 15:
					selection = 2;
					break;
			}

			if (selection != -1)
				getRulesSpinner().setSelection(selection);

			switch (rule.c())
			{
				case 15: // date
					// Type 15 is read as a time-period rule, and d() gives its stored period code.
					final org.apache.poi.hssf.usermodel.ConditionalFormats.TimePeriodRule dateRule = (org.apache.poi.hssf.usermodel.ConditionalFormats.TimePeriodRule) rule;

					// switch to type
					selection = -1;
					// This table and the one in apply must stay mutual inverses: stored period
					// 0 shows at position 3, and position 3 saves period 0 again. If one side
					// changes without the other, a reopened rule silently comes back as a
					// different period.
					switch (dateRule.d())
					{
						case 0:
							selection = 3;
							break;
						case 1:
							selection = 7;
							break;
						case 2:
							selection = 4;
							break;
						case 3:
							selection = 9;
							break;
						case 4:
							selection = 6;
							break;
						case 5:
							selection = 8;
							break;
						case 6:
							selection = 5;
							break;
						case 7:
							selection = 1;
							break;
						case 8:
							selection = 2;
							break;
						case 9:
							selection = 0;
							break;
					}
					if (selection != -1)
						getDateOperatorSpinner().setSelection(selection);
					break;
				case 2: // cell value is
					// Type 2 is read as a cell-value rule. d() gives its operator code, and e()
					// and f() give its parsed arguments.
					final CellValueRule cellIsRule = (CellValueRule) rule;

					// switch to type
					selection = -1;
					// Inverse of the operator table in apply. For example, stored operator 4
					// selects position 2, which saves 4 again. Codes 1 and 9 are the two-argument
					// operators, between and not between.
					switch (cellIsRule.d())
					{
						case 1:
							selection = 0;
							break;
						case 11:
							selection = 3;
							break;
						case 4:
							selection = 2;
							break;
						case 5:
							selection = 4;
							break;
						case 6:
							selection = 6;
							break;
						case 7:
							selection = 5;
							break;
						case 8:
							selection = 7;
							break;
						case 9:
							selection = 1;
							break;
					}
					if(selection != -1)
						getCellIsOperatorSpinner().setSelection(selection);

					final Ptg[] parsedArgument1 = cellIsRule.e();
					if((parsedArgument1 != null) && (parsedArgument1.length > 0)) {
						// Turns the stored parsed tokens back into formula text. The field is set
						// to "=" followed by that text, so a reopened rule shows its arguments as
						// formulas.
						final String argument = org.apache.poi.hssf.a.FormulaConverter.a(sheet.m(), parsedArgument1, true);
						if (argument != null) {
							final EditText field = getArgument1Field();
							field.setText("=");
							field.append(argument);
						}
					}
					// use second number only for the two-argument operators
					switch (cellIsRule.d())
					{
						// Single-argument operators stop here and leave the second field as it
						// was, which is hidden by the operator listener.
						default:
							return;
						case 1:
						case 9:
							break;
					}

					final Ptg[] parsedArgument2 = cellIsRule.f();
					if ((parsedArgument2 != null) && (parsedArgument2.length > 0))
					{
						final String argument = org.apache.poi.hssf.a.FormulaConverter.a(sheet.m(), parsedArgument2, true);
						if (argument != null) {
							final EditText field = getArgument2Field();
							field.setText("=");
							field.append(argument);
						}
					}
					break;
				case 1:
				case 5:
				case 8:
				case 12: // specific text
					// The four text types share one TextRule shape, and only the operator position
					// differs between them.
					selection = -1;
					// Text types map to apply's text positions: 5 contains, 12 not contains, 1
					// begins with, 8 ends with.
					switch (rule.c())
					{
						case 8:
							selection = 3;
							break;
						case 1:
							selection = 2;
							break;
						case 5:
							selection = 0;
							break;
						case 12:
							selection = 1;
							break;
					}
					if (selection != -1)
						getTextOperatorSpinner().setSelection(selection);

					// A null stored text leaves the argument field with its current contents.
					final String text = ((org.apache.poi.hssf.usermodel.ConditionalFormats.TextRule) rule).d();
					if (text != null)
						getArgument1Field().setText(text);
					break;
				default:
					return; // no arguments to display
			}
		}
		catch (final Throwable t) {
			// nop
		}
	}

	private String getArgument1Text() {
		// Returns the field's text without trimming or checking it. apply hands it straight to the
		// listener, so an empty field gives an empty argument.
		return getArgument1Field().getText().toString();
	}

	private String getArgument2Text() {
		return getArgument2Field().getText().toString();
	}

	@Override
	protected final void apply() {
		// Without a listener there is nowhere to send the rule, so nothing happens.
		if(listener == null)
			return;

		// list rules
		switch(getRulesSpinner().getSelectedItemPosition()) {
			// Each case calls exactly one listener method, and a position outside 0 to 6 calls
			// none.
			case 6:
				listener.addNoErrorsRule(range);
				break;
			case 5:
				listener.addErrorsRule(range);
				break;
			case 4:
				listener.addNonBlanksRule(range);
				break;
			case 3:
				listener.addBlanksRule(range);
				break;
			case 2:
				// Maps a position to a period code. For example, position 0 saves period 9, which
				// onStart shows at position 0 again.
				switch(getDateOperatorSpinner().getSelectedItemPosition())
				{
					case 0:
						listener.addDateRule(range, 9);
						break;
					case 1:
						listener.addDateRule(range, 7);
						break;
					case 2:
						listener.addDateRule(range, 8);
						break;
					case 3:
						listener.addDateRule(range, 0);
						break;
					case 4:
						listener.addDateRule(range, 2);
						break;
					case 5:
						listener.addDateRule(range, 6);
						break;
					case 6:
						listener.addDateRule(range, 4);
						break;
					case 7:
						listener.addDateRule(range, 1);
						break;
					case 8:
						listener.addDateRule(range, 5);
						break;
					case 9:
						listener.addDateRule(range, 3);
						break;
				}
				break;
			case 1: // specific text
				// The text operator positions run 0 contains, 1 not contains, 2 begins with and 3
				// ends with.
				final int operatorSelected = getTextOperatorSpinner().getSelectedItemPosition();
				final String text = getArgument1Text();

				switch(operatorSelected)
				{
					case 0:
						listener.addContainsTextRule(range, text);
						break;
					case 1:
						listener.addNotContainsTextRule(range, text);
						break;
					case 2:
						listener.addBeginsWithTextRule(range, text);
						break;
					case 3:
						listener.addEndsWithTextRule(range, text);
						break;
				}
				break;
			case 0: // cell value is
				final int operator = getCellIsOperatorSpinner().getSelectedItemPosition();
				final String argument1 = getArgument1Text();

				// distinguish operator type
				// "between", "not between": use two numbers to compare
				// all others: use only one number to compare
				switch(operator)
				{
					case 0: // between
					{
						// The second field is read only for between and not between, and its
						// contents are ignored for every other operator.
						final String argument2 = getArgument2Text();
						listener.addCellIsBetweenRule(range, 1,
							argument1, argument2);
						break;
					}
					case 1: // not between
					{
						final String argument2 = getArgument2Text();
						listener.addCellIsBetweenRule(range, 9,
							argument1, argument2);
						break;
					}
					// For example, position 2 saves operator 4, which onStart maps back to
					// position 2.
					case 2:
						listener.addCellIsRule(range, 4, argument1);
						break;
					case 3:
						listener.addCellIsRule(range, 11, argument1);
						break;
					case 4:
						listener.addCellIsRule(range, 5, argument1);
						break;
					case 5:
						listener.addCellIsRule(range, 7, argument1);
						break;
					case 6:
						listener.addCellIsRule(range, 6, argument1);
						break;
					case 7:
						listener.addCellIsRule(range, 8, argument1);
						break;
				}
				break;
		}
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Shows only the operator spinner and argument fields the chosen rule kind needs.
		// INVISIBLE keeps each hidden view's space, so the layout does not shift when switching.
		final Spinner cellIsSpinner = getCellIsOperatorSpinner();
		final Spinner textSpinner = getTextOperatorSpinner();
		final Spinner dateSpinner = getDateOperatorSpinner();
		final EditText argument1Field = getArgument1Field();
		final TextView andText = getAndText();
		final EditText argument2Field = getArgument2Field();

		switch(position)
		{
			case 2: // date
				cellIsSpinner.setVisibility(View.INVISIBLE);
				textSpinner.setVisibility(View.INVISIBLE);
				dateSpinner.setVisibility(View.VISIBLE);

				argument1Field.setVisibility(View.INVISIBLE);
				andText.setVisibility(View.INVISIBLE);
				argument2Field.setVisibility(View.INVISIBLE);
				break;
			case 1: // text
				cellIsSpinner.setVisibility(View.INVISIBLE);
				textSpinner.setVisibility(View.VISIBLE);
				dateSpinner.setVisibility(View.INVISIBLE);

				argument1Field.setVisibility(View.VISIBLE);
				andText.setVisibility(View.INVISIBLE);
				argument2Field.setVisibility(View.INVISIBLE);
				break;
			case 0: // cell value is
				cellIsSpinner.setVisibility(View.VISIBLE);
				textSpinner.setVisibility(View.INVISIBLE);
				dateSpinner.setVisibility(View.INVISIBLE);

				argument1Field.setVisibility(View.VISIBLE);
				// Checks the current cell-value operator, so switching back to cell value shows
				// the second field again for between and not between. OperatorSelectionListener
				// handles later operator changes.
				switch(cellIsSpinner.getSelectedItemPosition())
				{
					case 0: // between
					case 1: // not between
						andText.setVisibility(View.VISIBLE);
						argument2Field.setVisibility(View.VISIBLE);
						break;
					default:
						andText.setVisibility(View.INVISIBLE);
						argument2Field.setVisibility(View.INVISIBLE);
						break;
				}
				break;
			default:
				// Positions 3 to 6 need no operator or argument, so every input is hidden.
				cellIsSpinner.setVisibility(View.INVISIBLE);
				textSpinner.setVisibility(View.INVISIBLE);
				dateSpinner.setVisibility(View.INVISIBLE);

				argument1Field.setVisibility(View.INVISIBLE);
				andText.setVisibility(View.INVISIBLE);
				argument2Field.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * Leaves visibility as the last selection set it.
	 */
	@Override
	public final void onNothingSelected(final AdapterView<?> parent) {
		// nop
	}

	/**
	 * Listens to operator selection changes.
	 */
	protected final class OperatorSelectionListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Also fires while the cell-value spinner is hidden. The rules spinner is checked
			// first, so an operator change cannot reveal the second field under another rule kind.
			final Spinner topSpinner = getRulesSpinner();
			final TextView andText = getAndText();
			final EditText argument2Field = getArgument2Field();

			if(topSpinner.getSelectedItemPosition() != 0)
			{
				// hide second argument if not using 'cell value is'
				andText.setVisibility(View.INVISIBLE);
				argument2Field.setVisibility(View.INVISIBLE);
				return;
			}

			// Positions 0 and 1 must stay between and not between, matching apply and
			// onItemSelected.
			switch(position)
			{
				case 0: // between
				case 1: // not between
					andText.setVisibility(View.VISIBLE);
					argument2Field.setVisibility(View.VISIBLE);
					break;
				default:
					andText.setVisibility(View.INVISIBLE);
					argument2Field.setVisibility(View.INVISIBLE);
					break;
			}
		}

		@Override
		public final void onNothingSelected(final AdapterView<?> parent) {
			// nop
		}
	}
}
