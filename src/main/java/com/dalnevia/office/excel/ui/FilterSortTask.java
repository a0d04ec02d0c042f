/*
 * Shows a dialog of one row (a top/bottom spinner, a number picker and an items/percent spinner)
 * and on OK turns the three choices into the listener's percent, count and top arguments. The
 * views are built in onCreate and read again only in onClick, so onClick relies on onCreate having
 * run, which showing the dialog does.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fenlerel.widgets.NumberPicker;
import com.dalnevia.office.excel.R;

/**
 * The Top 10 filter of a column: top or bottom, how many, items or percent. OK hands them to the
 * filter panel (Listener.applyRuleFilter(percent, count, top)).
 */
public final class FilterSortTask extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {

	/** Hears the Top 10 filter chosen. */
	public interface Listener {
		void applyRuleFilter(boolean percent, int count, boolean top);
	}

	private final Listener listener;
	private Spinner topBottom;
	private NumberPicker count;
	private Spinner itemsPercent;

	public FilterSortTask(Context context, Listener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		// 16 density-independent pixels in screen pixels, truncated: at density 2.0 the padding is
		// 32 px.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(context);
		row.setPadding(pad, pad, pad, 0);
		topBottom = new Spinner(context);
		topBottom.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_dropdown_item,
				new CharSequence[] { context.getString(R.string.conditional_formatting_top), context.getString(R.string.conditional_formatting_bottom) }));
		count = new NumberPicker(context);
		// Counts run from 1 to 500 and start at 10, the usual top ten.
		count.setRange(1, 500);
		count.setCurrent(10);
		itemsPercent = new Spinner(context);
		itemsPercent.setAdapter(ArrayAdapter.createFromResource(context, R.array.excel_filter_top10_units, android.R.layout.simple_spinner_dropdown_item));
		row.addView(topBottom);
		row.addView(count);
		row.addView(itemsPercent);
		setView(row);
		setTitle(R.string.ef_topn);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
		// The view, title and buttons are set before super.onCreate, which lays the dialog out
		// from them.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			// Position 1 of the units array is read as percent, and position 0 of the first
			// spinner as top. Cancel also comes here and does nothing.
			listener.applyRuleFilter(itemsPercent.getSelectedItemPosition() == 1, count.getCurrent(), topBottom.getSelectedItemPosition() == 0);
		}
	}
}
