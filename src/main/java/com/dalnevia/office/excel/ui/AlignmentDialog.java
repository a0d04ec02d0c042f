/*
 * Builds a format dialog in code: spinners, check boxes and number fields are set from a cell
 * style, and OK writes the chosen values back. The style is edited in place and handed to
 * viewer.commit. When the merge box ends in a state other than the one it started in, the table's
 * cells are merged or split. Cancel changes nothing.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.tableView.TableView;

/**
 * Format cells, alignment: horizontal and vertical alignment, wrap text, indent, rotation and merge
 * cells, filled from the selection's style. OK applies the alignment to the selection (the style's
 * other parts stay) and merges or splits the cells when the merge box changed.
 */
public class AlignmentDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {

	private final ExcelViewer viewer;
	private final org.apache.poi.hssf.usermodel.HSSFCellStyle style;
	private final Spinner horizontal;
	private final Spinner vertical;
	private final CheckBox wrap;
	private final EditText indent;
	private final EditText rotation;
	private final CheckBox merge;
	/**
	 * The merge box's starting state, kept so that OK acts only when the user toggled it.
	 */
	private final boolean merged;

	/**
	 * @param anyMerged some selected cell lies in a merged region
	 * @param anyUnmerged some selected cell lies in none (the merge box starts checked only when all do)
	 * @param allowMerge the merge box may be changed (false when the selection holds locked cells)
	 */
	public AlignmentDialog(ExcelViewer viewer, Context context, org.apache.poi.hssf.usermodel.HSSFCellStyle style,
			boolean anyMerged, boolean anyUnmerged, boolean allowMerge) {
		super(context);
		this.viewer = viewer;
		this.style = style;
		// These flag calls on the style come before any field is filled, so they also apply when
		// the dialog is cancelled.
		style.a(false);
		style.b(false);
		style.e(false);
		style.h(false);
		style.i(false);
		style.g(true);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// A padding of 16 dp turned into pixels at the screen's density.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad / 2, pad, 0);
		horizontal = addSpinner(layout, R.string.excel_alignment_horizontal, R.array.excel_horizontal_alignments, style.k());
		horizontal.setId(R.id.excel_alignment_horizontal);
		vertical = addSpinner(layout, R.string.excel_alignment_vertical, R.array.excel_vertical_alignments, style.m());
		vertical.setId(R.id.excel_alignment_vertical);
		wrap = new CheckBox(context);
		wrap.setId(R.id.excel_alignment_wrap);
		wrap.setText(R.string.excel_wrap_text);
		wrap.setChecked(style.l());
		layout.addView(wrap);
		indent = addNumber(layout, R.string.excel_alignment_indent, style.o(), false);
		short stored = style.n();
		// Stored angles from 91 to 180 are shown as negatives, e.g. 135 becomes 90 - 135 = -45,
		// and a stored 255 is shown as 0.
		rotation = addNumber(layout, R.string.excel_alignment_rotation, stored > 90 && stored <= 180 ? 90 - stored : stored == 255 ? 0 : stored, true);
		merged = anyMerged && !anyUnmerged;
		merge = new CheckBox(context);
		merge.setText(R.string.excel_alignment_merge);
		merge.setChecked(merged);
		merge.setEnabled(allowMerge);
		layout.addView(merge);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);
		setView(scroll);
		setTitle(R.string.format_alignment_menu);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
	}

	/**
	 * Returns the layout's context so that the caller can build the next widget with it.
	 */
	private static Context addLabel(LinearLayout layout, int label) {
		TextView text = new TextView(layout.getContext());
		text.setText(label);
		layout.addView(text);
		return layout.getContext();
	}

	private Spinner addSpinner(LinearLayout layout, int label, int items, int selected) {
		Context context = addLabel(layout, label);
		Spinner spinner = new Spinner(context);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item,
				context.getResources().getTextArray(items));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// A position outside the item list leaves the spinner on its first item.
		if (selected >= 0 && selected < adapter.getCount()) {
			spinner.setSelection(selected);
		}
		layout.addView(spinner);
		return spinner;
	}

	private EditText addNumber(LinearLayout layout, int label, int value, boolean signed) {
		Context context = addLabel(layout, label);
		EditText field = new EditText(context);
		field.setInputType(InputType.TYPE_CLASS_NUMBER | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
		field.setText(String.valueOf(value));
		layout.addView(field);
		return field;
	}

	private static int parse(EditText field, int min, int max) {
		try {
			// Out-of-range input is clamped, e.g. an indent of 20 becomes 15; empty or non-numeric
			// text gives 0, which lies inside both ranges used here.
			return Math.max(min, Math.min(max, Integer.parseInt(field.getText().toString().trim())));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The negative button and any other choice return without touching the style.
		if (which != BUTTON_POSITIVE) {
			return;
		}
		style.b((short) horizontal.getSelectedItemPosition());
		style.c((short) vertical.getSelectedItemPosition());
		style.f(wrap.isChecked());
		style.e((short) parse(indent, 0, 15));
		int degrees = parse(rotation, -90, 90);
		// stored as 0..90 up and 91..180 down; a vertical text (255) left at 0 stays vertical
		if (!(style.n() == 255 && degrees == 0)) {
			// Negatives go back to the 91..180 form, so -45 is stored as 90 - (-45) = 135, the
			// reverse of the mapping in the constructor.
			style.d((short) (degrees < 0 ? 90 - degrees : degrees));
		}
		// The style is committed before any merge or split, so both act on the same selection.
		viewer.commit(style);
		if (merge.isChecked() != merged) {
			TableView table = viewer.getTableView();
			// Without a table view the alignment still applies, but the merge change is dropped.
			if (table != null) {
				table.mergeOrSplitCells(merge.isChecked());
			}
		}
	}
}
