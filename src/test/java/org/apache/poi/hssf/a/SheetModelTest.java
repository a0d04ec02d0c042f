/*
 * Round-trips sheet records through bytes: written() saves a SheetModel with writeSheet and parses
 * the bytes back with RecordFactory. The first test reads those records into a new SheetModel
 * through a RecordStream and compares cells, a formula, a merge and column widths. The second test
 * edits one byte of a formula record to check the class a reference token keeps across a load and
 * a save.
 */
package org.apache.poi.hssf.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.export.biff.ExportProgress;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.NumberPtg;
import org.apache.poi.hssf.record.formula.OperatorPtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.RefPtg;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/** A sheet's records as the xls save writes them and the xls load reads them. */
public class SheetModelTest {

    private static List<Record> written(SheetModel sheet) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeSheet gets a fresh workbook, a 16384-byte scratch buffer and a progress callback
        // that ignores its calls.
        sheet.writeSheet(new HSSFWorkbook(), out, 0, new byte[16384], new ExportProgress() {
            @Override
            public void setProgress(int progress) {
            }
        }, 0, 1, null);
        byte[] data = out.toByteArray();
        return RecordFactory.createRecords(data, 0, data.length);
    }

    @Test
    public void cellsFormulasMergesAndWidthsComeBack() throws Exception {
        SheetModel sheet = SheetModel.createSheet(false);
        NumberRecord number = new NumberRecord();
        number.field_1_row = 0;
        number.field_2_col = 0;
        number.field_3_xf = 15;
        number.field_4_value = 42.5;
        sheet.addCellValue(number);
        LabelSSTRecord label = new LabelSSTRecord();
        label.field_1_row = 40;
        label.field_2_col = 2;
        label.field_3_xf_index = 15;
        label.field_4_sst_index = 3;
        sheet.addCellValue(label);
        FormulaRecord formula = new FormulaRecord();
        formula.field_1_row = 41;
        formula.field_3_xf = 15;
        // The tokens are in reverse Polish order: reference A1, the number 2, then multiply, which
        // is A1*2.
        formula.field_8_parsed_expr = new Ptg[]{new RefPtg(0, 0, true, true), new NumberPtg(2), OperatorPtg.a(OperatorPtg.MULTIPLY)};
        FormulaRecordAggregate aggregate = new FormulaRecordAggregate(formula, null);
        aggregate.a("85 units");
        sheet.addCellValue(aggregate);
        sheet.addMergedRegion(2, 0, 3, 1);
        sheet.setColumnInfo(1, null, 5000, null);

        SheetModel read = SheetModel.read(new RecordStream(written(sheet), 0), null, null, new ImageStore(null), new HSSFWorkbook());

        Map<String, CellValueRecordInterface> cells = new HashMap<>();
        // Keys join e() and f() with a colon; the expected keys, such as "40:2" for the label,
        // show that e() gives the row and f() the column.
        for (CellValueRecordInterface cell : read.getCellValues())
            cells.put(cell.e() + ":" + cell.f(), cell);
        // Exactly three cells means nothing was lost or added; the formula has no column set, so
        // it comes back at column 0.
        assertEquals(3, cells.size());
        assertEquals(42.5, ((NumberRecord) cells.get("0:0")).field_4_value, 0);
        assertEquals(3, ((LabelSSTRecord) cells.get("40:2")).field_4_sst_index);
        FormulaRecordAggregate f = (FormulaRecordAggregate) cells.get("41:0");
        assertEquals("85 units", f.a());
        Ptg[] tokens = f._formulaRecord.field_8_parsed_expr;
        assertEquals(3, tokens.length);
        assertEquals("A1", tokens[0].d());
        assertEquals("*", tokens[2].d());
        assertEquals(1, read.mergedRegions.a());
        // 3 was the third argument given to addMergedRegion.
        assertEquals(3, read.getMergedRegion(0).c);
        assertEquals(5000, read.getColumnWidth(1, false));
        // Only column 1 was given width 5000, so column 2 must keep another width.
        assertTrue(read.getColumnWidth(2, false) != 5000);
    }

    @Test
    public void valueClassTokensOfALoadedFormulaAreNotSavedAsArrayClass() throws Exception {
        FormulaRecord formula = new FormulaRecord();
        formula.field_3_xf = 15;
        formula.field_8_parsed_expr = new Ptg[]{new RefPtg(0, 0, true, true), new NumberPtg(2), OperatorPtg.a(OperatorPtg.MULTIPLY)};
        byte[] data = formula.toByteArray();
        // Byte 26 is the first token: a 4-byte record header, then row, column and format index of
        // 2 bytes each, an 8-byte result, 2 bytes of options, 4 reserved bytes and the 2-byte
        // expression length, so 4+2+2+2+8+2+4+2 = 26.
        assertEquals(RefPtg.sid, data[26]);
        // A1 of A1*2 as Excel stores it: the value-class reference id
        data[26] = 0x44;

        FormulaRecord read = (FormulaRecord) RecordFactory.createRecords(data, 0, data.length).get(0);

        assertEquals(Ptg.CLASS_VALUE, read.field_8_parsed_expr[0].ptgClass);
        // Bits 0x60 of a token id hold its class, and both set means array class; the value-class
        // id gives 0x44 & 0x60 = 0x40.
        assertTrue((read.toByteArray()[26] & 0x60) != 0x60);
    }
}
