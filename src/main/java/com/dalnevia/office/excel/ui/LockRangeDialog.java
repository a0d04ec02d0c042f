package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevia.office.excel.R;

/**
 * "Lock cells" for a selection inside a table: the lock check box of LockCellsDialog, with the
 * table named above it.
 */
public class LockRangeDialog extends LockCellsDialog {

	public LockRangeDialog(Context context, Listener listener, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook,
			org.apache.poi.hssf.usermodel.Table table, boolean lock) {
		super(context, listener, lock);
		String name = table.b != null ? table.b : table.c;
		if (name != null) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView label = new TextView(context);
			label.setText(context.getString(R.string.excel_lock_range_message, name));
			layout.addView(label);
			layout.addView(lockBox);
			setView(layout);
		}
	}
}
