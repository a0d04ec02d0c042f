package com.dalnevia.office.excel.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;

/**
 * The insert-function dialog (fx button, Insert function and the function category items of the
 * menu): a filter field above the function list. The list starts at the categories, or at one
 * category when opened from its menu item; the chosen function goes into the cell editor through
 * the viewer's insertFunction.
 */
public class ReplaceDialog extends android.support.v7.app.AlertDialog
		implements FunctionsListView.OnItemSelectedListener, TextWatcher {

	private final ExcelViewer viewer;
	private final FunctionsListView list;

	/** Opens at the list of categories. */
	public ReplaceDialog(Activity activity, ExcelViewer viewer) {
		this(activity, viewer, -1);
	}

	/**
	 * Opens at the category of the index FunctionsListView.getCategoryName knows (0 common, 1 all,
	 * 2 math ... 10 database); -1 for the list of categories.
	 */
	public ReplaceDialog(Activity activity, ExcelViewer viewer, int category) {
		super(activity);
		this.viewer = viewer;
		Context context = activity;
		float density = context.getResources().getDisplayMetrics().density;

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (8 * density);
		content.setPadding(pad, pad, pad, 0);
		EditText filter = new EditText(context);
		filter.setSingleLine(true);
		filter.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		filter.setHint(R.string.excel_function_filter_hint);
		filter.addTextChangedListener(this);
		content.addView(filter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		list = new FunctionsListView(context);
		list.setOnItemSelectedListener(this);
		content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (360 * density)));
		setView(content);
		setTitle(category >= 0 ? FunctionsListView.getCategoryName(category, context)
				: context.getString(R.string.excel_insert_function));
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
		if (category >= 0) {
			list.setCategoryFlag(categoryFlag(category));
		}
	}

	/** The list's flag of a category index: common 32768, all 65535, the others one bit each from math on. */
	static int categoryFlag(int category) {
		switch (category) {
			case 0: return 32768;
			case 1: return 65535;
			default: return 1 << (category - 2);
		}
	}

	@Override
	public void onCategoryChanged(int newCategory) {
	}

	@Override
	public void onFunctionChosen(String fName) {
		dismiss();
		viewer.insertFunction(fName);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		list.setFunctionName(s.length() > 0 ? s.toString() : null);
	}
}
