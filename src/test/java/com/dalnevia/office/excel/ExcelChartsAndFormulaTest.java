package com.dalnevia.office.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnevia.office.EditorLauncher;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.excel.loader.WorkbookFilesTest;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.ui.FileOpenActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The chart list, through ExcelViewer as a slot creates it: "Charts" lists the sheet's charts and
 * shows the one picked.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelChartsAndFormulaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void acceptEula() {
        PdfExportListener.EulaSettings.setEulaAccepted();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The workbook of WorkbookFilesTest (a bar chart "Figures" on its first sheet), opened as a tap on it does. */
    private ExcelViewer open() throws Exception {
        File file = WorkbookFilesTest.writeXlsx(new File(RuntimeEnvironment.getApplication().getFilesDir(), "figures.xlsx"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        view.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "com.dalnevia.office.RecognizerLauncher"));
        EditorLauncher launcher = Robolectric.buildActivity(EditorLauncher.class, view).setup().get();
        idle();
        Intent toSlot = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> slot = (Class<? extends Activity>) Class.forName(toSlot.getComponent().getClassName());
        FileOpenActivity host = (FileOpenActivity) Robolectric.buildActivity(slot, toSlot).setup().get();
        ExcelViewer viewer = (ExcelViewer) host.getContentFragment();
        for (int i = 0; i < 50 && (viewer.workbook == null || viewer.loading); i++) {
            Thread.sleep(100);
            idle();
        }
        assertNotNull(viewer.workbook);
        return viewer;
    }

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

    @Test
    public void chartsListShowsThePickedChart() throws Exception {
        ExcelViewer viewer = open();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.excel_charts));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = findList(dialog.getWindow().getDecorView());
        assertEquals(1, list.getCount());
        assertEquals("Figures", list.getItemAtPosition(0));

        list.performItemClick(list, 0, 0);
        idle();
        ChartView chart = (ChartView) viewer.rootView.findViewById(R.id.excel_chartview);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertSame(viewer.workbook.f(0).b(0), chart.getChart());
    }
}
