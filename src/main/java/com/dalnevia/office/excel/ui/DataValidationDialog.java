/*
 * Builds and runs a dialog for creating or editing a data validation rule on a sheet, then hands
 * the user's choices to a Listener. The constructor stores the sheet, the target range, an
 * optional existing validation and the listener. onCreate installs the form. onStart copies the
 * existing validation, or defaults when it is null, into the controls and attaches the change
 * listeners that keep the argument and message fields in step. The argument buttons hide the
 * dialog while the viewer runs an inline edit, and a callback writes the result back and shows the
 * dialog again. On OK, onClick converts each spinner position back into a rule code and reports
 * everything in one AddDataValidationCommand.Options.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.commands.AddDataValidationCommand;
import com.dalnevia.office.util.DialogUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.TimeZone;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

/**
 * A dialog that lets the user specify the parameters for a data validation check.
 *
 * Type spinner positions: 0 any value, 1 and 2 numbers, 3 list, 4 date, 5 time,
 * 6 text length, 7 formula. Operator spinner positions 0 and 1 take two arguments.
 */
public final class DataValidationDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Range the rule applies to; it is what the listener receives. Its a and b members are also
     * used when existing formulas are converted to text, and a null value blocks both prefilling
     * and the OK callback.
     */
    protected org.apache.poi.hssf.b.CellRangeAddress workbook;
    protected org.apache.poi.hssf.usermodel.HSSFSheet sheet;
    /**
     * Existing rule used to prefill the form; null means a new rule and every control gets its
     * default.
     */
    protected org.apache.poi.hssf.usermodel.DataValidations.DataValidation validation;

    /**
     * Receives the options on OK; if null, OK only closes the dialog.
     */
    protected Listener listener;
    
    /**
     * Held weakly so the dialog does not keep the viewer alive; every use must allow get() to
     * return null.
     */
    protected WeakReference<ExcelViewer> viewerRef;

    /**
     * Each accessor repeats findViewById on every call, so it returns null until onCreate has
     * installed the layout; the protected ones are the controls a subclass may read.
     */
    protected final Spinner getTypeSpinner() {
        return (Spinner) findViewById(R.id.excel_data_validation_types);
    }

    private CheckBox getInCellDropdownCheckBox() {
        return (CheckBox) findViewById(R.id.excel_data_validation_in_cell_dropdown);
    }

    protected final Spinner getOperatorSpinner() {
        return (Spinner) findViewById(R.id.excel_data_validation_operators);
    }

    private CheckBox getIgnoreBlankCheckBox() {
        return (CheckBox) findViewById(R.id.excel_data_validation_ignore_blank);
    }

    protected final EditText getArgument1Field() {
        return (EditText) findViewById(R.id.excel_data_validation_argument_1);
    }

    private Button getArgument1Button() {
        return (Button) findViewById(R.id.excel_data_validation_argument_1_button);
    }

    protected final EditText getArgument2Field() {
        return (EditText) findViewById(R.id.excel_data_validation_argument_2);
    }

    private Button getArgument2Button() {
        return (Button) findViewById(R.id.excel_data_validation_argument_2_button);
    }

    private CheckBox getShowErrorAlertCheckBox() {
        return (CheckBox) findViewById(R.id.excel_data_validation_show_error_alert);
    }

    private Spinner getErrorStyleSpinner() {
        return (Spinner) findViewById(R.id.excel_data_validation_error_styles);
    }

    private EditText getErrorTitleField() {
        return (EditText) findViewById(R.id.excel_data_validation_error_title);
    }

    private EditText getErrorMessageField() {
        return (EditText) findViewById(R.id.excel_data_validation_error_message);
    }

    private CheckBox getShowInputMessageCheckBox() {
        return (CheckBox) findViewById(R.id.excel_data_validation_show_input_message);
    }

    private EditText getInputTitleField() {
        return (EditText) findViewById(R.id.excel_data_validation_input_title);
    }

    private EditText getInputMessageField() {
        return (EditText) findViewById(R.id.excel_data_validation_input_message);
    }

    /**
     * The viewer must be non-null here, because its activity becomes the dialog's context; only a
     * weak reference to it is kept afterwards.
     */
    public DataValidationDialog(ExcelViewer viewer, org.apache.poi.hssf.usermodel.HSSFSheet sheet,
            org.apache.poi.hssf.b.CellRangeAddress workbook, org.apache.poi.hssf.usermodel.DataValidations.DataValidation validation, Listener listener) {
        super(viewer.activity);

        this.viewerRef = new WeakReference<ExcelViewer>(viewer);

        this.sheet = sheet;
        this.workbook = workbook;
        this.validation = validation;

        this.listener = listener;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the form into the dialog area
        final View container = inflater.inflate(R.layout.excel_data_validation_dialog, null);
        // View, title and buttons must be set before super.onCreate, because AlertDialog installs
        // its content inside that call and would not pick them up later.
        setView(container);

        // Set up the title and buttons of the dialog
        setTitle(R.string.excel_data_validation_title);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), this);

        // Keeps the soft keyboard closed when the dialog opens, even though onStart focuses the
        // type spinner; any failure here is ignored so the dialog still shows.
        try {
            final Window w = getWindow();
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Throwable ignore) {
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Turns a stored token array into the text shown in an argument field; a null or empty array
     * gives null, which leaves the field empty.
     */
    private String formulaToString(org.apache.poi.hssf.record.formula.Ptg[] ptgs) {
        // If there is something to convert, then go ahead and convert it
        if (ptgs != null && ptgs.length > 0) {
            String formula;
            org.apache.poi.hssf.usermodel.HSSFWorkbook book;

            // The tokens are first run through Ptg.c and ConditionalFormatWriter.a, with the
            // range's a and b, before anything is rendered.
            ptgs = org.apache.poi.hssf.record.formula.Ptg.c(ptgs);
            org.apache.poi.hssf.usermodel.ConditionalFormatWriter.a(ptgs, workbook.a, workbook.b);

            book = sheet.m();
            // A single scalar token is shown as a bare value without "=", so a rule comparing
            // against 5 prefills "5" rather than "=5".
            if (ptgs.length == 1 && ptgs[0] != null && ptgs[0] instanceof org.apache.poi.hssf.record.formula.ScalarConstantPtg) {
                org.apache.poi.hssf.record.formula.ScalarConstantPtg ptg = (org.apache.poi.hssf.record.formula.ScalarConstantPtg) ptgs[0];

                // A single value is shown as plain text, numbers formatted by the validation type
                if (ptg instanceof org.apache.poi.hssf.record.formula.NumberPtg) {
                    org.apache.poi.hssf.record.formula.NumberPtg numPtg = (org.apache.poi.hssf.record.formula.NumberPtg) ptg;
                    // Numeric tokens go through formatValue so they appear as a date, time or
                    // whole number, depending on the rule's o() value.
                    formula = formatValue(ptg, numPtg.a);
                } else if (ptg instanceof org.apache.poi.hssf.record.formula.IntPtg) {
                    org.apache.poi.hssf.record.formula.IntPtg intPtg = (org.apache.poi.hssf.record.formula.IntPtg) ptg;
                    formula = formatValue(ptg, intPtg.a);
                } else if (ptg instanceof org.apache.poi.hssf.record.formula.StringPtg) {
                    org.apache.poi.hssf.record.formula.StringPtg str = (org.apache.poi.hssf.record.formula.StringPtg) ptg;
                    formula = str.a;
                } else {
                    formula = ptg.d();
                }

                // An empty rendering counts as no value, so the caller clears the field.
                if (formula == null) return null;
                return (formula.length() > 0) ? formula : null;
            } else {
                // Anything else is shown as a formula
                formula = org.apache.poi.hssf.a.FormulaConverter.a(book, ptgs, true);
                // Multi-token or non-scalar formulas get a leading "=", so a rendering of A1+1
                // becomes "=A1+1"; a null or empty rendering is returned without the prefix.
                return (formula != null && formula.length() > 0) ? "=" + formula : formula;
            }
        }

        return null;
    }

    /**
     * Formats a number according to the same o() value that onStart maps to a type position. It
     * returns null if anything fails, including a viewer that has already been collected for the
     * date and time cases, so the field stays empty instead of the dialog failing.
     */
    private String formatValue(final org.apache.poi.hssf.record.formula.Ptg ptg, final double value) {
        String formatted = null;

        try {
            ExcelViewer viewer = viewerRef.get();

            // Value 6 is the one onStart shows as type position 5 (time), value 1 as position 4
            // (date), and values 5 and 7 as positions 6 and 1.
            switch (validation.o()) {
                case 6:
                    DateFormat timeFormat =
                            android.text.format.DateFormat.getTimeFormat(viewer.activity);
                    java.util.Date dateVal = HSSFDateUtil.a(value);

                    // Times are formatted in GMT, presumably matching how HSSFDateUtil.a builds
                    // the Date, so the device's own offset does not shift the displayed clock
                    // time.
                    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    formatted = timeFormat.format(dateVal);
                    break;
                case 1:
                    // Uses the workbook's format with index 14 to render the value as a date.
                    String format = org.apache.poi.hssf.usermodel.HSSFDataFormat.a((short) 14, viewer.workbook);
                    HSSFDataFormatter formatter = new HSSFDataFormatter();

                    formatted = formatter.a(0.0, 14, format, false).format(
                            HSSFDateUtil.a(value));
                    break;
                case 5:
                case 7:
                    // Casting truncates toward zero, so a stored 3.9 is shown as "3".
                    formatted = Integer.toString((int) value);
                    break;
                // Any other value falls back to the token's own text from d().
                default:
                    formatted = ptg.d();
                    break;
            }
        } catch (Throwable ignore) {
        }

        return formatted;
    }

    /**
     * Picks the label for the first argument from the type and operator spinner positions; both
     * are positions, not the codes stored in a rule.
     */
    private static int getArgumentLabel(final int type, final int operator) {
        int label;
        switch (type) {
            case 1:
            case 2:
                // Operator positions 2 and 3 compare against a single value, 5 and 7 give an upper
                // bound, and all others, including the two-argument positions 0 and 1, give a
                // lower bound. For example, type 4 with operator 5 labels the field "end date".
                switch (operator) {
                    case 2:
                    case 3:
                        label = R.string.excel_data_validation_argument_label_value;
                        break;
                    case 5:
                    case 7:
                        label = R.string.excel_data_validation_argument_label_maximum;
                        break;
                    default:
                        label = R.string.excel_data_validation_argument_label_minimum;
                        break;
                }
                break;
            // List type (position 3) ignores the operator, because its single field holds the
            // source.
            case 3:
                label = R.string.excel_data_validation_argument_label_source;
                break;
            case 4:
                switch (operator) {
                    case 2:
                    case 3:
                        label = R.string.excel_data_validation_argument_label_date;
                        break;
                    case 5:
                    case 7:
                        label = R.string.excel_data_validation_argument_label_end_date;
                        break;
                    default:
                        label = R.string.excel_data_validation_argument_label_start_date;
                        break;
                }
                break;
            case 5:
                switch (operator) {
                    case 2:
                    case 3:
                        label = R.string.excel_data_validation_argument_label_time;
                        break;
                    case 5:
                    case 7:
                        label = R.string.excel_data_validation_argument_label_end_time;
                        break;
                    default:
                        label = R.string.excel_data_validation_argument_label_start_time;
                        break;
                }
                break;
            case 6:
                switch (operator) {
                    case 2:
                    case 3:
                        label = R.string.excel_data_validation_argument_label_length;
                        break;
                    case 5:
                    case 7:
                        label = R.string.excel_data_validation_argument_label_maximum;
                        break;
                    default:
                        label = R.string.excel_data_validation_argument_label_minimum;
                        break;
                }
                break;
            // Position 0 and formula position 7 end up here, as does any unexpected position; only
            // position 7 ever shows the field.
            default:
                label = R.string.excel_data_validation_argument_label_formula;
                break;
        }

        return label;
    }

    /**
     * Label for the second field, which is only visible for the two-argument operator positions 0
     * and 1; time and date get end labels and every other type gets "maximum".
     */
    private static int getSecondArgumentLabel(final int type) {
        int label;
        switch (type) {
            case 5:
                label = R.string.excel_data_validation_argument_label_end_time;
                break;
            case 4:
                label = R.string.excel_data_validation_argument_label_end_date;
                break;
            default:
                label = R.string.excel_data_validation_argument_label_maximum;
                break;
        }

        return label;
    }

    /**
     * Shows, hides and labels the criteria controls for a type and operator pair. Controls are
     * made INVISIBLE rather than GONE, so they keep their space and the form does not change size
     * when the selection changes.
     */
    private void updateArgumentVisibility(final int type, final int operator) {
        // First, we need access to all of the fields
        CheckBox inCellDropdown = getInCellDropdownCheckBox();
        Spinner operators = getOperatorSpinner();
        CheckBox ignoreBlank = getIgnoreBlankCheckBox();
        TextView l1 = (TextView) findViewById(R.id.excel_data_validation_argument_1_label);
        EditText f1 = getArgument1Field();
        Button b1 = getArgument1Button();
        TextView l2 = (TextView) findViewById(R.id.excel_data_validation_argument_2_label);
        EditText f2 = getArgument2Field();
        Button b2 = getArgument2Button();

        // Types 0, 3 and 7 return early, so their result never depends on the operator position.
        switch (type) {
            // "Any value" has no criteria, so everything is hidden and the ignore-blank box is
            // disabled but keeps its checked state.
            case 0:
                inCellDropdown.setVisibility(View.INVISIBLE);
                operators.setVisibility(View.INVISIBLE);
                ignoreBlank.setEnabled(false);
                l1.setVisibility(View.INVISIBLE);
                f1.setVisibility(View.INVISIBLE);
                b1.setVisibility(View.INVISIBLE);
                l2.setVisibility(View.INVISIBLE);
                f2.setVisibility(View.INVISIBLE);
                b2.setVisibility(View.INVISIBLE);
                return;
            // List type is the only one that offers the in-cell dropdown, and it takes one source
            // argument.
            case 3:
                inCellDropdown.setVisibility(View.VISIBLE);
                operators.setVisibility(View.INVISIBLE);
                ignoreBlank.setEnabled(true);
                l1.setVisibility(View.VISIBLE);
                l1.setText(getArgumentLabel(type, operator));
                f1.setVisibility(View.VISIBLE);
                b1.setVisibility(View.VISIBLE);
                l2.setVisibility(View.INVISIBLE);
                f2.setVisibility(View.INVISIBLE);
                b2.setVisibility(View.INVISIBLE);
                return;
            // Formula type takes one argument and no operator.
            case 7:
                inCellDropdown.setVisibility(View.INVISIBLE);
                operators.setVisibility(View.INVISIBLE);
                ignoreBlank.setEnabled(true);
                l1.setVisibility(View.VISIBLE);
                l1.setText(getArgumentLabel(type, operator));
                f1.setVisibility(View.VISIBLE);
                b1.setVisibility(View.VISIBLE);
                l2.setVisibility(View.INVISIBLE);
                f2.setVisibility(View.INVISIBLE);
                b2.setVisibility(View.INVISIBLE);
                return;
            // Types that take an operator: show the operator spinner, then let the operator switch
            // below decide how many argument fields appear.
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                inCellDropdown.setVisibility(View.INVISIBLE);
                operators.setVisibility(View.VISIBLE);
                ignoreBlank.setEnabled(true);
                break;
            // An unknown type position changes nothing here, and falls through to the operator
            // switch.
            default:
                break;
        }

        // An operator outside 0 to 7, for example Spinner's INVALID_POSITION of -1, leaves the
        // argument fields as they were.
        switch (operator) {
            case 0:
            case 1:
                l1.setVisibility(View.VISIBLE);
                l1.setText(getArgumentLabel(type, operator));
                f1.setVisibility(View.VISIBLE);
                b1.setVisibility(View.VISIBLE);
                l2.setVisibility(View.VISIBLE);
                l2.setText(getSecondArgumentLabel(type));
                f2.setVisibility(View.VISIBLE);
                b2.setVisibility(View.VISIBLE);
                break;
            // Single-argument operators hide the second field; its text is kept and is still sent
            // on OK.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                l1.setVisibility(View.VISIBLE);
                l1.setText(getArgumentLabel(type, operator));
                f1.setVisibility(View.VISIBLE);
                b1.setVisibility(View.VISIBLE);
                l2.setVisibility(View.INVISIBLE);
                f2.setVisibility(View.INVISIBLE);
                b2.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Enables or disables the error style, title and message controls as a group, with their
     * labels, so the section looks disabled when no error alert is shown.
     */
    private void setErrorFieldsEnabled(final boolean enabled) {
        TextView errorStyleLabel = (TextView) findViewById(R.id.excel_data_validation_error_style_label);
        Spinner errorStyleSpinner = getErrorStyleSpinner();
        TextView errorTitleLabel = (TextView) findViewById(R.id.excel_data_validation_error_title_label);
        EditText errorTitleField = getErrorTitleField();
        TextView errorMsgLabel = (TextView) findViewById(R.id.excel_data_validation_error_message_label);
        EditText errorMsgField = getErrorMessageField();

        if (enabled) {
            errorStyleLabel.setEnabled(true);
            errorStyleSpinner.setEnabled(true);
            errorTitleLabel.setEnabled(true);
            errorTitleField.setEnabled(true);
            errorMsgLabel.setEnabled(true);
            errorMsgField.setEnabled(true);
        } else {
            errorStyleLabel.setEnabled(false);
            errorStyleSpinner.setEnabled(false);
            errorTitleLabel.setEnabled(false);
            errorTitleField.setEnabled(false);
            errorMsgLabel.setEnabled(false);
            errorMsgField.setEnabled(false);
        }
    }

    /**
     * Same as the error section, for the input title and message controls and their labels.
     */
    private void setInputFieldsEnabled(final boolean enabled) {
        TextView inputTitleLabel = (TextView) findViewById(R.id.excel_data_validation_input_title_label);
        EditText inputTitleField = getInputTitleField();
        TextView inputMsgLabel = (TextView) findViewById(R.id.excel_data_validation_input_message_label);
        EditText inputMsgField = getInputMessageField();

        if (enabled) {
            inputTitleLabel.setEnabled(true);
            inputTitleField.setEnabled(true);
            inputMsgLabel.setEnabled(true);
            inputMsgField.setEnabled(true);
        } else {
            inputTitleLabel.setEnabled(false);
            inputTitleField.setEnabled(false);
            inputMsgLabel.setEnabled(false);
            inputMsgField.setEnabled(false);
        }
    }

    /**
     * Fills every control from the validation, or from defaults when it is null. The whole body is
     * guarded, so a failure part way through leaves the remaining controls at their layout
     * defaults and without listeners.
     */
    @Override
    protected final void onStart() {
        // Runs after onCreate, so the layout is installed and the findViewById lookups succeed.
        try {
            super.onStart();

            // First, set up the rectangles of the three sections
            DataValidationLinearLayout container = (DataValidationLinearLayout)
                    findViewById(R.id.excel_data_validation_criteria_layout);
            container.setRectBackgroundColor(0x33888888);
            container.setRectBorderColor(0x88CACACA);
            container = (DataValidationLinearLayout)
                    findViewById(R.id.excel_data_validation_error_alert_layout);
            container.setRectBackgroundColor(0x33F85656);
            container.setRectBorderColor(0x88CACACA);
            container = (DataValidationLinearLayout)
                    findViewById(R.id.excel_data_validation_input_message_layout);
            container.setRectBackgroundColor(0x33568FF8);
            container.setRectBorderColor(0x88CACACA);

            // Now set all the initial values of the different controls
            Spinner typeSpinner = getTypeSpinner();
            // Maps the rule's o() value to a type spinner position; onClick applies the reverse
            // map. Unmapped values, including 4, show as position 0, which onClick turns back into
            // 4.
            int type = 0;
            if (validation != null) {
                switch (validation.o()) {
                    case 0:
                        type = 7;
                        break;
                    case 1:
                        type = 4;
                        break;
                    case 2:
                        type = 2;
                        break;
                    case 3:
                        type = 3;
                        break;
                    case 5:
                        type = 6;
                        break;
                    case 6:
                        type = 5;
                        break;
                    case 7:
                        type = 1;
                        break;
                    default:
                        type = 0;
                        break;
                }
            }
            // Passing false sets the selection without animation.
            typeSpinner.setSelection(type, false);
            typeSpinner.requestFocus();

            // A new rule starts with the in-cell dropdown checked.
            getInCellDropdownCheckBox().setChecked((validation == null) ? true : validation.r());

            Spinner operatorSpinner = getOperatorSpinner();
            // Maps m() to an operator position; onClick has the inverse table, so for example m()
            // value 6 shows at position 1 and is written back as 6. Unmapped values, including 0,
            // give position 0.
            int operator = 0;
            if (validation != null) {
                switch (validation.m()) {
                    case 1:
                        operator = 2;
                        break;
                    case 2:
                        operator = 4;
                        break;
                    case 3:
                        operator = 6;
                        break;
                    case 4:
                        operator = 5;
                        break;
                    case 5:
                        operator = 7;
                        break;
                    case 6:
                        operator = 1;
                        break;
                    case 7:
                        operator = 3;
                        break;
                }
            }
            operatorSpinner.setSelection(operator, false);

            getIgnoreBlankCheckBox().setChecked((validation == null) ? true : validation.s());

            EditText firstField = getArgument1Field();
            String value;
            // Existing formulas are only converted when range, sheet and validation are all
            // present, because formulaToString needs both the range and the sheet.
            if (workbook == null || sheet == null || validation == null) {
                value = null;
            } else {
                org.apache.poi.hssf.record.formula.Ptg[] ptgs = validation.d();

                value = formulaToString(ptgs);
            }
            // A null result leaves the field empty; otherwise the text is appended to whatever the
            // field already holds.
            if (value == null) {
                firstField.setText("");
            } else {
                firstField.append(value);
            }
            getArgument1Button().setOnClickListener(new Argument1ButtonListener());

            EditText secondField = getArgument2Field();
            if (workbook == null || sheet == null || validation == null) {
                value = null;
            } else {
                org.apache.poi.hssf.record.formula.Ptg[] ptgs = validation.e();

                value = formulaToString(ptgs);
            }
            if (value == null) {
                secondField.setText("");
            } else {
                secondField.append(value);
            }
            getArgument2Button().setOnClickListener(new Argument2ButtonListener());

            // Called directly with the initial positions so the fields match the loaded rule; the
            // spinner listeners are only attached after that.
            updateArgumentVisibility(type, operator);
            typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
            operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener());

            CheckBox showErrorAlert = getShowErrorAlertCheckBox();
            // New rules show the error alert by default, and the same flag sets the enabled state
            // of the error fields below.
            boolean showError = (validation == null) ? true : validation.k();
            showErrorAlert.setChecked(showError);

            Spinner errorStyleSpinner = getErrorStyleSpinner();
            // Error style mapping: j() value 0 shows at position 2, value 2 at position 1, and
            // anything else at position 0; onClick maps these back to 0, 2 and 1.
            if (validation == null) {
                type = 0;
            } else {
                switch (validation.j()) {
                    case 0:
                        type = 2;
                        break;
                    case 2:
                        type = 1;
                        break;
                    default:
                        type = 0;
                }
            }
            errorStyleSpinner.setSelection(type, false);

            EditText errorTitleField = getErrorTitleField();
            String title = (validation == null) ? null : validation.h();
            if (title == null) {
                errorTitleField.setText("");
            } else {
                errorTitleField.setText(title);
            }

            EditText errorMsgField = getErrorMessageField();
            String msg = (validation == null) ? null : validation.i();
            if (msg == null) {
                errorMsgField.setText("");
            } else {
                errorMsgField.setText(msg);
            }
            // Sets the initial enabled state explicitly, because the check listener is only
            // attached afterwards and does not fire for the setChecked call above.
            setErrorFieldsEnabled(showError);
            showErrorAlert.setOnCheckedChangeListener(new ErrorAlertCheckListener());

            CheckBox showInputMsg = getShowInputMessageCheckBox();
            showInputMsg.setChecked((validation == null) ? true : validation.l());

            EditText inputTitleField = getInputTitleField();
            title = (validation == null) ? null : validation.f();
            if (title == null) {
                inputTitleField.setText("");
            } else {
                inputTitleField.setText(title);
            }

            EditText inputMsgField = getInputMessageField();
            msg = (validation == null) ? null : validation.g();
            if (msg == null) {
                inputMsgField.setText("");
            } else {
                inputMsgField.setText(msg);
            }
            // Reads l() again instead of the checkbox, which was set from the same value just
            // above.
            setInputFieldsEnabled((validation == null) ? true : validation.l());
            showInputMsg.setOnCheckedChangeListener(new InputMessageCheckListener());

        } catch (Throwable ignore) {
        }
    }

    /**
     * Raw text of the first argument, with no parsing or trimming; an empty field gives "".
     */
    protected final String getArgument1Text() {
        EditText field = getArgument1Field();

        return field.getText().toString();
    }

    protected final String getArgument2Text() {
        EditText field = getArgument2Field();

        return field.getText().toString();
    }

    // Passes the entered settings to the listener when OK is pressed
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Any exception while collecting the options is swallowed, and the listener is then never
        // called. AlertDialog dismisses itself after either button in both cases.
        try {
            // Cancel, or a missing range or listener, closes the dialog without reporting
            // anything.
            if (which == DialogInterface.BUTTON_POSITIVE && workbook != null && listener != null) {
                AddDataValidationCommand.Options options = new AddDataValidationCommand.Options();

                // Converts the type position back into the rule code, the inverse of the table in
                // onStart; position 0, "any value", becomes 4.
                int type = getTypeSpinner().getSelectedItemPosition();
                switch (type) {
                    case 1:
                        type = 7;
                        break;
                    case 2:
                        type = 2;
                        break;
                    case 3:
                        type = 3;
                        break;
                    case 4:
                        type = 1;
                        break;
                    case 5:
                        type = 6;
                        break;
                    case 6:
                        type = 5;
                        break;
                    case 7:
                        type = 0;
                        break;
                    default:
                        type = 4;
                        break;
                }
                options.type = type;
                options.inCellDropdown = getInCellDropdownCheckBox().isChecked();

                Spinner operatorSpinner = getOperatorSpinner();
                // The variable type is reused for the operator code, the inverse of onStart's
                // operator table; for example position 4 becomes 2.
                type = operatorSpinner.getSelectedItemPosition();
                switch (type) {
                    case 1:
                        type = 6;
                        break;
                    case 2:
                        type = 1;
                        break;
                    case 3:
                        type = 7;
                        break;
                    case 4:
                        type = 2;
                        break;
                    case 5:
                        type = 4;
                        break;
                    case 6:
                        type = 3;
                        break;
                    case 7:
                        type = 5;
                        break;
                    default:
                        type = 0;
                        break;
                }
                options.operator = type;
                options.ignoreBlank = getIgnoreBlankCheckBox().isChecked();

                // Both argument texts are always sent, even when the selected type or operator
                // hides one of the fields.
                options.formula1 = getArgument1Text();
                options.formula2 = getArgument2Text();

                options.showErrorAlert = getShowErrorAlertCheckBox().isChecked();
                Spinner errorStylesSpinner = getErrorStyleSpinner();
                type = errorStylesSpinner.getSelectedItemPosition();
                // Error style position 1 becomes 2, position 2 becomes 0, and position 0 or
                // anything else becomes 1.
                switch (type) {
                    case 1:
                        type = 2;
                        break;
                    case 2:
                        type = 0;
                        break;
                    default:
                        type = 1;
                        break;
                }
                options.errorStyle = type;
                options.errorTitle = getErrorTitleField().getText().toString();
                options.errorMessage = getErrorMessageField().getText().toString();

                options.showInputMessage = getShowInputMessageCheckBox().isChecked();
                options.inputTitle = getInputTitleField().getText().toString();
                options.inputMessage = getInputMessageField().getText().toString();

                // The range passed in at construction is reported together with the options.
                listener.onValidationAdded(workbook, options);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Recomputes argument visibility whenever the type changes, pairing the new position with the
     * current operator position.
     */
    private final class TypeSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public final void onItemSelected(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            try {
                int operator = getOperatorSpinner().getSelectedItemPosition();
                updateArgumentVisibility(position, operator);
            } catch (Throwable ignore) {
            }
        }

        @Override
        public final void onNothingSelected(final AdapterView<?> parent) {
        }
    }

    private final class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public final void onItemSelected(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            try {
                // Show the second argument only for operators that take two values
                int type = getTypeSpinner().getSelectedItemPosition();
                // The current type is read from its spinner because this callback only gets the
                // operator's position.
                updateArgumentVisibility(type, position);
            } catch (Throwable ignore) {
            }
        }

        @Override
        public final void onNothingSelected(final AdapterView<?> parent) {
        }
    }

    // Listener to handle when the input message checkbox is changed
    private final class InputMessageCheckListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Toggles the input title and message controls to follow the checkbox.
         */
        public InputMessageCheckListener() {
            super();
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                setInputFieldsEnabled(isChecked);
            } catch (Throwable ignore) {
            }
        }
    }

    // Listener to enable or disable the error alert fields when the checkbox is changed
    private final class ErrorAlertCheckListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Toggles the error style, title and message controls to follow the checkbox.
         */
        public ErrorAlertCheckListener() {
            super();
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                setErrorFieldsEnabled(isChecked);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Starts an inline edit of the second argument in the viewer, seeded with the field's current
     * text; Argument2Callback gets the result.
     */
    private final class Argument2ButtonListener implements View.OnClickListener {

        public Argument2ButtonListener() {
            super();
        }

        @Override
        public final void onClick(View v) {
            try {
                Argument2Callback cb = new Argument2Callback();
                String formula = getArgument2Text();
                // Without a sheet, a workbook from sheet.m() or a live viewer, the click does
                // nothing and the dialog stays visible.
                org.apache.poi.hssf.usermodel.HSSFWorkbook wb = (sheet == null) ?
                        null : sheet.m();
                ExcelViewer viewer = (viewerRef == null) ?
                        null : viewerRef.get();
                int sheetNum;
                int type;
                boolean allowList;
                boolean assumeInput;

                if (wb != null && viewer != null) {
                    // wb.a(sheet) supplies the sheetNum argument for the inline edit.
                    sheetNum = wb.a(sheet);
                    type = getTypeSpinner().getSelectedItemPosition();
                    // For list type (position 3), allowList and assumeInput are both passed as
                    // false; every other type passes true for both.
                    allowList = (type != 3);
                    assumeInput = (type != 3);
                    viewer.startInlineEdit(sheetNum, cb, formula, allowList, assumeInput);
                    // hide() rather than dismiss() keeps this dialog and the state of its fields,
                    // so the callback can show the same instance again.
                    hide();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Receives the value typed or picked for the field in the formula bar, writes it into the
     * second field and shows the dialog again (the button hid it during the inline edit).
     */
    private final class Argument2Callback implements InlineEditor.ValueCallback {

        public Argument2Callback() {
            super();
        }

        @Override
        public final void onValue(String value) {
            // Replaces the whole field text with the edited value, then focuses that field once
            // the dialog is visible again.
            try {
                EditText field = getArgument2Field();

                field.setText(value);
                DialogUtils.showDialog(DataValidationDialog.this);
                field.requestFocus();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Same flow as Argument2ButtonListener, for the first argument field and Argument1Callback.
     */
    private final class Argument1ButtonListener implements View.OnClickListener {

        public Argument1ButtonListener() {
            super();
        }

        @Override
        public final void onClick(View v) {
            try {
                Argument1Callback cb = new Argument1Callback();
                String formula = getArgument1Text();
                org.apache.poi.hssf.usermodel.HSSFWorkbook wb = (sheet == null) ?
                        null : sheet.m();
                ExcelViewer viewer = (viewerRef == null) ?
                        null : viewerRef.get();
                int sheetNum;
                int type;
                boolean allowList;
                boolean assumeInput;

                if (wb != null && viewer != null) {
                    sheetNum = wb.a(sheet);
                    type = getTypeSpinner().getSelectedItemPosition();
                    allowList = (type != 3);
                    assumeInput = (type != 3);
                    viewer.startInlineEdit(sheetNum, cb, formula, allowList, assumeInput);
                    hide();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Writes the inline-edit result into the first field, replacing its text, then shows the
     * dialog again and focuses that field.
     */
    private final class Argument1Callback implements InlineEditor.ValueCallback {

        public Argument1Callback() {
            super();
        }

        @Override
        public final void onValue(String value) {
            try {
                EditText field = getArgument1Field();

                field.setText(value);
                DialogUtils.showDialog(DataValidationDialog.this);
                field.requestFocus();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Receives the chosen range and options only when OK is pressed with a range and a listener
     * present; it is not called on cancel or if collecting the values throws.
     */
    public interface Listener {

        void onValidationAdded(final org.apache.poi.hssf.b.CellRangeAddress cellRange, final AddDataValidationCommand.Options options);
    }
}
