/*
 * Converts between a workbook's rich text strings and FormattedText by carrying the string across
 * and cloning the run array in each direction.
 */
package com.dalnevia.office.excel.formattedText;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Converts between a workbook's rich text strings and formatted text.
 */
public final class FormattedTextConverter {

    private FormattedTextConverter() {
    }

    public static FormattedText fromRichText(HSSFWorkbook workbook, HSSFRichTextString richText) {
        if (richText == null)
            return null;
        // Cloning the runs keeps later changes to either object's array from reaching the other.
        return new FormattedText(richText.toString(), richText.a.runs == null ? null : richText.a.runs.clone());
    }

    public static HSSFRichTextString toRichText(HSSFWorkbook workbook, FormattedText text) {
        // A null text gives an empty rich string without runs.
        HSSFRichTextString richText = new HSSFRichTextString(text == null ? "" : text.text);
        if (text != null && text.runs != null)
            richText.runs(text.runs.clone());
        return richText;
    }
}
