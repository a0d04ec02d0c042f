/*
 * Lists the protected ranges of one sheet and lets the user edit or delete them. Tapping a row
 * opens ProtectRangeDialog on that range with this dialog as its RangeListener, and hides this
 * list. Each callback is forwarded to the outer listener, after which the list is redrawn, or
 * closed when no range remains. Each row's delete button asks for confirmation and calls the outer
 * listener's onRangeDeleted directly. The adapter reads the sheet's current B() object on every
 * count and bind, so changes made by the listener show up after notifyDataSetChanged.
 */
package com.dalnevia.office.excel.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevia.libfilemng.fragment.dialog.DeleteConfirmationDialog;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.util.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ProtectRangeManagerDialog
	extends android.support.v7.app.AlertDialog
	implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener, ProtectRangeDialog.RangeListener {

	public ProtectRangeManagerDialog(
		ExcelViewer viewer, ProtectRangeDialog.RangeListener listener,
		org.apache.poi.hssf.usermodel.HSSFSheet protection)
	{
		super(viewer.activity);
		this.viewerRef = new WeakReference<ExcelViewer>(viewer);
		this.listener = listener;
		this.protection = protection;
	}

	/**
	 * Held weakly; row taps do nothing once the viewer is gone.
	 */
	protected WeakReference<ExcelViewer> viewerRef;
	protected ProtectRangeDialog.RangeListener listener;
	protected org.apache.poi.hssf.usermodel.HSSFSheet protection;
	/**
	 * Created in onStart; before that, onItemClick and refreshOrDismiss return without doing
	 * anything.
	 */
	protected RangeAdapter adapter = null;

	protected final void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		setView(LayoutInflater.from(context).inflate(R.layout.excel_protect_range_manager_dialog, null));
		setTitle(R.string.excel_protect_range_manager_title);
		try
		{
			// keep the keyboard hidden
			getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		catch (Throwable ignore) {
		}
		super.onCreate(savedInstanceState);
	}

	protected final void onStart()
	{
		super.onStart();
		try
		{
			org.apache.poi.hssf.usermodel.HSSFSheet sheet = protection;
			org.apache.poi.hssf.usermodel.SheetProtection ranges = sheet == null ?
				null : sheet.B();
			Context context = getContext();
			ListView view = (ListView) findViewById(R.id.excel_protect_range_manager_list);
			// The adapter is built over whatever B() returns at this start and keeps reading
			// through it.
			adapter = new RangeAdapter(context, ranges);
			view.setAdapter(adapter);
			view.setOnItemClickListener(this);
		}
		catch (Throwable ignore) {
		}
	}

	public final void onItemClick(AdapterView<?> parentView, View itemView, int position, long id)
	{
		Dialog dialog;
		if (adapter == null)
			return;
		org.apache.poi.hssf.usermodel.SheetProtection ranges = adapter.ranges;
		if (ranges == null)
			return;
		try
		{
			ExcelViewer viewer = viewerRef == null ? null : viewerRef.get();
			if (viewer == null)
				return;
			// The row position is used directly as the index into ranges.b, matching how getView
			// binds rows.
			org.apache.poi.hssf.usermodel.SheetProtection.ProtectedRange existingRange = ranges.b(position);
			dialog = new ProtectRangeDialog(viewer, this, protection, existingRange);
			dialog.setOnDismissListener(this);
			DialogUtils.showDialog(dialog);
			// Hidden while the editor is up. onDismiss shows it again when the editor closes,
			// whether saved or cancelled, unless the last range is gone.
			hide();
		}
		catch (Throwable ignore) {
		}
	}

	/**
	 * Fires when the editor closes. If refreshOrDismiss has already closed this list because
	 * nothing remains, the count check keeps it from being shown again; with no adapter the list
	 * is shown anyway.
	 */
	public final void onDismiss(DialogInterface dialog)
	{
		RangeAdapter adapter = this.adapter;
		if (adapter != null && adapter.ranges != null && adapter.ranges.F() <= 0)
			return;
		DialogUtils.showDialog(ProtectRangeManagerDialog.this);
	}

	@Override
	public final void onRangeAdded(int sheet, String title, int visibility, ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges)
	{
		ProtectRangeDialog.RangeListener listener = this.listener;
		if (listener == null)
			return;
		listener.onRangeAdded(sheet, title, visibility, ranges);
		// Runs after the outer listener has applied the change, so the count read in
		// refreshOrDismiss already reflects it; with no outer listener, nothing is refreshed.
		refreshOrDismiss();
	}

	@Override
	public final void onRangeUpdated(
		int sheet, String oldTitle, String newTitle, int visibility,
		org.apache.poi.hssf.usermodel.HashBytes existingPassword, String passwordCaption,
		org.apache.poi.hssf.usermodel.HashBytes currentPassword, long passwordHistory,
		ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges)
	{
		ProtectRangeDialog.RangeListener listener = this.listener;
		if (listener == null)
			return;
		listener.onRangeUpdated(sheet, oldTitle, newTitle, visibility, existingPassword, passwordCaption, currentPassword, passwordHistory, ranges);
		refreshOrDismiss();
	}

	@Override
	public final void onRangeDeleted(int sheet, String title)
	{
		ProtectRangeDialog.RangeListener listener = this.listener;
		if (listener == null)
			return;
		listener.onRangeDeleted(sheet, title);
		refreshOrDismiss();
	}

	/**
	 * With a count of zero the list closes, and when the editor closes afterwards, onDismiss sees
	 * the same zero and leaves it closed. Otherwise notifyDataSetChanged makes the list call
	 * getCount and getView again.
	 */
	private void refreshOrDismiss()
	{
		RangeAdapter adapter = this.adapter;
		if (adapter == null)
			return;
		org.apache.poi.hssf.usermodel.SheetProtection ranges = adapter.ranges;
		if (ranges == null)
			return;

		int count = ranges.F();

		if (count <= 0)
			dismiss();
		else
			adapter.notifyDataSetChanged();
	}

	/**
	 * An ArrayAdapter without a backing list: getCount comes from the ranges object and getItem
	 * returns "", so super.getView fills the name view with an empty string that getView then
	 * overwrites.
	 */
	protected final class RangeAdapter
		extends ArrayAdapter {

		protected RangeAdapter(Context context, org.apache.poi.hssf.usermodel.SheetProtection ranges)
		{
			super(context, R.layout.excel_protect_range_manager_item, R.id.excel_protect_range_item_name);
			this.ranges = ranges;
		}

		protected org.apache.poi.hssf.usermodel.SheetProtection ranges;

		public final int getCount()
		{
			org.apache.poi.hssf.usermodel.SheetProtection ranges = this.ranges;
			if (ranges == null)
				return 0;

			return ranges.F();
		}

		public final Object getItem(int position)
		{
			return "";
		}

		private int indexOfComma(CharSequence text, int start, int end)
		{
			for (; start < end; start++)
			{
				char c = text.charAt(start);
				if (c == ',')
					return start;
			}
			return -1;
		}

		// dims the label and every other comma-separated part after it
		private void styleLabel(SpannableStringBuilder text, TextView field, String label)
		{
			TextAppearanceSpan style = null;
			ColorStateList colors = null;
			int fontSize = 0;
			int len = text.length();
			int labelLen = label.length();
			int start = 0;
			boolean labelStyle = true;
			int next;

			// Walks comma positions: the label is dimmed, then the parts alternate between plain
			// and dimmed. With "Range: A1:B2, C3:D4", 0..6 is dimmed, index moves to the comma at
			// 12, A1:B2 stays plain, and the loop ends with labelStyle true, so ", C3:D4" from 12
			// to the end is dimmed below.
			for (int index = labelLen;
				start < index;
				start = index, index = next)
			{
				if (labelStyle)
				{
					// The size and colors are read from the field once and reused for every later
					// span.
					if (style == null)
					{
						fontSize = (int) field.getTextSize();
						colors = field.getTextColors().withAlpha(0xBB);
					}
					// A fresh span is needed for each part because setting the same span object
					// again would move it instead of adding a second one.
					style = new TextAppearanceSpan("Ariel", 0, fontSize, colors, null);
					text.setSpan(style, start, index, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
				}

				labelStyle = !labelStyle;
				next = indexOfComma(text, index + 1, len);
			}

			// After an odd number of commas the tail part is the dimmed one and has no comma after
			// it, so it is styled here.
			if (labelStyle)
			{
				if (start < len)
				{
					if (style == null)
					{
						fontSize = (int) field.getTextSize();
						colors = field.getTextColors().withAlpha(0xBB);
					}
					style = new TextAppearanceSpan("Ariel", 0, fontSize, colors, null);
					text.setSpan(style, start, len, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
		}

		public final View getView(int position, View convertView, ViewGroup parent)
		{
			// super.getView inflates or recycles the row layout and binds getItem's "" to the name
			// view; the real title and ranges are set below.
			View view = super.getView(position, convertView, parent);

			org.apache.poi.hssf.usermodel.SheetProtection ranges = this.ranges;
			if (ranges == null)
				return view;
			try
			{
				org.apache.poi.hssf.usermodel.SheetProtection.ProtectedRange range = ranges.b(position);
				String name;
				if (range == null)
					name = null;
				else
					name = range.getTitle();
				if (name == null)
					name = "";
				TextView field = (TextView) view.findViewById(R.id.excel_protect_range_item_name);
				field.setText(name);
				field = (TextView) view.findViewById(R.id.excel_protect_range_item_range);
				SpannableStringBuilder text = new SpannableStringBuilder();
				String label = getContext().getString(R.string.excel_protect_range_label);
				text.append(label);
				text.append(' ');
				org.apache.poi.hssf.usermodel.HSSFSheet sheet = protection;
				org.apache.poi.hssf.usermodel.HSSFWorkbook workbook = sheet == null ?
					null : sheet.m();
				text.append(ProtectRangeDialog.formatRanges(range, workbook, ""));
				styleLabel(text, field, label);
				field.setText(text);
				Button button = (Button) view.findViewById(R.id.excel_protect_range_item_delete);
				// A new listener on each bind carries this row's position, since a recycled row's
				// button may have held another row's listener.
				button.setOnClickListener(new DeleteClickListener(position));
			}
			catch (Throwable ignore) {
			}

			return view;
		}

		protected final class DeleteClickListener
			implements View.OnClickListener, DeleteConfirmationDialog.ConfirmationCallback {

			protected DeleteClickListener(int position)
			{
				this.position = position;
			}

			protected int position;

			/**
			 * Only opens the confirmation dialog; the delete itself happens in onConfirmed.
			 */
			public final void onClick(View view)
			{
				try
				{
					Context context = getContext();
					DialogUtils.showDialog(DeleteConfirmationDialog.createConfirmationDialog(context, this,
						context.getString(R.string.excel_protect_range_msg),
						R.string.confirm_delete_item, R.string.delete));
				}
				catch (Throwable ignore) {
				}
			}

			@Override
			public final void onConfirmed()
			{
				// The range is looked up again by position when the user confirms, and the outer
				// listener is called directly rather than through this dialog's onRangeDeleted,
				// which is why the refresh or the closing of the manager dialog is done here.
				ProtectRangeDialog.RangeListener listener = ProtectRangeManagerDialog.this.listener;
				if (listener == null)
					return;
				org.apache.poi.hssf.usermodel.SheetProtection ranges = RangeAdapter.this.ranges;
				if (ranges == null)
					return;
				try
				{
					int sheet = ProtectRangeDialog.getSheetIndex(protection);
					org.apache.poi.hssf.usermodel.SheetProtection.ProtectedRange range = ranges.b(position);
					if (range == null)
						return;
					String title = range.getTitle();
					listener.onRangeDeleted(sheet, title);
					// need to manually refresh
					if (ranges.F() <= 0)
						dismiss();
					else
						notifyDataSetChanged();
				}
				catch (Throwable ignore) {
				}
			}

			/**
			 * Cancelling leaves the list and the ranges as they are.
			 */
			@Override
			public final void onCancelled()
			{
			}
		}
	}
}
