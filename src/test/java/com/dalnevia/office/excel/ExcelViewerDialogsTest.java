/*
 * Builds small .xls files in each test and opens them in ExcelViewer through ExcelViewerJobsTest's
 * open, menu and idle helpers, then drives each editor dialog as a user would. The menu opens the
 * dialog, ShadowDialog.getLatestDialog fetches it, fields are set by id, and a button is clicked.
 * Work a dialog starts may finish later, so waitForWork sleeps and calls idle in rounds before
 * results are read. Results come from the viewer's in-memory workbook, not from a saved file. The
 * last test draws the zoom picker's plus icon into a bitmap and compares its colour with the
 * theme's.
 */
package com.dalnevia.office.excel;

import static com.dalnevia.office.excel.ExcelViewerJobsTest.idle;
import static com.dalnevia.office.excel.ExcelViewerJobsTest.menu;
import static com.dalnevia.office.excel.ExcelViewerJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.ui.AlignmentDialog;
import com.dalnevia.office.excel.ui.ChartData;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.FontFormatDialog2;
import com.dalnevia.office.excel.ui.SortDialog;
import com.dalnevia.office.util.DialogUtils;
import com.fenlerel.customUi.AdvancedColorSelectorWithNoFill;
import com.fenlerel.customUi.ColorPickerPopup;
import com.fenlerel.tempFiles.TempFileFactory;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The editor's dialogs through ExcelViewer as a slot creates it: Sort orders the selected rows by
 * the column picked in its dialog; Find selects the next matching cell and Replace all changes every
 * match to what is typed in the "Replace with" field (found by its id); Insert chart's OK puts the
 * selection's chart on the sheet; a data validation bound typed in the formula bar (the dialog
 * hidden meanwhile) comes back into the dialog's field; a colour style picked for an edited line
 * chart keeps its markers; OK in the fill picker of the font dialog, on a cell without fill,
 * keeps it without fill.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelViewerDialogsTest {
    /**
     * Supplies a fresh folder for each workbook's temporary files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The default names, one per row; their prices are set by row index in fruit(String...).
     */
    private static final String[] FRUIT = { "Pear", "Apple", "Plum", "Fig" };

    @Before
    public void acceptEula() {
        PdfExportListener.EulaSettings.setEulaAccepted();
    }

    /** An .xls with fruit in column A and their prices (3, 1, 4, 2) in column B. */
    private File fruit() throws Exception {
        // The four default names give prices 3, 1, 4 and 2 in rows 0 to 3.
        return fruit(FRUIT);
    }

    /**
     * At most four names may be given, since the prices come from a fixed four-element array
     * indexed by row; column 0 gets each name as rich text and column 1 the price of the same row.
     */
    private File fruit(String... names) throws Exception {
        // The workbook and the writer share this factory, so their temporary files share one
        // folder.
        TempFileFactory temp = new TempFileFactory(folder.newFolder());
        HSSFWorkbook book = new HSSFWorkbook(temp, false);
        HSSFSheet sheet = book.b("Fruit");
        for (int r = 0; r < names.length; r++) {
            HSSFRow row = sheet.c(r);
            row.a(0, HSSFCell.STRING).a(new HSSFRichTextString(names[r]));
            row.a(1, HSSFCell.NUMERIC).a(new double[] { 3, 1, 4, 2 }[r]);
        }
        book.x();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fruit.xls");
        // Always writes fruit.xls in the app's files directory, replacing any earlier one, and
        // hands back that file for open.
        new ClipboardWriter(null, book, null, -1, temp).write(file);
        return file;
    }

    /**
     * Reads the first sheet only and returns null when the cell is absent, so an emptied cell can
     * be asserted as null.
     */
    private static String text(ExcelViewer viewer, int row, int col) {
        HSSFCell cell = viewer.workbook.f(0).d(row, col);
        return cell == null ? null : cell.j().toString();
    }

    /** Replace all in the Find dialog, as a user fills it in. */
    private static void replaceAll(ExcelViewer viewer, String what, String with, boolean matchCase) throws Exception {
        menu(viewer, R.id.excel_find);
        FindReplaceDialog find = (FindReplaceDialog) ShadowDialog.getLatestDialog();
        find.getFindField().setText(what);
        ((EditText) find.findViewById(R.id.excel_replace_text)).setText(with);
        find.getMatchCaseBox().setChecked(matchCase);
        find.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForWork();
    }

    /**
     * Ten rounds of a 100 ms sleep followed by idle, about one second, to give background work
     * time and then run what it posted.
     */
    private static void waitForWork() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void sortOrdersTheSelectedRowsByThePickedColumn() throws Exception {
        ExcelViewer viewer = open(fruit());
        assertTrue("opening leaves the rows' heights alone", !viewer.workbook.f(0).d(0).g());
        viewer.getTableView().selectRange(0, 0, 3, 1, 0, 0);
        menu(viewer, R.id.excel_sort);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("Sort opens its dialog", dialog instanceof SortDialog && dialog.isShowing());
        // by column B, largest first, no heading row
        ((Spinner) dialog.findViewById(R.id.excel_sort_column)).setSelection(1);
        ((RadioButton) dialog.findViewById(R.id.excel_sort_descending)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.excel_sort_header)).setChecked(false);
        ((SortDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWork();
        String[] sorted = { "Plum", "Pear", "Fig", "Apple" };
        for (int r = 0; r < sorted.length; r++) {
            assertEquals(sorted[r], text(viewer, r, 0));
            // 4 - r gives the expected prices 4, 3, 2, 1 for rows 0 to 3.
            assertEquals(4 - r, viewer.workbook.f(0).d(r, 1).h(), 0);
        }
    }

    @Test
    public void findSelectsTheMatchAndReplaceAllChangesEveryMatch() throws Exception {
        ExcelViewer viewer = open(fruit());
        TableView table = viewer.getTableView();
        table.selectRange(0, 0, 0, 0, 0, 0);
        menu(viewer, R.id.excel_find);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("Find opens its dialog", dialog instanceof FindReplaceDialog && dialog.isShowing());
        FindReplaceDialog find = (FindReplaceDialog) dialog;
        // "Plum" sits in row 2, column 0, so the selection moving there shows the find worked.
        find.getFindField().setText("Plum");
        find.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWork();
        Selection selection = table.getSelection();
        assertEquals("the match is selected", 2, selection.selRow);
        assertEquals(0, selection.selCol);

        // Case-sensitive "P" to "B": Pear becomes Bear and Plum becomes Blum, while Apple has only
        // lower-case p and stays.
        replaceAll(viewer, "P", "B", true);
        assertEquals("Bear", text(viewer, 0, 0));
        assertEquals("Apple", text(viewer, 1, 0));
        assertEquals("Blum", text(viewer, 2, 0));
    }

    @Test
    public void replaceAllIgnoringCaseKeepsTheTextAroundAMatchAfterACapitalDottedI() throws Exception {
        // "İ" lowercases to two chars, so positions in a lowercased copy do not fit the text
        ExcelViewer viewer = open(fruit("\u0130zmir fig", "Apple"));
        // Case-insensitive "FIG" matches the "fig" after the six-character prefix; the check is
        // that "İzmir " survives unchanged around the replacement.
        viewer.getTableView().selectRange(0, 0, 0, 0, 0, 0);
        replaceAll(viewer, "FIG", "plum", false);
        assertEquals("\u0130zmir plum", text(viewer, 0, 0));
        assertEquals("Apple", text(viewer, 1, 0));
    }

    @Test
    public void insertChartPutsTheSelectionsChartOnTheSheet() throws Exception {
        ExcelViewer viewer = open(fruit());
        // The count before the dialog is compared with the count after OK, so the test shows
        // exactly one chart was added.
        assertEquals(0, viewer.workbook.f(0).p());
        viewer.getTableView().selectRange(0, 0, 3, 1, 0, 0);
        menu(viewer, R.id.excel_insert_chart);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("Insert chart opens the chart dialog", dialog instanceof ChartEditDialog && dialog.isShowing());
        ((ChartEditDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWork();
        assertEquals("the chart is on the sheet", 1, viewer.workbook.f(0).p());
    }

    @Test
    public void aValidationBoundTypedInTheFormulaBarComesBackToItsField() throws Exception {
        ExcelViewer viewer = open(fruit());
        viewer.getTableView().selectRange(0, 1, 3, 1, 0, 1);
        viewer.onMenuItem(27);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("Data validation opens its dialog", dialog instanceof DataValidationDialog && dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.excel_data_validation_types)).setSelection(1);
        idle();
        // The argument button hides the dialog so the bound can be typed in the formula bar; OK in
        // the viewer then puts that text into the first argument field and shows the dialog again.
        dialog.findViewById(R.id.excel_data_validation_argument_1_button).performClick();
        idle();
        assertTrue("the dialog hides while the bound is typed", !dialog.isShowing());
        viewer.getCellText().setText("=B4");
        viewer.rootView.findViewById(R.id.excel_OK_button).performClick();
        idle();
        assertTrue("the dialog shows again", dialog.isShowing());
        assertEquals("=B4", ((EditText) dialog.findViewById(R.id.excel_data_validation_argument_1)).getText().toString());
    }

    @Test
    public void alignmentCentresAndWrapsTheSelectedCells() throws Exception {
        ExcelViewer viewer = open(fruit());
        viewer.getTableView().selectRange(0, 0, 1, 0, 0, 0);
        menu(viewer, R.id.excel_format_cell_alignment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("Alignment opens its dialog", dialog instanceof AlignmentDialog && dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.excel_alignment_horizontal)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.excel_alignment_vertical)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.excel_alignment_wrap)).setChecked(true);
        ((AlignmentDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWork();
        // Rows 0 and 2 are both checked: each attribute must be set where selected is true (rows 0
        // and 1) and not set in row 2, so only the selection is formatted.
        for (int r = 0; r <= 2; r++) {
            org.apache.poi.hssf.usermodel.HSSFCellStyle style = viewer.workbook.f(0).d(r, 0).m();
            boolean selected = r <= 1;
            assertEquals("centred: row " + r, selected, style.k() == 2);
            assertEquals("vertically centred: row " + r, selected, style.m() == 1);
            assertEquals("wrapped: row " + r, selected, style.l());
        }
    }

    @Test
    public void okInTheFillPickerOfACellWithoutFillKeepsNoFill() throws Exception {
        ExcelViewer viewer = open(fruit());
        viewer.getTableView().selectRange(0, 0, 0, 0, 0, 0);
        menu(viewer, R.id.excel_format_cell_font);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("Font opens its dialog", dialog instanceof FontFormatDialog2 && dialog.isShowing());
        // The fill selector starts with no fill, because the cell has none.
        AdvancedColorSelectorWithNoFill fill = dialog.findViewById(R.id.font_backcolor);
        assertTrue("the cell has no fill", fill.isNoFill());
        fill.performClick();
        idle();
        ((ColorPickerPopup) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue("OK without a pick keeps no fill", fill.isNoFill());
    }

    @Test
    public void pickingAStyleKeepsALineChartsMarkers() throws Exception {
        ExcelViewer viewer = open(fruit());
        viewer.getTableView().selectRange(0, 0, 3, 1, 0, 0);
        menu(viewer, R.id.excel_insert_chart);
        ((ChartEditDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWork();
        HSSFChart chart = viewer.workbook.f(0).b(0);
        chart.a((short) 0);
        chart.d(0, 0);
        // The inserted chart's markers flag is turned on before editing, so the test can see
        // whether picking a style clears it.
        chart.m(0).markers = true;
        // edited as the viewer edits a chart: a copy in the dialog
        HSSFChart copy = new HSSFChart();
        copy.a(chart);
        ChartEditDialog edit = new ChartEditDialog(viewer, new ChartData(viewer.workbook, copy), chart, copy, viewer.workbook, false, -1, 0, viewer, null);
        DialogUtils.show(edit);
        idle();
        ((TabLayout) edit.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        ViewGroup styles = edit.findViewById(R.id.chart_styles_preview);
        ((ViewGroup) styles.getChildAt(0)).getChildAt(1).performClick();
        // OK applies the style to the copy, and waitForWork lets any follow-up work finish before
        // the check.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWork();
        assertTrue("the line chart keeps its markers", copy.m(0).markers);
    }

    /** The zoom picker's plus button is drawn in the theme's control colour. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void zoomPickersPlusButtonShowsInTheThemesControlColour() throws Exception {
        ExcelViewer viewer = open(fruit());
        menu(viewer, R.id.excel_zoom);
        android.widget.ImageButton plus = ShadowDialog.getLatestDialog().findViewById(com.dalnevia.office.officeCommon.R.id.increment);
        android.graphics.drawable.Drawable icon = plus.getDrawable();
        // The bitmap takes the icon's intrinsic size, so the icon must have one.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new android.graphics.Canvas(bitmap));
        android.util.TypedValue normal = new android.util.TypedValue();
        // resolveAttribute with true follows references, leaving in resourceId the colour resource
        // the attribute points to, which ContextCompat then reads.
        plus.getContext().getTheme().resolveAttribute(com.dalnevia.office.officeCommon.R.attr.colorControlNormal, normal, true);
        int expected = android.support.v4.content.ContextCompat.getColor(RuntimeEnvironment.getApplication(), normal.resourceId);
        // the icon's most opaque pixel, its colour as stored (premultiplied) within a step or two
        int drawn = 0;
        // drawn starts as 0, whose alpha is 0, and the strict > keeps the first pixel of greatest
        // alpha; a fully transparent icon would leave 0.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (android.graphics.Color.alpha(bitmap.getPixel(x, y)) > android.graphics.Color.alpha(drawn))
                    drawn = bitmap.getPixel(x, y);
        String message = Integer.toHexString(expected) + " drawn as " + Integer.toHexString(drawn);
        // Shifts 0, 8, 16 and 24 take the blue, green, red and alpha bytes in turn, and each must
        // be within 2 of the expected colour's.
        for (int shift = 0; shift < 32; shift += 8)
            assertTrue(message, Math.abs((expected >>> shift & 0xFF) - (drawn >>> shift & 0xFF)) <= 2);
    }
}
