/*
 * Checks workbook behaviour on in-memory HSSFWorkbooks. Each test builds sheets and cells through
 * the number and formula helpers, runs workbook calls, and compares values, formula text or
 * lookups with results worked out by hand. The tests cover formula results and error values, and
 * row shifts that move cells, merges and references. They also cover dropping a table with its
 * rows, number formats, style edits and style sharing, and statistical and analysis functions. The
 * rest cover validation, autofilter, sheet protection, and the active sheet after a removal.
 */
package org.apache.poi.hssf.usermodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.poi.hssf.record.formula.Ptg;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the file jobs rest on: recalculation, error values, moving rows, merged cells, formats, styles. */
@RunWith(RobolectricTestRunner.class)
public class WorkbookModelTest {

    /**
     * Gets a numeric cell at row and col through the sheet's row, stores the value and returns the
     * cell so callers can read or restyle it.
     */
    private static HSSFCell number(HSSFSheet sheet, int row, int col, double value) {
        HSSFCell cell = sheet.c(row).a(col, HSSFCell.NUMERIC);
        cell.a(value);
        return cell;
    }

    /**
     * Same as number() but for a formula cell, which takes the formula text without a leading
     * equals sign.
     */
    private static HSSFCell formula(HSSFSheet sheet, int row, int col, String text) {
        HSSFCell cell = sheet.c(row).a(col, HSSFCell.FORMULA);
        cell.a(text);
        return cell;
    }

    @Test
    public void editsRecalculateFormulasAcrossSheetsAndErrorsShow() {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet data = book.b("Data");
        HSSFSheet report = book.b("Report");
        HSSFCell a1 = number(data, 0, 0, 4);
        number(data, 1, 0, 6);
        HSSFCell total = formula(report, 0, 0, "SUM(Data!A1:A2)*2");
        HSSFCell ratio = formula(report, 1, 0, "A1/(Data!A2-6)");
        HSSFCell label = formula(report, 2, 0, "IF(A1>15,\"big\",\"small\")&\" \"&TEXT(0.5,\"0%\")");
        HSSFCell lookup = formula(report, 3, 0, "VLOOKUP(6,Data!A1:A2,1,FALSE)+COUNTIF(Data!A1:A2,\">4\")");
        // Expected results: total is (4+6)*2 = 20. ratio divides by 6-6 = 0, so #DIV/0!. label
        // sees 20 > 15, so "big", joined to TEXT(0.5,"0%") = "50%". lookup finds 6, and COUNTIF
        // counts only the 6 above 4, so 6+1 = 7.
        book.x();
        assertEquals(20.0, total.h(), 0);
        assertEquals(HSSFCell.ERROR, ratio.o());
        assertEquals("#DIV/0!", ratio.r());
        assertEquals("big 50%", label.j().toString());
        assertEquals(7.0, lookup.h(), 0);
        assertEquals("SUM(Data!A1:A2)*2", total.f());

        a1.a(1.5);
        // Once A1 is 1.5 and book.a(a1) has run, the dependents are expected to follow: (1.5+6)*2
        // = 15, and 15 > 15 is false, so "small".
        book.a(a1);
        assertEquals(15.0, total.h(), 0);
        assertEquals("small 50%", label.j().toString());
    }

    @Test
    public void insertingAndDeletingRowsMovesCellsMergesAndReferences() {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.b("Sheet1");
        number(sheet, 0, 0, 1);
        number(sheet, 1, 0, 2);
        HSSFCell sum = formula(sheet, 2, 1, "SUM(A1:A2)+A2");
        sheet.b(new org.apache.poi.hssf.b.CellRangeAddress(1, 2, 2, 3));
        HSSFSheet.b();
        // A shift of 3 from row 1 moves the value 2 from row 1 to row 4, leaves row 0, and moves
        // the formula from row 2 to row 5. In the formula text A2 becomes A5 while A1 stays, and
        // the merge that started at row 1 now starts at row 4. The formula's result is then 1 + 2
        // + 2 = 5.
        sheet.a(1, sheet.g, 3, true, true, 1, 65535, false);
        assertEquals(2.0, sheet.d(4, 0).h(), 0);
        assertNull(sheet.d(1, 0));
        assertEquals("SUM(A1:A5)+A5", sum.f());
        assertNotNull(sheet.j(4, 3));
        book.x();
        assertEquals(5.0, sum.h(), 0);
        // deleting an empty row moves the formula and its references up; deleting the row a reference
        // points at makes it #REF!
        sheet.a(4, sheet.g, -1, true, true, 4, 65535, false);
        // With a shift of -1 from row 4, the row removed is index 3. The first time, that row is
        // empty, so A5 becomes A4.
        assertEquals("SUM(A1:A4)+A4", sheet.d(4, 1).f());
        // The second time, row 3 holds the 2 that A4 points at, so that reference turns into
        // #REF!, A1:A4 shrinks to A1:A3, and the formula lands on row 3.
        sheet.a(4, sheet.g, -1, true, true, 4, 65535, false);
        assertEquals("SUM(A1:A3)+#REF!", sheet.d(3, 1).f());
    }

    @Test
    public void deletingTheRowsOfATableRemovesTheTable() {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.b("Sheet1");
        number(sheet, 5, 0, 1);
        Table table = new Table();
        table.a(0, 1, 1, 2);
        table.b = table.c = "Sales";
        sheet.a(table);
        book.G.a(table, true);
        HSSFSheet.b();
        // Shifting rows from 3 up by 2 removes rows 1 and 2; the asserts then expect no table at
        // (1, 0) and no lookup by the name "Sales".
        sheet.a(3, sheet.g, -2, true, true, 3, 65535, false);
        assertEquals(-1, sheet.f(1, 0));
        assertNull(book.G.a("Sales"));
    }

    @Test
    public void numberFormatsShowNumbersDatesAndSections() {
        assertEquals("1,234.50", HSSFDataFormatter.format(1234.5, "#,##0.00", false));
        assertEquals("(1,234)", HSSFDataFormatter.format(-1234, "#,##0;(#,##0)", false));
        assertEquals("12.5%", HSSFDataFormatter.format(0.125, "0.0%", false));
        assertEquals("1.23E+03", HSSFDataFormatter.format(1234, "0.00E+00", false));
        // Day serial 45366 shows as 15 March 2024; in the next case the fraction 0.5625 of a day
        // is 0.5625 × 24 = 13.5 hours, which is 13:30.
        assertEquals("3/15/2024", HSSFDataFormatter.format(45366, "m/d/yyyy", false));
        assertEquals("15-Mar-24 13:30", HSSFDataFormatter.format(45366.5625, "d-mmm-yy hh:mm", false));
        // A fraction format with one-digit denominators shows 1.5 as the whole part 1 and 1/2.
        assertEquals("1 1/2", HSSFDataFormatter.format(1.5, "# ?/?", false));
        // The general format shows 1/3 with nine decimals.
        assertEquals("0.333333333", HSSFDataFormatter.general(1.0 / 3));
        // Built-in format index 14 is expected to count as a date format.
        assertEquals(HSSFDataFormat.DATE, new HSSFDataFormat().c(14));
    }

    @Test
    public void negativeNumbersAndColourTagsFormatAsExcelShowsThem() {
        // With a single section, the minus sign goes before the whole result, currency sign
        // included.
        assertEquals("-$5.00", HSSFDataFormatter.format(-5, "$#,##0.00", false));
        // -9.99 rounds to a one-decimal mantissa of -10.0, which carries into the exponent to give
        // -1.0E+01.
        assertEquals("-1.0E+01", HSSFDataFormatter.format(-9.99, "0.0E+00", false));
        // The colour tag is not printed; only the digits it applies to appear.
        assertEquals("1.50", HSSFDataFormatter.format(1.5, "[Magenta]0.00", false));
    }

    @Test
    public void styleEditsChangeOnlyTheirPartAndShareFormats() {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.b("Sheet1");
        HSSFCell cell = number(sheet, 0, 0, 1);
        HSSFCellStyle fill = book.p();
        fill.a(false);
        fill.b(false);
        fill.e(false);
        fill.g(false);
        fill.h(false);
        fill.i(true);
        fill.o((short) 1);
        fill.b(0xFFFF0000);
        HSSFCellStyle bold = book.p();
        bold.a(false);
        bold.e(false);
        bold.g(false);
        bold.h(false);
        bold.i(false);
        HSSFFont font = book.n();
        font.b((short) 700);
        bold.a(font);
        FontEdit onlyWeight = new FontEdit();
        onlyWeight.a(font);
        // Seven of the edit's flags are turned off; the asserts then find the font weight of 700
        // from this edit next to the fill and value 1 from the first edit.
        onlyWeight.c = onlyWeight.e = onlyWeight.g = onlyWeight.i = onlyWeight.m = onlyWeight.o = onlyWeight.q = false;
        cell.a(book.a(cell.m(), fill, null));
        cell.a(book.a(cell.m(), bold, onlyWeight));
        HSSFCellStyle style = cell.m();
        assertEquals(1, style.s());
        assertEquals(0xFFFF0000, StyleReader.x(style));
        assertEquals(700, style.a(book).a.field_4_bold_weight);
        short index = style.a();
        HSSFCell other = number(sheet, 1, 0, 2);
        other.a(book.a(other.m(), fill, null));
        other.a(book.a(other.m(), bold, onlyWeight));
        // Applying the same two edits to a second cell is expected to give back the style the
        // first cell ended with, not a new one.
        assertEquals(index, other.m().a());
        Ptg[] tokens = org.apache.poi.hssf.a.FormulaConverter.b("ROUND(PI(),2)", book, 0);
        assertNotNull(tokens);
    }

    @Test
    public void distributionsAndTheirInversesMatchTheirTables() {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.b("Sheet1");
        String[][] cases = {
                {"TDIST(1.96,60,2)", "0.0546"}, {"TINV(0.05,10)", "2.2281"}, {"CHIDIST(3.841,1)", "0.05"},
                {"CHIINV(0.05,1)", "3.8415"}, {"FDIST(3,2,10)", "0.0955"}, {"BETADIST(0.5,2,3)", "0.6875"},
                {"GAMMADIST(2,3,2,TRUE)", "0.0803"}, {"NORMSINV(0.975)", "1.96"}, {"BINOMDIST(3,10,0.5,FALSE)", "0.1172"}};
        // The expected values are table values rounded to four decimals, hence the tolerance of
        // 0.0005.
        for (int k = 0; k < cases.length; k++)
            formula(sheet, k, 0, cases[k][0]);
        book.x();
        for (int k = 0; k < cases.length; k++)
            assertEquals(cases[k][0], Double.parseDouble(cases[k][1]), sheet.d(k, 0).h(), 0.0005);
    }

    @Test
    public void validationsFiltersAndProtectionJudgeCells() {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.b("Sheet1");
        // a whole number between 1 and 10 over B1:B3, and a list of words over C1
        DataValidations validations = sheet.A();
        validations.a();
        validations.a(new org.apache.poi.hssf.b.CellRangeAddress(0, 2, 1, 1));
        validations.b(7);
        validations.a(0);
        // The lower bound is the constant 1 and the upper bound A1*10, which moves with the
        // checked cell; for B2 it reads A2, giving 2 × 10 = 20.
        validations.a(org.apache.poi.hssf.a.FormulaConverter.b("1", book, 0));
        validations.b(org.apache.poi.hssf.a.FormulaConverter.b("A1*10", book, 0));
        validations.b();
        validations.a();
        validations.a(new org.apache.poi.hssf.b.CellRangeAddress(0, 0, 2, 2));
        validations.b(3);
        validations.a(org.apache.poi.hssf.a.FormulaConverter.b("\"red,green\"", book, 0));
        validations.b();
        number(sheet, 0, 0, 1);
        number(sheet, 1, 0, 2);
        DataValidations.DataValidation whole = validations.b(1, 1);
        // B2 with 20 meets its bound of 20 from A2. B1 with 20 exceeds its bound of 10 from A1,
        // and 2.5 fails because it is not whole.
        assertTrue(DataValidations.a(whole, 1, 1, book, number(sheet, 1, 1, 20)));
        assertFalse(DataValidations.a(whole, 0, 1, book, number(sheet, 0, 1, 20)));
        assertFalse(DataValidations.a(whole, 0, 1, book, number(sheet, 0, 1, 2.5)));
        HSSFCell word = sheet.c(0).a(2, HSSFCell.STRING);
        word.a(new HSSFRichTextString("Green"));
        // List items match regardless of case, so "Green" is accepted for "green", while "blue" is
        // not in the list.
        assertTrue(DataValidations.a(validations.b(0, 2), 0, 2, book, word));
        word.a(new HSSFRichTextString("blue"));
        assertFalse(DataValidations.a(validations.b(0, 2), 0, 2, book, word));

        // a filter on column B (values above 5) leaves column A's values of rows 2 and 3 to choose from
        AutoFilter filter = new AutoFilter();
        filter.c(0);
        filter.d(2);
        filter.e(0);
        filter.f(1);
        AutoFilter.CustomFilter custom = new AutoFilter.CustomFilter();
        AutoFilter.Condition above = new AutoFilter.Condition();
        above.b(4);
        above.c(4);
        above.a(5.0);
        custom.a(above);
        filter.a(1, custom);
        // Column B now holds 2.5, 20 and 3 in rows 0 to 2, so of rows 1 and 2 only row 1 has a
        // value above 5.
        number(sheet, 2, 1, 3);
        assertTrue(filter.a(sheet, 1, 0));
        assertFalse(filter.a(sheet, 2, 0));
        assertTrue(filter.a(sheet, 2, 1));

        // a protected sheet locks cells by their format; an open protected range lets them change
        SheetProtection protection = sheet.B();
        protection.a = false;
        org.apache.poi.hssf.b.CellRangeAddress b1 = new org.apache.poi.hssf.b.CellRangeAddress(0, 0, 1, 1);
        // B1 has the default style and is expected to count as locked.
        assertTrue(protection.a(sheet, b1));
        SheetProtection.ProtectedRange range = new SheetProtection.ProtectedRange();
        range.a(b1);
        // WorkbookProtection.a hashes a password. A range given a hash stays locked until the
        // matching "pw" is offered; "no" does not open it.
        range.setPasswordHash(WorkbookProtection.a("pw".toCharArray()));
        protection.a(range);
        assertTrue(protection.a(sheet, b1));
        assertFalse(protection.a(sheet, b1, WorkbookProtection.a("no".toCharArray()), protection.b("no".toCharArray())));
        assertTrue(protection.b(b1, WorkbookProtection.a("pw".toCharArray()), protection.b("pw".toCharArray())));
        assertTrue(protection.b(sheet, b1));
        HSSFCellStyle unlocked = book.q();
        unlocked.j(false);
        HSSFCell free = number(sheet, 5, 5, 1);
        free.a(unlocked);
        assertTrue(protection.b(sheet, new org.apache.poi.hssf.b.CellRangeAddress(5, 5, 5, 5)));
        // F6 is unlocked by its style, but F7 has no cell and stays locked, so the two-row range
        // still counts as locked.
        assertTrue(protection.a(sheet, new org.apache.poi.hssf.b.CellRangeAddress(5, 6, 5, 5)));
    }

    @Test
    public void anOpenRangeOverOneEmptyRowLeavesTheOtherEmptyRowsLocked() {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.b("Sheet1");
        number(sheet, 0, 0, 1);
        SheetProtection protection = sheet.B();
        protection.a = false;
        SheetProtection.ProtectedRange range = new SheetProtection.ProtectedRange();
        range.a(new org.apache.poi.hssf.b.CellRangeAddress(10, 10, 0, 0));
        protection.a(range);
        // The open range covers only row 10; rows 11 and 12 have no cells and stay locked, so the
        // three-row range is locked while row 10 alone is not.
        assertFalse(protection.a(sheet, new org.apache.poi.hssf.b.CellRangeAddress(10, 10, 0, 0)));
        assertTrue(protection.a(sheet, new org.apache.poi.hssf.b.CellRangeAddress(10, 12, 0, 0)));
    }

    @Test
    public void removingASheetBeforeTheActiveOneKeepsItActive() {
        HSSFWorkbook book = new HSSFWorkbook();
        book.b("One");
        book.b("Two");
        HSSFSheet three = book.b("Three");
        book.b("Four");
        // Three is at index 2; removing index 0 moves it to index 1, and the active sheet is
        // expected to move with it.
        book.setActiveSheet(2);
        book.b(0, false);
        assertEquals(three, book.f(book.f()));
    }

    @Test
    public void analysisFunctionsMatchTheirWorkedExamples() {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.b("Sheet1");
        // Worked checks: (3+4i)(5-3i) = 15 - 9i + 20i + 12 = 27+11i; 68 °F is (68-32) × 5/9 = 20
        // °C; one kibibyte is 1024 × 8 = 8192 bits.
        String[][] cases = {
                {"BESSELY(2.5,1)", "0.145918138"}, {"BESSELK(1.5,1)", "0.277387804"}, {"IMPRODUCT(\"3+4i\",\"5-3i\")", "27+11i"},
                {"IMDIV(\"-238+240i\",\"10+24i\")", "5+12i"}, {"CONVERT(68,\"F\",\"C\")", "20"}, {"CONVERT(1,\"kibyte\",\"bit\")", "8192"},
                {"PRICE(DATE(2008,2,15),DATE(2017,11,15),0.0575,0.065,100,2,0)", "94.63436"},
                {"YIELD(DATE(2008,2,15),DATE(2016,11,15),0.0575,95.04287,100,2,0)", "0.065"},
                {"DURATION(DATE(2018,7,1),DATE(2048,1,1),0.08,0.09,2,1)", "10.9191453"},
                {"ODDFPRICE(DATE(2008,11,11),DATE(2021,3,1),DATE(2008,10,15),DATE(2009,3,1),0.0785,0.0625,100,2,1)", "113.5977"},
                {"TBILLEQ(DATE(2008,3,31),DATE(2008,6,1),0.0914)", "0.094151494"}, {"AMORDEGRC(2400,DATE(2008,8,19),DATE(2008,12,31),300,1,0.15,1)", "776"},
                {"YEARFRAC(DATE(2012,1,1),DATE(2012,7,30),1)", "0.57650273"}, {"EUROCONVERT(1.2,\"DEM\",\"EUR\")", "0.61"}};
        for (int k = 0; k < cases.length; k++)
            formula(sheet, k, 0, cases[k][0]);
        book.x();
        // IMPRODUCT and IMDIV give text that is compared exactly; numbers are compared within one
        // millionth of the expected value, for example 8192 × 1e-6 ≈ 0.008 for the CONVERT case.
        for (int k = 0; k < cases.length; k++) {
            HSSFCell cell = sheet.d(k, 0);
            if (cell.o() == HSSFCell.STRING)
                assertEquals(cases[k][0], cases[k][1], cell.r());
            else
                assertEquals(cases[k][0], Double.parseDouble(cases[k][1]), cell.h(), Math.abs(Double.parseDouble(cases[k][1])) * 1e-6);
        }
    }
}
