package com.dalnevia.office.excel.formattedText;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.commands.EditTextBoxCommand;
import com.dalnevia.office.excel.drawing.TextBoxShape;
import com.dalnevia.office.excel.tableView.TableView;

/**
 * The edit of one text box's text in the editor over the sheet (TableView.openTextBoxEditor
 * creates it). It knows whether the text changed since the last commit, commits the changes as an
 * undoable EditTextBoxCommand, passes the clipboard actions and the font attributes the toolbar
 * picks to the editor, and tells the toolbar how the text at the cursor looks.
 */
public class TextBoxEditManager implements TextBoxShape.EditSession, TextWatcher {

	/** The attributes setAttribute changes. */
	public static final int FONT_NAME = 4;
	public static final int FONT_SIZE = 5;
	public static final int FONT_COLOR = 6;

	/** A range of the text, its first and past-the-last character. */
	public static class TextRange {
		public final int start;
		public final int end;

		TextRange(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	/** The text being edited, as ranges of it. */
	public class TextModel {
		public TextRange getRange(int start, int end) {
			int length = edit == null ? 0 : edit.length();
			start = Math.max(0, Math.min(start, length));
			end = Math.max(0, Math.min(end, length));
			return new TextRange(Math.min(start, end), Math.max(start, end));
		}
	}

	public static class SelectionState {
		public TextRange range;
	}

	/** The box's text format: its vertical alignment (0 top). */
	public static class TextFormat {
		public int verticalAlignment;
	}

	/** The edited box: its shape and its text as last written into the shape. */
	public class Box {
		public final TextBoxShape shape;
		public FormattedText formattedText;

		Box(TextBoxShape shape) {
			this.shape = shape;
			formattedText = shape.text != null ? shape.text : new FormattedText();
		}

		/** Writes text into the shape, each line a paragraph keeping its alignment, in the edit's font. */
		public void updateText(CharSequence text) {
			String[] lines = text.toString().split("\n", -1);
			FormattedTextBuilder builder = new FormattedTextBuilder();
			for (int i = 0; i < lines.length; i++) {
				ParagraphInfo paragraph = builder.newParagraph();
				ParagraphInfo old = formattedText.getParagraphInfo(i);
				paragraph.alignment = old != null ? old.alignment : getDefaultAlignment();
				builder.addSpan(span, lines[i]);
				builder.endParagraph();
			}
			formattedText = builder.build(viewer.workbook);
			shape.text = formattedText;
		}

		public void invalidateLayout() {
			TableView table = viewer.getTableView();
			if (table != null) {
				table.postInvalidate();
			}
		}
	}

	/** Puts a text back into the editor (undo and redo of the box's text while it is edited). */
	public class Editor {
		public void applyFormattedText(FormattedText text) {
			if (text == null) {
				return;
			}
			textBox.formattedText = text;
			if (edit != null) {
				loading = true;
				edit.setText(text.getText());
				loading = false;
			}
		}
	}

	private final ExcelViewer viewer;
	private TextBoxEditText edit;
	private boolean loading;
	/** The look of the edited text: the box's first run's, changed by setAttribute. */
	private SpanInfo span;

	public final int shapeIndex;
	public final int selectedShapeId;
	public final Box textBox;
	public final Box selectedShape;
	public final Editor shapeManager = new Editor();
	public final TextModel textModel = new TextModel();
	public final SelectionState selectionState = new SelectionState();
	public final TextFormat textFormat = new TextFormat();
	/** The text as last committed; the undo step's old text. */
	public FormattedText original = new FormattedText();
	public boolean modified;

	public TextBoxEditManager(ExcelViewer viewer, TextBoxShape shape, int shapeIndex) {
		this.viewer = viewer;
		this.shapeIndex = shapeIndex;
		this.selectedShapeId = shapeIndex;
		this.textBox = new Box(shape);
		this.selectedShape = textBox;
		original.copyFrom(textBox.formattedText);
		SpanInfo first = textBox.formattedText.getSpanInfo(0);
		span = first != null ? first : new SpanInfo();
	}

	public ExcelViewer getViewer() {
		return viewer;
	}

	/** The editor now shows the box's text: its typing marks the edit modified. */
	public void attach(TextBoxEditText edit) {
		this.edit = edit;
		if (edit != null) {
			edit.addTextChangedListener(this);
		}
	}

	private int getDefaultAlignment() {
		int alignment = textBox.shape.horizontalAlignment;
		// The shape's codes (0 left, 1 centre, 2 right, 3 justify) as paragraph codes.
		return alignment == 1 ? 2 : alignment == 2 ? 3 : alignment == 3 ? 5 : 1;
	}

	public boolean hasChanges() {
		return modified;
	}

	public boolean isModified() {
		return modified;
	}

	/** Writes the typed text into the box as one undoable step. */
	@Override
	public void commitChanges() {
		if (!modified || edit == null) {
			return;
		}
		modified = false;
		try {
			FormattedText before = new FormattedText();
			before.copyFrom(original);
			textBox.updateText(edit.getText());
			FormattedText after = new FormattedText();
			after.copyFrom(textBox.formattedText);
			TableView table = viewer.getTableView();
			EditTextBoxCommand command = new EditTextBoxCommand();
			command.init(viewer, table.getActiveSheetIdx(), shapeIndex, before, after, edit.getSelectionStart(),
					edit.getSelectionEnd());
			table.executeEditTextBox(command);
			original.copyFrom(after);
			textBox.invalidateLayout();
		} catch (Throwable e) {
			modified = true;
		}
	}

	public void copy() {
		if (edit != null) {
			edit.onTextContextMenuItem(android.R.id.copy);
		}
	}

	public void cut() {
		if (edit != null) {
			edit.onTextContextMenuItem(android.R.id.cut);
		}
	}

	/** Pastes the clipboard into the editor, as plain text or with its looks. */
	public void apply(boolean plain) {
		if (edit != null) {
			edit.onTextContextMenuItem(plain ? android.R.id.pasteAsPlainText : android.R.id.paste);
		}
	}

	public void select(int start, int end, boolean updateMenus) {
		setSelection(start, end, updateMenus);
	}

	public void setSelection(int start, int end, boolean updateMenus) {
		TextRange range = textModel.getRange(start, end);
		selectionState.range = range;
		if (edit != null) {
			edit.setSelection(range.start, range.end);
		}
		if (updateMenus) {
			viewer.refreshMenus();
		}
	}

	/** Sets the font name (FONT_NAME, a String), size (FONT_SIZE, points) or colour (FONT_COLOR, ARGB) of the text. */
	public void setAttribute(int attribute, Object value) {
		SpanInfo changed = new SpanInfo();
		changed.bold = span.bold;
		changed.italic = span.italic;
		changed.caps = span.caps;
		changed.strike = span.strike;
		changed.underline = span.underline;
		changed.fontName = span.fontName;
		changed.fontSize = span.fontSize;
		changed.color = span.color;
		if (attribute == FONT_NAME) {
			changed.fontName = (String) value;
		} else if (attribute == FONT_SIZE) {
			changed.fontSize = ((Number) value).floatValue();
		} else if (attribute == FONT_COLOR) {
			changed.color = ((Number) value).intValue();
		} else {
			return;
		}
		span = changed;
		modified = true;
		commitChanges();
	}

	/** How the text at the cursor looks. */
	public SpanInfo getSpanInfo() {
		return span;
	}

	public SpanInfo getCurrentSpan() {
		return getSpanInfo();
	}

	/** The alignment of the paragraph that holds the cursor (paragraph codes: 1 left, 2 centre, 3 right). */
	public int getHorizontalAlignment() {
		int cursor = edit == null ? 0 : Math.max(edit.getSelectionStart(), 0);
		FormattedText text = textBox.formattedText;
		for (int i = 0;; i++) {
			ParagraphInfo paragraph = text.getParagraphInfo(i);
			if (paragraph == null) {
				return getDefaultAlignment();
			}
			if (cursor <= text.getParagraphEnd(i)) {
				return paragraph.alignment;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Editors of closed boxes stay registered on the shared edit text: only the open one listens.
		if (!loading && viewer.getTableView() != null && viewer.getTableView().getTextBoxEditManager() == this) {
			modified = true;
		}
	}
}
