/*
 * Copies the attributes of a sortState element, and of each sortCondition inside it, onto
 * SortState objects. Worksheet calls readSortState when sortState opens and readSortCondition for
 * every sortCondition met while one is open. Boolean attributes that are absent read as false.
 */
package com.dalnevia.office.excel.xlsx;

import org.apache.poi.hssf.usermodel.SortState;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.xml.sax.Attributes;

/**
 * Reads the sortState element of a sheet or a table and its sortCondition children.
 */
final class SortStateReader {

    private SortStateReader() {
    }

    static void readSortState(Attributes attributes, SortState state, HSSFWorkbook workbook) {
        state.a = XmlPartParser.parseBoolean(attributes.getValue("caseSensitive"), false);
        state.b = XmlPartParser.parseBoolean(attributes.getValue("columnSort"), false);
        String method = attributes.getValue("sortMethod");
        if (method != null) {
            // sortMethod must equal an enum constant's name exactly; a missing or unmatched value
            // leaves state.d as it was.
            for (SortState.SortMethod m : SortState.SortMethod.values())
                if (m.name().equals(method))
                    state.d = m;
        }
        state.c = range(attributes.getValue("ref"), workbook);
    }

    static void readSortCondition(Attributes attributes, SortState.SortCondition condition, HSSFWorkbook workbook) {
        condition.a = XmlPartParser.parseBoolean(attributes.getValue("descending"), false);
        condition.b = range(attributes.getValue("ref"), workbook);
    }

    private static org.apache.poi.hssf.b.CellRangeAddress range(String ref, HSSFWorkbook workbook) {
        // A missing ref gives null without calling CellRangeAddress.a, a null result from it also
        // gives null, and any other result is wrapped in a new CellRangeAddress.
        org.apache.poi.hssf.b.CellRangeAddressBase range = ref == null ? null : org.apache.poi.hssf.b.CellRangeAddress.a(ref, workbook);
        return range == null ? null : new org.apache.poi.hssf.b.CellRangeAddress(range);
    }
}
