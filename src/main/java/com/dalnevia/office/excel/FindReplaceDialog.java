package com.dalnevia.office.excel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


/**
 * The find and replace dialog of the spreadsheet viewer: the text to find, its replacement and the
 * three options (match case, whole cell, in formulas). It only collects them: the button pressed is
 * kept in {@link #mode} (0 find next, 1 replace all, -1 closed) and the viewer's dismiss listener
 * runs the search. In text-box mode (a text box being edited) the cell options are hidden.
 */
public class FindReplaceDialog extends android.support.v7.app.AlertDialog {

	/** The button that closed the dialog: 0 find, 1 replace all, -1 neither. */
	public int mode = -1;

	private final boolean textMode;
	private EditText findField;
	private EditText replaceField;
	private CheckBox matchCaseBox;
	private CheckBox wholeCellBox;
	private CheckBox formulasBox;

	public FindReplaceDialog(Activity activity, boolean textMode) {
		super(activity);
		this.textMode = textMode;
		Context context = activity;
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad / 2, pad, 0);
		findField = addField(content, R.string.excel_find_label, R.id.excel_find_text);
		replaceField = addField(content, R.string.excel_replace_label, R.id.excel_replace_text);
		matchCaseBox = addBox(content, R.string.excel_find_match_case);
		wholeCellBox = addBox(content, R.string.excel_find_whole_cell);
		formulasBox = addBox(content, R.string.excel_find_in_formulas);
		if (textMode) {
			// a text box holds plain text: no cells to match whole, no formulas
			wholeCellBox.setVisibility(View.GONE);
			formulasBox.setVisibility(View.GONE);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(content);
		setView(scroll);
		setTitle(R.string.excel_find_replace_title);
		setButton(BUTTON_POSITIVE, context.getString(R.string.excel_find_next), new ModeClick(0));
		setButton(BUTTON_NEUTRAL, context.getString(R.string.excel_replace_all), new ModeClick(1));
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), new ModeClick(-1));
	}

	private static EditText addField(LinearLayout parent, int label, int id) {
		Context context = parent.getContext();
		TextView caption = new TextView(context);
		caption.setText(label);
		parent.addView(caption);
		EditText field = new EditText(context);
		field.setId(id);
		caption.setLabelFor(id);
		field.setSingleLine(true);
		field.setInputType(InputType.TYPE_CLASS_TEXT);
		parent.addView(field);
		return field;
	}

	private static CheckBox addBox(LinearLayout parent, int label) {
		CheckBox box = new CheckBox(parent.getContext());
		box.setText(label);
		parent.addView(box);
		return box;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// the dialog is kept and shown again: each showing starts with no button pressed
		mode = -1;
		findField.requestFocus();
		findField.selectAll();
	}

	public final boolean isTextMode() {
		return textMode;
	}

	public final EditText getFindField() {
		return findField;
	}

	public final EditText getReplaceField() {
		return replaceField;
	}

	public final CheckBox getMatchCaseBox() {
		return matchCaseBox;
	}

	public final CheckBox getWholeCellBox() {
		return wholeCellBox;
	}

	public final CheckBox getFormulasBox() {
		return formulasBox;
	}

	/** Sets or clears the bits of mask in flags. */
	public static int setFlag(int flags, int mask, boolean on) {
		return on ? flags | mask : flags & ~mask;
	}

	private final class ModeClick implements DialogInterface.OnClickListener {
		private final int buttonMode;

		ModeClick(int buttonMode) {
			this.buttonMode = buttonMode;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mode = buttonMode;
		}
	}
}
