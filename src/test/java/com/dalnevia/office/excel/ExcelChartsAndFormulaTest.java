/*
 * Opens a workbook written by WorkbookFilesTest and drives ExcelViewer through
 * ExcelViewerJobsTest's open, loaded, menu and idle helpers. The chart test opens the Charts
 * dialog, finds its list by walking the dialog's view tree, picks the only entry, and checks that
 * the chart view is shown with the sheet's chart object. The formula test types a formula into the
 * formula bar with the cursor in its first reference and presses F4 twice through the activity's
 * key dispatch. It then presses OK and checks the cell's stored formula and computed value.
 */
package com.dalnevia.office.excel;

import static com.dalnevia.office.excel.ExcelViewerJobsTest.idle;
import static com.dalnevia.office.excel.ExcelViewerJobsTest.loaded;
import static com.dalnevia.office.excel.ExcelViewerJobsTest.menu;
import static com.dalnevia.office.excel.ExcelViewerJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.excel.loader.WorkbookFilesTest;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.ui.CellEditText;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The chart list and the formula helper, through ExcelViewer as a slot creates it: "Charts" lists
 * the sheet's charts and shows the one picked; while a formula is typed in the formula bar, F4
 * turns the reference at the cursor absolute, and the cell gets that reference.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelChartsAndFormulaTest {

    @Before
    public void acceptEula() {
        // Runs before each test, so every viewer is opened with the EULA already accepted.
        PdfExportListener.EulaSettings.setEulaAccepted();
    }

    /** The workbook of WorkbookFilesTest: A1 12.5, B1 7.5 and a bar chart "Figures" on the first sheet. */
    private static ExcelViewer openFigures() throws Exception {
        // Writes figures.xlsx into the app's files directory, opens it, and waits through loaded
        // before returning the viewer.
        return loaded(open(WorkbookFilesTest.writeXlsx(new File(RuntimeEnvironment.getApplication().getFilesDir(), "figures.xlsx"))));
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    private static void key(Activity activity, int code) {
        // Sends a down and an up event with the same timestamp, no repeat and no meta state, then
        // idles so the handlers have run before the caller asserts.
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0));
        idle();
    }

    @Test
    public void chartsListShowsThePickedChart() throws Exception {
        ExcelViewer viewer = openFigures();
        menu(viewer, R.id.excel_charts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = findList(dialog.getWindow().getDecorView());
        // The workbook has one chart, so the list has one entry, labelled with the chart's name.
        assertEquals(1, list.getCount());
        assertEquals("Figures", list.getItemAtPosition(0));

        // Position 0 and id 0 are the only entry; idle lets the chart view come up before it is
        // checked.
        list.performItemClick(list, 0, 0);
        idle();
        ChartView chart = (ChartView) viewer.rootView.findViewById(R.id.excel_chartview);
        // isShown alone would pass for a view of zero size, so the height must also be positive.
        assertTrue("the chart is on screen in place of the grid", chart.isShown() && chart.getHeight() > 0);
        assertSame(viewer.workbook.f(0).b(0), chart.getChart());
    }

    @Test
    public void f4TurnsTheFormulasReferenceAbsolute() throws Exception {
        ExcelViewer viewer = openFigures();
        menu(viewer, R.id.excel_vieweredit);
        viewer.getTableView().selectRange(3, 3, 3, 3, 3, 3);
        idle();
        CellEditText bar = viewer.getCellText();
        bar.requestFocus();
        bar.setText("=A1+B1");
        // With the text "=A1+B1", the cursor at 3 sits just after "A1", so F4 acts on A1 and
        // leaves B1 as it is.
        bar.setSelection(3);
        idle();
        assertTrue("the formula helper is on", viewer.isInlineEditing());

        // The first press makes both parts absolute, "$A$1"; the second leaves only the row
        // absolute, "A$1".
        key(viewer.getActivity(), KeyEvent.KEYCODE_F4);
        assertEquals("=$A$1+B1", bar.getText().toString());
        key(viewer.getActivity(), KeyEvent.KEYCODE_F4);
        assertEquals("=A$1+B1", bar.getText().toString());

        // OK writes the bar into the cell. The stored formula has no leading "=", and its value is
        // A1 + B1 = 12.5 + 7.5 = 20.0, since A$1 still points at A1.
        viewer.rootView.findViewById(R.id.excel_OK_button).performClick();
        idle();
        HSSFSheet sheet = viewer.workbook.f(0);
        assertEquals(HSSFCell.FORMULA, sheet.d(3, 3).c);
        assertEquals("A$1+B1", sheet.d(3, 3).f());
        assertEquals(20.0, sheet.d(3, 3).h(), 0);
    }
}
