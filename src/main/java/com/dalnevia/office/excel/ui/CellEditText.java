package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;

/**
 * The editor of a cell's text: the formula bar, and (as InlineCellText) the editor over the cell.
 * While a formula is typed, references picked on the sheet go in at the cursor (a picked
 * reference replaces the one picked before it), and the hint of the function the cursor is in
 * shows. Text set by the program (setTextForced) is not taken for typing.
 */
public class CellEditText extends EditText {

	/** Told when the user leaves the editor by its cancel button. */
	public interface Callback {
		void onInputFocus();
	}

	/** The text changed and waits to be taken over by the table's editor. */
	public boolean pending;
	/** The text is being set by the program (setTextForced): the viewer takes it for no typing. */
	public boolean resizing;
	/** A selection was set by the program and waits to be shown. */
	public boolean selectionPending;
	/** The user is editing the text. */
	public boolean editing;
	/** Selection changes are not passed on (the program moves the cursor). */
	protected boolean ignoreSelectionChange;

	/** The text is being set by the program: changes are not reported. */
	public boolean suppressChanges;
	/** The editor grows with its text (off while the viewer places it over a cell). */
	public boolean autoSize;
	private boolean editMode = true;
	private boolean expanded;
	private boolean selectionUpdatedByInline;
	private boolean rangeSetByTable;
	/** Where the last picked reference starts and ends, -1 when none was picked. */
	private int referenceStart = -1;
	private int referenceEnd = -1;
	private Drawable cancelDrawable;
	private Callback cancelListener;
	private PopupBarController.PopupCallback popupBarListener;
	private FunctionPicker.Listener formulaHintListener;
	private RangeSelector.Listener rangeSelectionListener;

	public CellEditText(Context context) {
		super(context);
	}

	public CellEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Starts following the text for the function hint and the picked references. */
	public void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!suppressChanges) {
					if (!rangeSetByTable) {
						referenceStart = referenceEnd = -1;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateFunctionHint();
			}
		});
	}

	/** Sets the text without taking it for typing. */
	public void setTextForced(CharSequence text) {
		suppressChanges = resizing = true;
		try {
			setText(text);
			referenceStart = referenceEnd = -1;
		} finally {
			suppressChanges = resizing = false;
		}
	}

	public void setIgnoreSelectionChange(boolean ignore) {
		ignoreSelectionChange = ignore;
	}

	public void setSelectionUpdatedByInline(boolean byInline) {
		selectionUpdatedByInline = byInline;
	}

	/** The reference at the cursor was set by a pick on the table (the next pick replaces it). */
	public void setRangeSetAndSelectedByTable(boolean byTable) {
		rangeSetByTable = byTable;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		setCursorVisible(editMode);
	}

	public void setEditable(boolean editable) {
		setFocusable(editable);
		setFocusableInTouchMode(editable);
	}

	/** The formula bar shows several lines (expanded) or one. */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		setMaxLines(expanded ? 5 : 1);
	}

	public void setCancelDrawable(int resId) {
		cancelDrawable = getResources().getDrawable(resId, null);
	}

	public void setCancelListener(Callback listener) {
		cancelListener = listener;
	}

	public void setPopupBarListener(PopupBarController.PopupCallback listener) {
		popupBarListener = listener;
	}

	public void setFormulaHintListener(FunctionPicker.Listener listener) {
		formulaHintListener = listener;
	}

	public void setFormulaRangeSelectionListener(RangeSelector.Listener listener) {
		rangeSelectionListener = listener;
	}

	/** The selected text ("" when none). */
	public String getSelectionText() {
		int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
		int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
		return getText().subSequence(start, end).toString();
	}

	/** Replaces the selection by the text. */
	public void setSelectionText(CharSequence text) {
		int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
		int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
		getText().replace(start, end, text);
	}

	public void insertAtCursor(String text) {
		setSelectionText(text);
	}

	/** Puts a picked reference in at the cursor, in place of the reference picked before it. */
	public void insertReference(String reference) {
		Editable text = getText();
		int start;
		int end;
		if (rangeSetByTable && referenceStart >= 0 && referenceEnd <= text.length()
				&& getSelectionEnd() == referenceEnd) {
			start = referenceStart;
			end = referenceEnd;
		} else {
			start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
			end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
		}
		rangeSetByTable = true;
		text.replace(start, end, reference);
		referenceStart = start;
		referenceEnd = start + reference.length();
		setSelection(referenceEnd);
	}

	/** Where the last picked reference ends, -1 when none was picked. */
	public int getRangeIsertionEndPos() {
		return referenceEnd;
	}

	/** Deletes the word after (forward) or before the cursor. */
	public void deleteWord(boolean forward) {
		Editable text = getText();
		int cursor = getSelectionEnd();
		int other = cursor;
		if (forward) {
			while (other < text.length() && Character.isWhitespace(text.charAt(other))) {
				other++;
			}
			while (other < text.length() && !Character.isWhitespace(text.charAt(other))) {
				other++;
			}
			text.delete(cursor, other);
		} else {
			while (other > 0 && Character.isWhitespace(text.charAt(other - 1))) {
				other--;
			}
			while (other > 0 && !Character.isWhitespace(text.charAt(other - 1))) {
				other--;
			}
			text.delete(other, cursor);
		}
	}

	/** Deletes to the end (forward) or the start of the cursor's line. */
	public void deleteToLineEdge(boolean forward) {
		Editable text = getText();
		int cursor = getSelectionEnd();
		if (forward) {
			int end = text.toString().indexOf('\n', cursor);
			text.delete(cursor, end < 0 ? text.length() : end);
		} else {
			int start = text.toString().lastIndexOf('\n', Math.max(0, cursor - 1)) + 1;
			text.delete(Math.min(start, cursor), cursor);
		}
	}

	/**
	 * The text is taken over by the table's editor (the cell), which ends this edit: the next change
	 * shows the editor over the cell again. Answers whether a "%" follows the text there.
	 */
	public boolean commitTo(TableView table) {
		finishEditing();
		return needsPercentSign(table);
	}

	/** The user stopped editing the text. */
	public void finishEditing() {
		editing = false;
	}

	/** Shows the hint of the function whose parentheses hold the cursor, else hides it. */
	private void updateFunctionHint() {
		if (formulaHintListener == null) {
			return;
		}
		String text = getText().toString();
		int cursor = Math.min(Math.max(getSelectionEnd(), 0), text.length());
		if (!text.startsWith("=")) {
			formulaHintListener.hideFunctionHint();
			return;
		}
		int depth = 0;
		for (int i = cursor - 1; i > 0; i--) {
			char c = text.charAt(i);
			if (c == ')') {
				depth++;
			} else if (c == '(') {
				if (depth == 0) {
					int nameEnd = i;
					int nameStart = i;
					while (nameStart > 0 && (Character.isLetterOrDigit(text.charAt(nameStart - 1)) || text.charAt(nameStart - 1) == '.')) {
						nameStart--;
					}
					if (nameStart < nameEnd) {
						formulaHintListener.showFunctionHint(text.substring(nameStart, nameEnd).toUpperCase());
						return;
					}
					break;
				}
				depth--;
			}
		}
		formulaHintListener.hideFunctionHint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a tap on the cancel drawable at the end leaves the editor
		if (cancelDrawable != null && cancelListener != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() > getWidth() - getPaddingRight() - cancelDrawable.getIntrinsicWidth()
				&& getCompoundDrawables()[2] != null) {
			cancelListener.onInputFocus();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (!ignoreSelectionChange && !suppressChanges) {
			updateFunctionHint();
		}
	}

	/** The line of the selection's start, 0 before the text is laid out. */
	public int getSelectionStartLine() {
		return getLayout() == null ? 0 : getLayout().getLineForOffset(getSelectionStart());
	}

	/** The line of the selection's end, 0 before the text is laid out. */
	public int getSelectionEndLine() {
		return getLayout() == null ? 0 : getLayout().getLineForOffset(getSelectionEnd());
	}

	/** The edited cell has a percent format and the text is a plain number: a "%" follows it. */
	public boolean needsPercentSign(com.dalnevia.office.excel.tableView.TableView table) {
		String text = getText().toString().trim();
		if (text.length() == 0 || text.endsWith("%"))
			return false;
		try {
			TableSheet.parseNumber(text);
		} catch (NumberFormatException e) {
			return false;
		}
		org.apache.poi.hssf.usermodel.HSSFCell cell = table.getActiveCell();
		if (cell == null)
			return false;
		String pattern = org.apache.poi.hssf.usermodel.StyleReader.b(cell.m());
		return pattern != null && pattern.trim().endsWith("%");
	}

	/** Puts the cursor before a closing "%" of the text. */
	public void moveCursorBeforePercent() {
		int last = length() - 1;
		if (last >= 0 && getText().charAt(last) == '%')
			setSelection(last);
	}
}
