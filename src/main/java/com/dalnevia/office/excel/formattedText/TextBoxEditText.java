package com.dalnevia.office.excel.formattedText;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;

import com.dalnevia.office.excel.tableView.SearchRequest;
import com.dalnevia.office.excel.ui.CellEditText;

/**
 * The editor of a text box's text over the sheet. Besides editing it finds and replaces text
 * within the box, and moves the cursor by lines or characters (false at the text's end).
 */
public class TextBoxEditText extends CellEditText {

	public TextBoxEditText(Context context) {
		super(context);
	}

	public TextBoxEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Where the query is after (forward) or before the selection, or -1. */
	private int indexOf(String query, boolean matchCase, boolean wholeWord, boolean forward) {
		String text = getText().toString();
		int at = com.dalnevia.office.util.ValueFormatter.indexOf(text, query, forward ? Math.max(getSelectionEnd(), 0) : Math.max(getSelectionStart() - 1, -1), matchCase, forward);
		while (at >= 0 && wholeWord && !isWord(text, at, query.length())) {
			at = com.dalnevia.office.util.ValueFormatter.indexOf(text, query, forward ? at + 1 : at - 1, matchCase, forward);
		}
		return at;
	}

	private static boolean isWord(String text, int start, int length) {
		boolean before = start == 0 || !Character.isLetterOrDigit(text.charAt(start - 1));
		int end = start + length;
		boolean after = end >= text.length() || !Character.isLetterOrDigit(text.charAt(end));
		return before && after;
	}

	/** Selects the next (forward) or previous match; false when there is none (wrap: from the other end). */
	public boolean find(String query, boolean matchCase, boolean forward, boolean wrap, boolean wholeWord) {
		if (query == null || query.length() == 0) {
			return false;
		}
		int at = indexOf(query, matchCase, wholeWord, forward);
		if (at < 0 && wrap) {
			setSelection(forward ? 0 : length());
			at = indexOf(query, matchCase, wholeWord, forward);
		}
		if (at < 0) {
			return false;
		}
		setSelection(at, at + query.length());
		return true;
	}

	public boolean find(SearchRequest request, boolean forward) {
		return find(request.query, request.matchCase, forward, true, request.wholeCell);
	}

	/** Replaces every match; the number replaced. */
	public int replaceAll(SearchRequest request) {
		com.dalnevia.office.util.Counter count = new com.dalnevia.office.util.Counter();
		String text = com.dalnevia.office.util.ValueFormatter.replace(getText().toString(), request.query,
				request.replacement, request.options, count);
		if (count.value > 0) {
			setText(text);
		}
		return count.value;
	}

	private int lineOf(int offset) {
		Layout layout = getLayout();
		return layout != null ? layout.getLineForOffset(Math.max(offset, 0)) : 0;
	}

	public int getSelectionStartLine() {
		return lineOf(getSelectionStart());
	}

	public int getSelectionEndLine() {
		return lineOf(getSelectionEnd());
	}

	/** Moves the cursor a line (vertical) or a character; false when it is at the text's end. */
	public boolean moveCursor(boolean vertical, boolean forward) {
		int cursor = getSelectionEnd();
		Editable text = getText();
		if (!vertical) {
			int to = cursor + (forward ? 1 : -1);
			if (to < 0 || to > text.length()) {
				return false;
			}
			setSelection(to);
			return true;
		}
		Layout layout = getLayout();
		if (layout == null) {
			return false;
		}
		int line = layout.getLineForOffset(cursor) + (forward ? 1 : -1);
		if (line < 0 || line >= layout.getLineCount()) {
			return false;
		}
		setSelection(layout.getOffsetForHorizontal(line, layout.getPrimaryHorizontal(cursor)));
		return true;
	}
}
