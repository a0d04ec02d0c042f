/*
 * Edits one protected range of a sheet: its title, its comma-separated list of cell ranges and an
 * optional password. The dialog is built either for a new range, prefilled with a selection
 * formula, or for an existing range. OK runs through onClick, which validates the title and ranges
 * and then either reports to the RangeListener or, for a non-empty password, opens
 * ProtectPasswordDialog with this dialog as its listener. onPasswordEntered repeats the same
 * checks, compares the confirmation against the field and then reports. Picking a range hides this
 * dialog while the viewer's selector runs, then shows it again with the picked formula appended.
 */
package com.dalnevia.office.excel.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.util.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public final class ProtectRangeDialog
	extends android.support.v7.app.AlertDialog
	implements View.OnClickListener, ProtectPasswordDialog.PasswordListener {

	/**
	 * Receives the outcome; ranges always holds at least one parsed address, since both submit
	 * paths stop on a null list.
	 */
	public static interface RangeListener {
		public void onRangeAdded(
			int sheet, String title, int visibility,
			ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges);
		public void onRangeUpdated(
			int sheet, String oldTitle, String newTitle,
			int visibility, org.apache.poi.hssf.usermodel.HashBytes existingPassword, String passwordCaption,
			org.apache.poi.hssf.usermodel.HashBytes currentPassword, long passwordHistory,
			ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges);
		public void onRangeDeleted(int sheet, String title);
	};

	/**
	 * For a new range; selection prefills the range field through formatRanges, which returns it
	 * unchanged when existingRange is null.
	 */
	public ProtectRangeDialog(
		ExcelViewer viewer, RangeListener listener,
		org.apache.poi.hssf.usermodel.HSSFSheet protection, String selection)
	{
		super(viewer.activity);
		this.viewerRef = new WeakReference<ExcelViewer>(viewer);
		this.listener = listener;
		this.protection = protection;
		this.existingRange = null;
		this.formula = selection;
	}

	/**
	 * For editing an existing range; the range field is filled from the range's own addresses
	 * instead of from a formula.
	 */
	public ProtectRangeDialog(
		ExcelViewer viewer, RangeListener listener,
		org.apache.poi.hssf.usermodel.HSSFSheet protection, org.apache.poi.hssf.usermodel.SheetProtection.ProtectedRange existingRange)
	{
		super(viewer.activity);
		this.viewerRef = new WeakReference<ExcelViewer>(viewer);
		this.listener = listener;
		this.protection = protection;
		this.existingRange = existingRange;
		this.formula = null;
	}

	/**
	 * Held weakly so the dialog does not keep the viewer alive; getViewer returns null once it is
	 * gone, and callers then stop.
	 */
	protected WeakReference<ExcelViewer> viewerRef;
	protected RangeListener listener;
	protected org.apache.poi.hssf.usermodel.HSSFSheet protection;
	protected org.apache.poi.hssf.usermodel.SheetProtection.ProtectedRange existingRange;
	/**
	 * True when the password is to be taken from the field; false keeps the existing range's
	 * stored password values. onStart sets it on every start.
	 */
	protected boolean usePassword = false;
	protected String formula;

	protected final ExcelViewer getViewer()
	{
		WeakReference<ExcelViewer> ref = viewerRef;
		return ref == null ? null : ref.get();
	}

	protected final EditText getPasswordField()
	{
		return (EditText) findViewById(R.id.excel_protect_password);
	}

	protected final Button getPasswordButton()
	{
		return (Button) findViewById(R.id.excel_protect_password_button);
	}

	private EditText getRangeTitleField()
	{
		return (EditText) findViewById(R.id.excel_protect_range_title);
	}

	protected final EditText getRangeField()
	{
		return (EditText) findViewById(R.id.excel_protect_range);
	}

	protected final void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		setView(LayoutInflater.from(context).inflate(R.layout.excel_protect_range_dialog, null));
		if (existingRange == null)
			setTitle(R.string.excel_protect_range_new_title);
		else
			setTitle(R.string.excel_protect_range_edit_title);
		// The buttons get null listeners here; onStart replaces the positive button's click
		// handler so that a failed check can return without the dialog closing.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
		try
		{
			// show the keyboard and resize the dialog for it
			getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		catch (Throwable ignore) {
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Gives the existing range's getPasswordHash value as the visibility passed to the listener
	 * when no new password is entered, or 0 for a new range.
	 */
	private int getExistingRangeType()
	{
		return existingRange == null ? 0 : existingRange.getPasswordHash();
	}

	protected final void onStart()
	{
		org.apache.poi.hssf.usermodel.SheetProtection.ProtectedRange range;
		try
		{
			super.onStart();
			getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);

			range = existingRange;

			EditText field = getPasswordField();
			field.setText("");

			Button pwdButton = getPasswordButton();
			// A new range always starts in password-entry mode; an existing range does so only
			// when k() is false. Otherwise the field is hidden and a button lets the user switch
			// to entering a new password.
			usePassword =
				range == null ||
				!range.k();

			if (usePassword)
			{
				// INVISIBLE keeps the hidden view's layout space, so swapping the button and the
				// field does not shift the dialog.
				pwdButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				field.setVisibility(View.INVISIBLE);

				pwdButton.setOnClickListener(new ShowPasswordClickListener());
			}

			EditText title = getRangeTitleField();
			String caption;
			if (range == null)
				caption = "";
			else
			{
				caption = range.getTitle();
				if (caption == null)
					caption = "";
			}
			title.setText(caption);

			EditText rangeField = getRangeField();
			// For a new range formatRanges hands back formula unchanged; for an existing one it
			// joins that range's addresses and ignores formula, which is null there anyway.
			caption = formula;
			org.apache.poi.hssf.usermodel.HSSFSheet protection = this.protection;
			if (protection != null)
			{
				org.apache.poi.hssf.usermodel.HSSFWorkbook workbook = protection.m();
				caption = formatRanges(existingRange, workbook, caption);
			}
			if (caption == null)
				rangeField.setText("");
			else
				rangeField.setText(caption);

			Button rangeButton = (Button) findViewById(R.id.excel_protect_range_button);
			rangeButton.setOnClickListener(new PickRangeClickListener());
		}
		catch (Throwable ignore)
		{
		}
	}

	private final class ShowPasswordClickListener
		implements View.OnClickListener {

		public final void onClick(View v)
		{
			try
			{
				// From now on both submit paths treat the field as the new password and pass null
				// hash values to onRangeUpdated.
				usePassword = true;
				EditText field = getPasswordField();
				Button button = getPasswordButton();
				button.setVisibility(View.INVISIBLE);
				field.setVisibility(View.VISIBLE);
				field.requestFocus();
			}
			catch (Throwable ignore) {
			}
		}
	}

	private final class PickRangeClickListener
		implements View.OnClickListener {

		public final void onClick(View view)
		{
			ExcelViewer viewer;
			try
			{
				viewer = getViewer();
				if (viewer == null)
					return;

				viewer.selectRangeForInput(new RangePickListener(), null, true, true, false);
				// Hiding rather than dismissing keeps the typed title and password;
				// RangePickListener shows this dialog again once a selection is made.
				hide();
			}
			catch (Throwable ignore) {
			}
		}
	}

	private final class RangePickListener
		implements RangeSelector.RangeSelectListener {

		@Override
		public final void onRangeSelected(String formula)
		{
			try
			{
				EditText field = getRangeField();
				// A picked formula is appended after ", " so parseRanges can split it from earlier
				// entries; an empty pick leaves the text as it is but still reshows the dialog.
				if (field != null && formula != null && formula.length() > 0)
				{
					int len = field.length();
					if (len <= 0)
						field.setText(formula);
					else
					{
						field.append(", ");
						field.append(formula);
					}
				}
				DialogUtils.showDialog(ProtectRangeDialog.this);
				field.requestFocus();
			}
			catch (Throwable ignore) {
			}
		}
	}

	private String getRangeTitle()
	{
		return getRangeTitleField().getText().toString();
	}

	/**
	 * Splits the field on commas and whitespace after an optional leading '=', and parses each
	 * piece; pieces that fail to parse are dropped, and null comes back when none parses. For
	 * "=A1:B2, C3": start moves to 1, the comma at 6 yields A1:B2 from 1..6, the space at 7 moves
	 * start to 8, and the tail 8..10 yields C3.
	 */
	private ArrayList<org.apache.poi.hssf.b.CellRangeAddress> parseRanges()
	{
		EditText field = getRangeField();
		String text = field.getText().toString();
		int len = text.length();
		if (len <= 0)
			return null;

		ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges = null;
		int start;
		int i = 0;
		if (text.charAt(0) == '=')
		{
			// skip leading '='
			i = 1;
		}

		start = i;
		while (i < len)
		{
			char c = text.charAt(i);
			// While start has caught up with i, separators only push start forward, so runs such
			// as ", " or leading spaces produce no empty piece.
			if (start >= i)
			{
				if (c == ',' || Character.isWhitespace(c))
					start = i + 1;
			}
			else if (c == ',' || Character.isWhitespace(c))
			{
				Selection selection = Selection.Parser.parse(text, start, i, null);
				start = i + 1;
				if (selection != null)
				{
					org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
					if (ranges == null)
						ranges = new ArrayList<org.apache.poi.hssf.b.CellRangeAddress>();
					ranges.add(ref);
				}
			}
			i++;
		}
		// The last piece has no separator after it and is parsed here.
		if (start < len)
		{
			Selection selection;
			if (start > 0)
				selection = Selection.Parser.parse(text, start, len, null);
			else
				selection = Selection.Parser.parse(text, 0, len, null);
			if (selection != null)
			{
				org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
				if (ranges == null)
					ranges = new ArrayList<org.apache.poi.hssf.b.CellRangeAddress>();
				ranges.add(ref);
			}
		}
		return ranges;
	}

	/**
	 * Copies the field into a temporary array, compares it with Arrays.equals and zeroes the copy.
	 * An empty field counts as null, so passing null checks that the field is empty.
	 */
	private boolean passwordMatches(char[] existingPassword)
	{
		char[] password = null;
		EditText field = getPasswordField();
		Editable edit = field.getText();
		int len = edit.length();
		if (len > 0)
		{
			password = new char[len];
			edit.getChars(0, len, password, 0);
		}

		boolean result = Arrays.equals(existingPassword, password);

		if (password != null)
			Arrays.fill(password, (char) 0);

		return result;
	}

	/**
	 * Accepts a name that starts with a letter or '_' and continues with letters, digits, '_' or
	 * '.'; "Area_1.b" passes, while "1st" and "my range" do not.
	 */
	private static boolean isValidName(String name)
	{
		if (name == null)
			return false;

		int len = name.length();
		if (len <= 0)
			return false;

		char c = name.charAt(0);
		if (c != '_' && !Character.isLetter(c))
			return false;

		// check for only valid name characters
		for (int i = 1;
			i < len;
			i++)
		{
			c = name.charAt(i);
			if (c == '_' || c == '.')
				continue;

			if (Character.isLetterOrDigit(c))
				continue;

			// not a valid name
			return false;
		}

		return true;
	}

	/**
	 * With no sheet or no B() result the title is treated as unused; otherwise a non-negative
	 * b(title) counts as taken.
	 */
	private boolean nameExists(String title)
	{
		org.apache.poi.hssf.usermodel.HSSFSheet sheet = protection;
		if (sheet == null)
			return false;

		org.apache.poi.hssf.usermodel.SheetProtection ranges = sheet.B();
		if (ranges == null)
			return false;

		return ranges.b(title) >= 0;
	}

	/**
	 * Every validation failure returns before dismiss, leaving the dialog open with a toast. The
	 * title has to be unused only when adding a new range, so an edit may keep its own title.
	 */
	public final void onClick(View v)
	{
		boolean dismissDialog = false;
		try
		{
			RangeListener listener = this.listener;
			if (listener == null)
				dismissDialog = true;
			else
			{
				int sheet = getSheetIndex(protection);
				String title = getRangeTitle();
				if (!isValidName(title))
				{
					Toast.makeText(getContext(), R.string.excel_invalid_name, Toast.LENGTH_LONG).show();
					return;
				}
				org.apache.poi.hssf.usermodel.SheetProtection.ProtectedRange existingRange = this.existingRange;
				if (existingRange == null && nameExists(title))
				{
					Toast.makeText(getContext(), R.string.excel_name_exists, Toast.LENGTH_LONG).show();
					return;
				}

				ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges = parseRanges();
				if (ranges == null)
				{
					// didn't enter anything valid into the ranges area
					Toast.makeText(getContext(), R.string.excel_protect_range_invalid_msg, Toast.LENGTH_LONG).show();
					return;
				}

				int visibility;
				if (usePassword)
				{
					// a non-empty password has to be confirmed first
					if (!passwordMatches(null))
					{
						// wait to dismiss the dialog until after the password check

						ExcelViewer viewer = getViewer();
						Context context = viewer == null ? null : viewer.activity;
						if (context == null)
							context = getContext();
						// This dialog is the listener, so the confirmation comes back through
						// onPasswordEntered while this dialog stays open behind it.
						Dialog dialog = new ProtectPasswordDialog(context, this);
						DialogUtils.showDialog(dialog);
						return;
					}
					// Reached only with an empty field, so an empty password is reported as
					// visibility 0 without any confirmation.
					visibility = 0;
				}
				else
				{
					visibility = getExistingRangeType();
				}
				if (existingRange == null)
				{
					listener.onRangeAdded(sheet, title, visibility, ranges);
				}
				else
				{
					String oldTitle = existingRange.getTitle();
					org.apache.poi.hssf.usermodel.HashBytes existingPassword;
					String passwordCaption;
					org.apache.poi.hssf.usermodel.HashBytes currentPassword;
					long passwordHistory;
					if (usePassword)
					{
						// Null hashes, a null algorithm name and a spin count of -1 go to the
						// listener when a new password replaces the old one.
						existingPassword = null;
						passwordCaption = null;
						currentPassword = null;
						passwordHistory = -1L;
					}
					else
					{
						// Without a new password, the values from getHashValue(), getAlgorithmName(), getSaltValue() and getSpinCount() are passed
						// back unchanged.
						existingPassword = existingRange.getHashValue();
						passwordCaption = existingRange.getAlgorithmName();
						currentPassword = existingRange.getSaltValue();
						passwordHistory = existingRange.getSpinCount();
					}
					listener.onRangeUpdated(
						sheet, oldTitle, title, visibility,
						existingPassword, passwordCaption, currentPassword, passwordHistory,
						ranges);
				}
				dismissDialog = true;
			}
			if (dismissDialog)
				dismiss();
		}
		catch (Throwable ignore) {
		}
	}

	/**
	 * Runs when ProtectPasswordDialog confirms. It repeats every check from onClick because the
	 * title and ranges are read again from this dialog's fields, which the user may have changed.
	 */
	@Override
	public final void onPasswordEntered(char[] password)
	{
		boolean dismissDialog = false;
		try
		{
			// Turning an empty array into null makes it compare equal to an empty field in
			// passwordMatches.
			if (password != null && password.length <= 0)
				password = null;
			RangeListener listener = this.listener;
			if (listener == null)
				dismissDialog = true;
			else
			{
				int sheet = getSheetIndex(protection);
				String title = getRangeTitle();
				if (!isValidName(title))
				{
					Toast.makeText(getContext(), R.string.excel_invalid_name, Toast.LENGTH_LONG).show();
					return;
				}
				org.apache.poi.hssf.usermodel.SheetProtection.ProtectedRange existingRange = this.existingRange;
				if (existingRange == null && nameExists(title))
				{
					Toast.makeText(getContext(), R.string.excel_name_exists, Toast.LENGTH_LONG).show();
					return;
				}

				ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges = parseRanges();
				if (ranges == null)
				{
					// didn't enter anything valid into the ranges area
					Toast.makeText(getContext(), R.string.excel_protect_range_invalid_msg, Toast.LENGTH_LONG).show();
					return;
				}

				int visibility;
				if (usePassword)
				{
					// the confirmation has to match the entered password
					if (!passwordMatches(password))
					{
						Toast.makeText(getContext(), R.string.excel_protect_password_different_msg, Toast.LENGTH_LONG).show();
						return;
					}
					// Unlike onClick, the visibility here comes from the confirmed characters,
					// which ProtectPasswordDialog zeroes only after this method returns.
					visibility = org.apache.poi.hssf.usermodel.WorkbookProtection.a(password);
				}
				else
				{
					visibility = getExistingRangeType();
				}
				if (existingRange == null)
				{
					listener.onRangeAdded(sheet, title, visibility, ranges);
				}
				else
				{
					String oldTitle = existingRange.getTitle();
					org.apache.poi.hssf.usermodel.HashBytes existingPassword;
					String passwordCaption;
					org.apache.poi.hssf.usermodel.HashBytes currentPassword;
					long passwordHistory;
					// Same choice as in onClick: nulls and -1 when a new password is set,
					// otherwise the existing range's values.
					if (usePassword)
					{
						existingPassword = null;
						passwordCaption = null;
						currentPassword = null;
						passwordHistory = -1L;
					}
					else
					{
						existingPassword = existingRange.getHashValue();
						passwordCaption = existingRange.getAlgorithmName();
						currentPassword = existingRange.getSaltValue();
						passwordHistory = existingRange.getSpinCount();
					}
					listener.onRangeUpdated(
						sheet, oldTitle, title, visibility,
						existingPassword, passwordCaption, currentPassword, passwordHistory,
						ranges);
				}
				dismissDialog = true;
			}
			if (dismissDialog)
				dismiss();
		}
		catch (Throwable ignore) {
		}
	}

	/**
	 * Gives -1 when there is no sheet or m() yields no workbook, otherwise wb.a(sheet); callers
	 * pass the result on as the sheet argument of the listener.
	 */
	public static int getSheetIndex(org.apache.poi.hssf.usermodel.HSSFSheet sheet)
	{
		if (sheet == null)
			return -1;

		org.apache.poi.hssf.usermodel.HSSFWorkbook wb = sheet.m();
		if (wb == null)
			return -1;

		return wb.a(sheet);
	}

	/**
	 * Joins the range's addresses as text with ", " between them, skipping null or empty entries,
	 * so a range holding A1:B2 and D4 gives "A1:B2, D4". formulaDefault comes back when range or
	 * workbook is null or i() is not positive; "" comes back when every entry is skipped.
	 */
	public static String formatRanges(
		org.apache.poi.hssf.usermodel.SheetProtection.ProtectedRange range,
		org.apache.poi.hssf.usermodel.HSSFWorkbook workbook, String formulaDefault)
	{
		if (range == null)
			return formulaDefault;
		if (workbook == null)
			return formulaDefault;

		int count = range.i();
		if (count <= 0)
			return formulaDefault;

		StringBuilder sb = null;
		for (int index = 0;
			index < count;
			index++)
		{
			org.apache.poi.hssf.b.CellRangeAddress ref = range.b(index);
			if (ref == null)
				continue;

			String text = org.apache.poi.hssf.b.CellRangeAddressBase.a(ref, workbook, false, false);
			if (text == null || text.length() <= 0)
				continue;

			if (sb == null)
				sb = new StringBuilder(text);
			else
			{
				sb.append(", ");
				sb.append(text);
			}
		}
		if (sb == null)
			return "";

		return sb.toString();
	}
}
