package com.dalnevia.office.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dalnevia.android.ui.dialogs.SaveChangesDialog;
import com.dalnevia.office.EditorLauncher;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.excel.export.CsvSettingsDialog;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.dalnevia.office.excel.save.xlsx.XlsxExporter;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.pdf.PdfViewerTest;
import com.dalnevia.office.ui.FileOpenActivity;
import com.fenlerel.tempFiles.TempFileFactory;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The spreadsheet editor's jobs, through ExcelViewer as the host (a slot activity) creates it. */
@RunWith(RobolectricTestRunner.class)
public class ExcelViewerJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void acceptEula() {
        PdfExportListener.EulaSettings.setEulaAccepted();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The editor opens the file as a tap on it does: the launcher hands it to a free slot. */
    static ExcelViewer open(File file) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
        view.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "com.dalnevia.office.RecognizerLauncher"));
        EditorLauncher launcher = Robolectric.buildActivity(EditorLauncher.class, view).setup().get();
        idle();
        Intent toSlot = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> slot = (Class<? extends Activity>) Class.forName(toSlot.getComponent().getClassName());
        FileOpenActivity host = (FileOpenActivity) Robolectric.buildActivity(slot, toSlot).setup().get();
        idle();
        return (ExcelViewer) host.getContentFragment();
    }

    /** The loader runs on its own thread: the workbook comes to the viewer through the main looper. */
    static ExcelViewer loaded(ExcelViewer viewer) throws InterruptedException {
        for (int i = 0; i < 50 && (viewer.workbook == null || viewer.loading); i++) {
            Thread.sleep(100);
            idle();
        }
        return viewer;
    }

    private File book(String name) throws Exception {
        TempFileFactory temp = new TempFileFactory(folder.newFolder());
        HSSFWorkbook book = new HSSFWorkbook(temp, false);
        HSSFSheet sheet = book.b("Figures");
        HSSFRow row = sheet.c(0);
        row.a(0, HSSFCell.NUMERIC).a(12.5);
        row.a(1, HSSFCell.NUMERIC).a(7.5);
        book.x();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        new ClipboardWriter(null, book, null, -1, temp).write(file);
        return file;
    }

    /** "Fruit": pear, apple and fig in A1:A3. */
    private File fruit() throws Exception {
        TempFileFactory temp = new TempFileFactory(folder.newFolder());
        HSSFWorkbook book = new HSSFWorkbook(temp, false);
        HSSFSheet sheet = book.b("Fruit");
        for (int r = 0; r < 3; r++)
            sheet.c(r).a(0, HSSFCell.STRING).a(new HSSFRichTextString(new String[] { "pear", "apple", "fig" }[r]));
        book.x();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fruit.xls");
        new ClipboardWriter(null, book, null, -1, temp).write(file);
        return file;
    }

    /** The user taps a cell, types in the formula bar and confirms (the bar's OK button). */
    private static void type(ExcelViewer viewer, int row, int col, String text) {
        viewer.getTableView().selectRange(row, col, row, col, row, col);
        idle();
        viewer.getCellText().setText(text);
        viewer.rootView.findViewById(R.id.excel_OK_button).performClick();
        idle();
    }

    static void menu(ExcelViewer viewer, int id) {
        viewer.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void openTypeSaveAndUndo() throws Exception {
        File file = book("figures.xls");
        ExcelViewer viewer = loaded(open(file));
        TableView table = viewer.getTableView();
        assertEquals("12.5", table.getSelectedCellText(false));

        type(viewer, 1, 0, "42");
        type(viewer, 0, 2, "=A1+B1");
        HSSFSheet sheet = viewer.workbook.f(0);
        assertEquals(42, sheet.d(1, 0).h(), 0);
        assertEquals(20, sheet.d(0, 2).h(), 0);

        menu(viewer, R.id.excel_undo);
        assertTrue(sheet.d(0, 2) == null || sheet.d(0, 2).c != HSSFCell.FORMULA);
        assertEquals(42, sheet.d(1, 0).h(), 0);

        menu(viewer, R.id.excel_save);
        for (int i = 0; i < 50 && viewer.workbook.v(); i++) {
            Thread.sleep(100);
            idle();
        }
        ExcelViewer again = loaded(open(file));
        assertEquals(42, again.workbook.f(0).d(1, 0).h(), 0);
        assertEquals(12.5, again.workbook.f(0).d(0, 0).h(), 0);
    }

    /** Text typed that only ends like a number (a type letter, the word Infinity) is kept as typed. */
    @Test
    public void typedTextWithATypeLetterStaysText() throws Exception {
        ExcelViewer viewer = loaded(open(book("words.xls")));
        type(viewer, 1, 0, "7d");
        type(viewer, 2, 0, "Infinity");
        assertEquals("7d", viewer.workbook.f(0).d(1, 0).r());
        assertEquals("Infinity", viewer.workbook.f(0).d(2, 0).r());
    }

    /** Currency and centre from the toolbar apply to the selected cell, and the grid shows it: no in-cell editor covers it. */
    @Test
    public void currencyAndCentreApplyToTheSelectedCell() throws Exception {
        ExcelViewer viewer = loaded(open(book("prices.xls")));
        menu(viewer, R.id.excel_vieweredit);
        viewer.getTableView().selectRange(0, 0, 0, 0, 0, 0);
        idle();
        menu(viewer, R.id.excel_currency);
        menu(viewer, R.id.excel_align_center);
        assertEquals("$12.50", viewer.getTableView().getSelectedCellText(false).trim());
        assertEquals(2, viewer.workbook.f(0).d(0, 0).m().k());
        assertEquals(View.GONE, viewer.getInlineCellText().getVisibility());
    }

    /** An xls of another writer (a PROTECT record of 0, no DEFCOLWIDTH) opens unprotected, takes a value and saves. */
    @Test
    public void xlsWithProtectZeroOpensUnprotectedAndSaves() throws Exception {
        File file = book("other.xls");
        // the sheet's DEFCOLWIDTH (0x55, width 8) becomes a PROTECT record of 0, of the same size
        String bytes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(file.toPath(), bytes.replace("\u0055\0\u0002\0\u0008\0", "\u0012\0\u0002\0\0\0").getBytes(StandardCharsets.ISO_8859_1));
        ExcelViewer viewer = loaded(open(file));
        assertTrue(!viewer.workbook.f(0).B().E());
        type(viewer, 1, 0, "42");
        menu(viewer, R.id.excel_save);
        for (int i = 0; i < 50 && viewer.workbook.v(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(42, loaded(open(file)).workbook.f(0).d(1, 0).h(), 0);
    }

    /** A CSV file asks for its settings first: with ";" as the separator its fields open in columns. */
    @Test
    public void csvOpensInTheColumnsOfTheSeparatorChosen() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "semi.csv");
        java.nio.file.Files.write(file.toPath(), "name;qty\npear;3\n".getBytes("UTF-8"));
        ExcelViewer viewer = open(file);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof CsvSettingsDialog);
        ((EditText) settings.findViewById(R.id.csv_separator)).setText(";");
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        HSSFSheet sheet = loaded(viewer).workbook.f(0);
        assertEquals("pear", sheet.d(1, 0).r());
        assertEquals(3, sheet.d(1, 1).h(), 0);
    }

    /** A CSV file the host opens again through openUri asks for its settings, as a first open does. */
    @Test
    public void csvReopenedThroughOpenUriAsksItsSettings() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "again.csv");
        Files.write(file.toPath(), "name;qty\npear;3\n".getBytes("UTF-8"));
        ExcelViewer viewer = loaded(open(book("first.xls")));
        viewer.openUri(Uri.fromFile(file), false);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CsvSettingsDialog);
    }

    /** Back on a modified workbook asks to save it and leaves the editor open. */
    @Test
    public void backOnAModifiedWorkbookAsksToSave() throws Exception {
        ExcelViewer viewer = loaded(open(book("back.xls")));
        type(viewer, 1, 0, "42");
        viewer.getTableView().requestFocus();
        viewer.activity.onBackPressed();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SaveChangesDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!viewer.activity.isFinishing());
    }

    /** Insert picture with a picture picked from the gallery, no picture selected, puts it on the sheet. */
    @Test
    public void pictureFromTheGalleryIsInserted() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dot.png");
        Files.write(png.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        ExcelViewer viewer = loaded(open(book("picture.xls")));
        menu(viewer, R.id.excel_vieweredit);
        menu(viewer, R.id.excel_insert_image);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(viewer.activity).getNextStartedActivityForResult();
        shadowOf(viewer.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertEquals(1, viewer.workbook.f(0).r().getShapeCount());
        // it stands inside the view, away from its top-left corner, its anchor inside its first cell
        assertTrue(viewer.workbook.f(0).r().getShape(0).getRow1() > 0);
        assertTrue(viewer.workbook.f(0).r().getShape(0).getDy1() >= 0);
    }

    /** Save As of an xlsx as xls asks about the other format first. */
    @Test
    public void saveAsAnotherTypeAsks() throws Exception {
        HSSFWorkbook book = new HSSFWorkbook(new TempFileFactory(folder.newFolder()), false);
        book.b("Figures");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.xlsx");
        XlsxExporter.create(null, book, null, -1).write(file);
        ExcelViewer viewer = loaded(open(file));
        menu(viewer, R.id.excel_save_as);
        org.robolectric.shadows.ShadowActivity.IntentForResult saveAs = shadowOf(viewer.activity).getNextStartedActivityForResult();
        shadowOf(viewer.activity).receiveResult(saveAs.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(file.getParentFile(), "book.xls"))));
        idle();
        assertEquals(viewer.getString(R.string.excel_dif_file_format),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Save As of an xls as csv (a paid type: a paying user here) asks the csv settings, then about the other format. */
    @Test
    public void saveAsCsvAsksAboutTheFormatAfterItsSettings() throws Exception {
        Object unpaid = PdfViewerTest.setPaid();
        try {
            File file = book("book.xls");
            ExcelViewer viewer = loaded(open(file));
            menu(viewer, R.id.excel_save_as);
            org.robolectric.shadows.ShadowActivity.IntentForResult saveAs = shadowOf(viewer.activity).getNextStartedActivityForResult();
            shadowOf(viewer.activity).receiveResult(saveAs.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(file.getParentFile(), "book.csv"))));
            idle();
            ((CsvSettingsDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(viewer.getString(R.string.excel_dif_file_format),
                    ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            PdfViewerTest.restoreLicence(unpaid);
        }
    }

    /** A tap on the second sheet's tab shows that sheet and keeps it in the workbook; Insert sheet adds a third. */
    @Test
    public void tabShowsItsSheetAndInsertSheetAddsOne() throws Exception {
        File file = book("sheets.xls");
        ExcelViewer viewer = loaded(open(file));
        viewer.workbook.b("Second");
        viewer.onTabSelected(1);
        idle();
        assertEquals("Second", viewer.workbook.c(viewer.getActiveSheetIndex()));
        assertEquals(2, viewer.workbook.j());
        viewer.insertSheet();
        idle();
        assertEquals(3, viewer.workbook.j());
    }

    /** A formula being typed into the formula bar, then Insert sheet, then Enter: the first sheet keeps the formula. */
    @Test
    public void insertSheetKeepsTheFormulaBeingTyped() throws Exception {
        ExcelViewer viewer = loaded(open(book("typing.xls")));
        viewer.getTableView().selectRange(1, 0, 1, 0, 1, 0);
        menu(viewer, R.id.excel_vieweredit);
        viewer.getCellText().requestFocus();
        viewer.getCellText().setText("=A1*2");
        idle();
        viewer.insertSheet();
        idle();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_ENTER);
            if (!viewer.activity.getWindow().getDecorView().dispatchKeyEventPreIme(key)) {
                idle();
                viewer.activity.dispatchKeyEvent(key);
            }
            idle();
        }
        assertEquals(2, viewer.workbook.j());
        assertEquals(25, viewer.workbook.f(0).d(1, 0).h(), 0);
    }

    /** Edit mode shows the active cell's text in the formula bar; leaving the sheet without typing keeps the cell. */
    @Test
    public void editModeWithoutTypingKeepsTheCell() throws Exception {
        ExcelViewer viewer = loaded(open(book("keep.xls")));
        viewer.workbook.b("Second");
        menu(viewer, R.id.excel_vieweredit);
        assertEquals("12.5", viewer.getCellText().getText().toString());
        viewer.onTabSelected(1);
        idle();
        assertEquals(12.5, viewer.workbook.f(0).d(0, 0).h(), 0);
    }

    /** Shift+Down twice on the focused grid, as a keyboard sends it, extends A1 to A1:A3 and types nothing. */
    @Test
    public void shiftArrowExtendsTheSelection() throws Exception {
        ExcelViewer viewer = loaded(open(fruit()));
        TableView table = viewer.getTableView();
        table.requestFocus();
        for (int i = 0; i < 2; i++)
            for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
                KeyEvent key = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_DPAD_DOWN, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
                if (!viewer.activity.getWindow().getDecorView().dispatchKeyEventPreIme(key))
                    viewer.activity.dispatchKeyEvent(key);
            }
        idle();
        Selection selection = table.getSelection();
        assertEquals("0..2", selection.top + ".." + selection.bottom);
        assertEquals("pear", viewer.workbook.f(0).d(0, 0).r());
    }

    /** Keys typed on a cell selected with Down, as a keyboard sends them, go into it in order; Enter stores them. */
    @Test
    public void keysTypedOnACellStoreTheirValue() throws Exception {
        ExcelViewer viewer = loaded(open(book("keys.xls")));
        menu(viewer, R.id.excel_vieweredit);
        viewer.getTableView().requestFocus();
        for (int code : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER })
            for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
                KeyEvent key = new KeyEvent(action, code);
                if (!viewer.activity.getWindow().getDecorView().dispatchKeyEventPreIme(key)) {
                    idle(); // the input method's turn, which hands the key back later
                    viewer.activity.dispatchKeyEvent(key);
                }
                idle();
            }
        assertEquals(30, viewer.workbook.f(0).d(1, 0).h(), 0);
    }

    /** The text typed into the find bar selects the cell holding it. */
    @Test
    public void findBarSelectsTheCellHoldingTheText() throws Exception {
        ExcelViewer viewer = loaded(open(fruit()));
        viewer.onQueryChanged("fig");
        Selection selection = viewer.getTableView().getSelection();
        for (int i = 0; i < 50 && selection.top + selection.left == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("2,0", selection.top + "," + selection.left);
    }

    /** A find of a text no cell holds tells the user it was not found. */
    @Test
    public void findOfAnAbsentTextTellsNotFound() throws Exception {
        ExcelViewer viewer = loaded(open(fruit()));
        viewer.onQueryChanged("zebra");
        String notFound = viewer.getString(R.string.search_not_found);
        for (int i = 0; i < 50 && !notFound.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
    }

    /** A value typed into the formula bar of a General cell shows over the cell as typed, with no "%". */
    @Test
    public void typedValueShowsWithoutPercent() throws Exception {
        ExcelViewer viewer = loaded(open(book("typed.xls")));
        menu(viewer, R.id.excel_vieweredit);
        viewer.getCellText().setText("20");
        idle();
        assertEquals("20", viewer.getInlineCellText().getText().toString());
        assertEquals(View.VISIBLE, viewer.getInlineCellText().getVisibility());
    }

    /** 20 typed into the formula bar of a percent cell is stored as the cell shows it, 20%: 0.2. */
    @Test
    public void numberTypedIntoAPercentCellIsThatManyPercent() throws Exception {
        ExcelViewer viewer = loaded(open(book("percent.xls")));
        menu(viewer, R.id.excel_vieweredit);
        viewer.getTableView().selectRange(0, 1, 0, 1, 0, 1);
        idle();
        menu(viewer, R.id.excel_percent);
        type(viewer, 0, 1, "20");
        assertEquals(0.2, viewer.workbook.f(0).d(0, 1).h(), 1e-9);
    }

    /** An encrypted .xlsx asks for its password; a wrong one is told in words and asked again, the right one opens the workbook. */
    @Test
    public void encryptedXlsxOpensAfterThePassword() throws Exception {
        HSSFWorkbook book = new HSSFWorkbook(new TempFileFactory(folder.newFolder()), false);
        book.b("Locked");
        book.x = "secret";
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "locked.xlsx");
        XlsxExporter.create(null, book, null, -1).write(file);

        ExcelViewer viewer = open(file);
        enterPassword("wrong");
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog); i++) {
            Thread.sleep(100);
            idle();
        }
        android.app.AlertDialog told = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid password", shadowOf(told).getMessage().toString());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        enterPassword("secret");
        assertEquals("Locked", loaded(viewer).workbook.c(0));
    }

    private static void enterPassword(String password) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.password)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
