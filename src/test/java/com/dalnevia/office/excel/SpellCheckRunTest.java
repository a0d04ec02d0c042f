package com.dalnevia.office.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.fenlerel.tempFiles.TempFileFactory;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Review > Check spelling and the check of edited text, through ExcelViewer as a slot creates it. */
@RunWith(RobolectricTestRunner.class)
public class SpellCheckRunTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void acceptEula() {
        PdfExportListener.EulaSettings.setEulaAccepted();
    }

    @Test
    public void checkSpellingGoesOverTheSheetAndEditsAreCheckedAgain() throws Exception {
        TempFileFactory temp = new TempFileFactory(folder.newFolder());
        HSSFWorkbook book = new HSSFWorkbook(temp, false);
        HSSFRow row = book.b("Words").c(0);
        row.a(0, HSSFCell.STRING).a(new HSSFRichTextString("first words"));
        row.a(3, HSSFCell.STRING).a(new HSSFRichTextString("more words"));
        book.x();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "words.xls");
        new ClipboardWriter(null, book, null, -1, temp).write(file);
        ExcelViewer viewer = ExcelViewerJobsTest.open(file);

        // The run starts at the selected cell and stops only at a misspelled word or the sheet's end.
        ExcelViewerJobsTest.menu(viewer, R.id.excel_check_spelling);
        assertFalse(viewer.getSpellChecker().isChecking());
        assertEquals(viewer.getString(R.string.excel_spell_check_done), ShadowToast.getTextOfLatestToast());

        // A change of the cell's text is checked a moment later; its result enables Set language.
        viewer.getInlineCellText().setText("other words");
        for (int i = 0; i < 50 && viewer.contextMenuController.getResult() == null; i++) {
            Thread.sleep(100);
            ExcelViewerJobsTest.idle();
        }
        assertNotNull(viewer.contextMenuController.getResult());

        // Review > Language lists the languages under the tapped button, the checked one marked.
        viewer.handleMenuItem(new RoboMenuItem(R.id.excel_set_language), viewer.rootView.findViewById(R.id.excel_OK_button));
        ExcelViewerJobsTest.idle();
        android.widget.ListView list = viewer.contextMenuController.popup.getListView();
        assertEquals(viewer.contextMenuController.items.size() + 1, list.getCount());
        Object checked = list.getItemAtPosition(list.getCheckedItemPosition());
        assertEquals(new java.util.Locale(viewer.getSpellChecker().getLanguage()).getDisplayLanguage(), checked);
    }
}
