package com.dalnevia.office.excel.formattedText;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds formatted text run by run and paragraph by paragraph (what the clipboard hands over);
 * the paragraphs are joined by line breaks.
 */
public class FormattedTextBuilder {

	private final StringBuilder text = new StringBuilder();
	private final List<SpanInfo> spans = new ArrayList<>();
	private final List<Integer> spanEnds = new ArrayList<>();
	private final List<ParagraphInfo> paragraphs = new ArrayList<>();
	private final List<Integer> paragraphEnds = new ArrayList<>();
	private boolean paragraphOpen;

	/** Plain text for the workbook: one font, its lines the paragraphs. */
	public static FormattedText create(HSSFWorkbook workbook, String text) {
		return new FormattedText(text, null);
	}

	public static FormattedText fromText(HSSFWorkbook workbook, CharSequence text) {
		return text == null ? null : create(workbook, text.toString());
	}

	public ParagraphInfo newParagraph() {
		if (paragraphOpen) {
			endParagraph();
		}
		ParagraphInfo paragraph = new ParagraphInfo();
		paragraphs.add(paragraph);
		paragraphOpen = true;
		return paragraph;
	}

	public void addSpan(SpanInfo span, String runText) {
		if (runText == null || runText.length() == 0) {
			return;
		}
		text.append(runText);
		spans.add(span);
		spanEnds.add(text.length() - 1);
	}

	/** Ends the paragraph: a line break follows it (dropped after the last one). */
	public void endParagraph() {
		if (!paragraphOpen) {
			return;
		}
		paragraphEnds.add(text.length());
		text.append('\n');
		paragraphOpen = false;
	}

	public FormattedText build(HSSFWorkbook workbook) {
		if (paragraphOpen) {
			endParagraph();
		}
		String result = text.toString();
		if (result.endsWith("\n")) {
			result = result.substring(0, result.length() - 1);
		}
		FormattedText formatted = new FormattedText(result, null);
		formatted.spans = new ArrayList<>(spans);
		formatted.spanEnds = toArray(spanEnds);
		formatted.paragraphs = new ArrayList<>(paragraphs);
		formatted.paragraphEnds = toArray(paragraphEnds);
		return formatted;
	}

	private static int[] toArray(List<Integer> values) {
		int[] array = new int[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		return array;
	}
}
