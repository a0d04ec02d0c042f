package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevia.office.excel.R;

import java.util.Arrays;

/**
 * The common part of the protect and unprotect dialogs of sheets and workbooks: a password field,
 * with a second one to confirm it when protecting, and the check boxes of what the protection lets
 * users do, or what it locks (a set bit locks). OK hands the password (null
 * when empty; zeroed afterwards) and the bits to {@link #onConfirmed}; a confirmation that differs
 * keeps the dialog open.
 */
abstract class ProtectionPasswordDialog extends android.support.v7.app.AlertDialog
		implements View.OnClickListener {

	private final EditText passwordField;
	private final EditText confirmField;
	private final CheckBox[] optionBoxes;
	private final boolean checkedLocks;

	/**
	 * @param confirm whether the password is typed twice (protecting)
	 * @param options labels of the option bits, bit 0 first (null for none)
	 * @param lockedBits the option bits set at the start
	 * @param checkedLocks whether a checked box locks (the workbook's) or allows (the sheet's)
	 */
	ProtectionPasswordDialog(Context context, int title, boolean confirm, String[] options, int lockedBits,
			boolean checkedLocks) {
		super(context);
		this.checkedLocks = checkedLocks;
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad / 2, pad, 0);
		passwordField = addPasswordField(content, confirm ? R.string.excel_protect_password_optional
				: R.string.excel_protect_range_password_label);
		confirmField = confirm ? addPasswordField(content, R.string.excel_protect_password_reenter) : null;
		int count = options != null ? options.length : 0;
		optionBoxes = new CheckBox[count];
		if (count > 0) {
			TextView caption = new TextView(context);
			caption.setText(checkedLocks ? R.string.excel_protect_lock_label : R.string.excel_protect_allow_label);
			caption.setPadding(0, pad / 2, 0, 0);
			content.addView(caption);
		}
		for (int bit = 0; bit < count; bit++) {
			CheckBox box = new CheckBox(context);
			box.setText(options[bit]);
			box.setChecked(((lockedBits & (1 << bit)) != 0) == checkedLocks);
			content.addView(box);
			optionBoxes[bit] = box;
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(content);
		setView(scroll);
		setTitle(title);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener) null);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}

	private static EditText addPasswordField(LinearLayout parent, int label) {
		Context context = parent.getContext();
		TextView caption = new TextView(context);
		caption.setText(label);
		parent.addView(caption);
		EditText field = new EditText(context);
		field.setSingleLine(true);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		parent.addView(field);
		return field;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// OK checks the fields first: it dismisses only when they are right
		getButton(BUTTON_POSITIVE).setOnClickListener(this);
	}

	/** The option bits as the boxes stand (a set bit locks). */
	final int getLockedBits() {
		int bits = 0;
		for (int bit = 0; bit < optionBoxes.length; bit++) {
			if (optionBoxes[bit].isChecked() == checkedLocks) {
				bits |= 1 << bit;
			}
		}
		return bits;
	}

	private static char[] chars(EditText field) {
		Editable text = field.getText();
		int len = text.length();
		if (len == 0) {
			return null;
		}
		char[] chars = new char[len];
		text.getChars(0, len, chars, 0);
		return chars;
	}

	@Override
	public void onClick(View v) {
		char[] password = chars(passwordField);
		char[] again = confirmField != null ? chars(confirmField) : password;
		try {
			if (!Arrays.equals(password, again)) {
				Toast.makeText(getContext(), R.string.excel_protect_password_different_msg, Toast.LENGTH_LONG).show();
				return;
			}
			dismiss();
			onConfirmed(password, getLockedBits());
		} finally {
			if (password != null) {
				Arrays.fill(password, (char) 0);
			}
			if (again != null) {
				Arrays.fill(again, (char) 0);
			}
		}
	}

	/** OK with a confirmed password (null: none) and the option bits (a set bit locks). */
	abstract void onConfirmed(char[] password, int lockedBits);
}
