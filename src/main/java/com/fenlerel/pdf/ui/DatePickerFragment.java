/*
 * Shows a date picker dialog for a PDF text field whose keystroke script is a date formatter, and
 * writes the chosen date back in that script's format. fromAnnotation extracts the format string
 * and the field's current value into arguments. onCreateDialog parses the value by the order of
 * 'y', 'm' and 'd' in the format, falling back to today. Set renders the picker's date through
 * formatPart and passes it to the DocumentHost, Reset passes an empty string, and dismissal
 * notifies the host.
 */
package com.fenlerel.pdf.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.fenlerel.pdf.R;
import com.fenlerel.pdf.actions.PDFAction;
import com.fenlerel.pdf.actions.PDFActionJS;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFTextFormField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

	/**
	 * month is zero-based, as Calendar and DatePicker use it.
	 */
	int year;
	int month;
	int day;
	DatePicker picker;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String date = null;
		String dateFormat = null;
		// A recreated dialog restores the date saved in onSaveInstanceState instead of parsing the
		// field again.
		if (savedInstanceState != null) {
			year = savedInstanceState.getInt("DatePickerFragment.Year");
			month = savedInstanceState.getInt("DatePickerFragment.Mont");
			day = savedInstanceState.getInt("DatePickerFragment.Day");
		} else {
			Calendar c = null;

			date = getArguments().getString("DatePickerFragment.Date");
			dateFormat = getArguments().getString("DatePickerFragment.Format");

			// These hold the index into the numeric parts for each field. The first 'y', 'm' and
			// 'd' in the format get indexes in order of appearance, and repeated letters are
			// skipped; for example "mm/dd/yyyy" gives mo=0, dm=1, ye=2.
			int dm = -1, mo = -1, ye = -1;
			int i = 0;
			if (date != null) {
				for (int j = 0; j < dateFormat.length(); ++j) {
					char ch = dateFormat.charAt(j);
					switch (ch) {
						case 'y':
							if (ye < 0) {
								ye = i++;
							}
							break;
						case 'm':
							if (mo < 0) {
								mo = i++;
							}
							break;
						case 'd':
							if (dm < 0) {
								dm = i++;
							}
							break;
						default:
							break;
					}
				}
			}
			ArrayList<Integer> parts = null;
			if (date != null) {
				parts = new ArrayList<Integer>();
				boolean newPart = false;
				// Splits the value into runs of digits, and any other character ends a run:
				// "3/7/2021" gives [3, 7, 2021].
				for (i = 0; i < date.length(); ++i) {
					char ch = date.charAt(i);
					if (ch >= '0' && ch <= '9') {
						if (!newPart) {
							parts.add(ch - '0');
							newPart = true;
						} else {
							parts.set(parts.size() - 1, parts.get(parts.size() - 1) * 10 + ch - '0');
						}
					} else {
						newPart = false;
					}
				}
				if (parts.size() <= 0) {
					parts = null;
				}
			}
			int day = -1, month = -1, year = -1;
			if (parts != null && ye >= 0 && ye < parts.size()) {
				year = parts.get(ye);
				// Two-digit years are read as 2000 onward, so 21 becomes 2021.
				if (year < 100) {
					year += 2000;
				}
				if (mo >= 0 && mo < parts.size()) {
					month = parts.get(mo);
					// A format without 'd' leaves dm at -1, and the day then defaults to 1.
					if (month > 0 && month <= 12 && dm < parts.size()) {
						day = dm >= 0 ? parts.get(dm) : 1;
						if (day > 0 && day <= 31) {
							switch (month) {
								case 2:
									// February allows day 29 only in leap years: 2024 passes, 1900
									// fails the century rule and 2000 passes the 400 rule. Any
									// rejected date leaves c null.
									if (day <= 29 && (day != 29 || (year % 400) == 0 || ((year % 4) == 0 && (year % 100) != 0))) {
										c = new GregorianCalendar(year, month - 1, day);
									}
									break;
								case 4:
								case 6:
								case 9:
								case 11:
									if (day <= 30) {
										c = new GregorianCalendar(year, month - 1, day);
									}
									break;
								default:
									c = new GregorianCalendar(year, month - 1, day);
									break;
							}
						}
					}
				}
			}
			// Missing, unparsable or impossible values fall back to the current date.
			if (c == null) {
				c = Calendar.getInstance();
			}
			this.year = c.get(Calendar.YEAR);
			this.month = c.get(Calendar.MONTH);
			this.day = c.get(Calendar.DAY_OF_MONTH);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		picker = new DatePicker(getActivity());
		picker.init(year, month, day, this);
		// Below Lollipop the title shows the selected date, and onDateChanged keeps it current.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			builder.setTitle(formatDate());
		}
		builder.setView(picker);
		builder.setPositiveButton(R.string.pdf_date_picker_dialog_set_button, this);
		builder.setNeutralButton(R.string.pdf_date_picker_dialog_reset_button, this);
		builder.setNegativeButton(R.string.pdf_date_picker_dialog_cancel_button, this);
		AlertDialog d = builder.create();
		// Dismissal also notifies the host; see onDismiss.
		d.setOnDismissListener(this);
		d.setCanceledOnTouchOutside(true);
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		d.getWindow().setDimAmount(0.7f);
		return d;
	}

	private String formatDate() {
		GregorianCalendar calendar = new GregorianCalendar(year, month, day);
		return DateUtils.formatDateTime(getActivity(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		syncFromPicker();
		outState.putInt("DatePickerFragment.Day", day);
		outState.putInt("DatePickerFragment.Mont", month);
		outState.putInt("DatePickerFragment.Year", year);
	}

	@Override
	public void onDateChanged(DatePicker datePicker, int selectedYear, int monthOfYear, int dayOfMonth) {
		month = monthOfYear;
		year = selectedYear;
		day = dayOfMonth;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getDialog().setTitle(formatDate());
		}
	}

	/**
	 * Renders one run of a repeated format character. A length of 2 zero-pads y, m and d. 'y' with
	 * any other length gives four digits, while 'm' and 'd' stay unpadded. Any other character is
	 * repeated len times, and the initial '\0' run has length zero, so it yields "".
	 */
	private static String formatPart(char part, int len, int year, int month, int day) {
		String d;
		switch (part) {
			case '\0':
				d = "";
				while (len-- > 0) {
					d += part;
				}
				break;
			case 'y':
				if (len == 2) {
					d = String.format("%02d", year % 100);
				} else {
					d = String.format("%04d", year);
				}
				break;
			case 'm':
				if (len == 2) {
					// month is zero-based, so 1 is added for display.
					d = String.format("%02d", month + 1);
				} else {
					d = String.format("%d", month + 1);
				}
				break;
			case 'd':
				if (len == 2) {
					d = String.format("%02d", day);
				} else {
					d = String.format("%d", day);
				}
				break;
			default:
				d = "";
				while (len-- > 0) {
					d += part;
				}
				break;
		}
		return d;
	}

	public static DatePickerFragment fromAnnotation(Annotation annotation) {
		if (!(annotation instanceof WidgetAnnotation)) {
			return null;
		}
		WidgetAnnotation widget = (WidgetAnnotation) annotation;
		PDFFormField field = widget.getField();
		if (!(field instanceof PDFTextFormField)) {
			return null;
		}
		PDFAction action = field.getKeystrokeAction();
		if (!(action instanceof PDFActionJS)) {
			return null;
		}
		PDFActionJS jsAction = (PDFActionJS) action;
		String actionScript = jsAction.getScript();
		if (actionScript == null) {
			return null;
		}
		// The whole script must match. Group 1 is the quoted second argument of FCDate_Keystroke.
		Pattern regex = Pattern
				.compile("FCDate_Keystroke\\(.*?,\\s*?['\"](.*?)['\"][\\s*;]?\\)\\s*?");
		Matcher matcher = regex.matcher(actionScript);
		if (matcher.matches()) {
			String dateFormat = matcher.group(1);
			DatePickerFragment picker = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putString("DatePickerFragment.Format", dateFormat);
			args.putString("DatePickerFragment.Date", ((PDFTextFormField) field).getValue());
			picker.setArguments(args);
			return picker;
		}
		// The second accepted form: group 1 is the single quoted argument of AFDate_KeystrokeEx.
		regex = Pattern
				.compile("AFDate_KeystrokeEx\\(\\s*?['\"](.*?)['\"]\\s*?\\)[\\s;]*?");
		matcher = regex.matcher(actionScript);
		if (matcher.matches()) {
			String dateFormat = matcher.group(1);
			DatePickerFragment picker = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putString("DatePickerFragment.Format", dateFormat);
			args.putString("DatePickerFragment.Date", ((PDFTextFormField) field).getValue());
			picker.setArguments(args);
			return picker;
		}
		return null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		DocumentActivity activity = Utils.getDocumentActivity(getActivity());
		if (activity == null)
			return;
		((DocumentHost) activity).onDatePickerDismissed();
	}

	/**
	 * Copies the picker's current date into the fields, before state is saved and before
	 * formatting.
	 */
	private void syncFromPicker() {
		year = picker.getYear();
		month = picker.getMonth();
		day = picker.getDayOfMonth();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				String dateFormat = getArguments().getString("DatePickerFragment.Format");
				char part;
				int len;
				String formattedDate;
				syncFromPicker();
				part = '\0';
				len = 0;
				formattedDate = "";
				// Groups the format into runs of equal characters. For example "mm/dd/yyyy" with 7
				// March 2021 gives "03", "/", "07", "/", "2021", which makes "03/07/2021".
				for (int i = 0; i < dateFormat.length(); ++i) {
					char ch = dateFormat.charAt(i);
					if (ch == part) {
						len += 1;
						continue;
					}
					formattedDate += formatPart(part, len, year, month, day);
					len = 1;
					part = ch;
				}
				// The last run is flushed after the loop ends.
				formattedDate += formatPart(part, len, year, month, day);
				((DocumentHost) Utils.getDocumentActivity(getActivity())).onDatePicked(formattedDate);
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			case AlertDialog.BUTTON_NEUTRAL:
				((DocumentHost) Utils.getDocumentActivity(getActivity())).onDatePicked("");
				getDialog().dismiss();
				break;
		}
	}
}
