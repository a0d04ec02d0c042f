package com.dalnevia.office.excel.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalnevia.office.excel.g.ProgressTracker;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * The spreadsheet's clipboard: the system clipboard's text, and beside it, in the app's files, what
 * was copied with that text: copied cells as an xls workbook, or the mark that the text came from a
 * cell editor or text box (its formatting is kept by the editor). The cells and the mark are the
 * clipboard's content only while the system clipboard still holds the text they were copied with.
 */
public class clipboard {
    /** The clip type of copied cells and of content of the suite's other editors. */
    public static final String MIME_SHEETS = "application/ms_office_sheets";
    public static final String MIME_INTERMODULE = "application/ms_office_intermodule";

    /** What was copied with the text: nothing known, cells, or formatted text. */
    private static final int NONE = 0, SHEETS = 1, TEXT = 2;
    private static final String PREFERENCES = "excel_clipboard";

    /** A progress handle for the clipboard's workbook writes, which report no progress. */
    public static class ClipboardSource implements ProgressTracker.ProgressHandle {
        @Override
        public void setProgress(int progress) {
        }
    }

    /** The system clipboard. */
    public final ClipboardManager manager;
    private final Context context;
    private final SharedPreferences preferences;
    private final File file;
    private HSSFWorkbook workbook;
    private boolean writing;
    private boolean written;

    public clipboard(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.file = new File(new File(this.context.getFilesDir(), "clipboard"), "sheets.xls");
    }

    /** Starts using the clipboard. */
    public void open() {
        file.getParentFile().mkdirs();
    }

    /** Stops using the clipboard: a workbook that was read or begun is let go. */
    public void close() {
        workbook = null;
        writing = false;
    }

    /** Whether the system clipboard holds text. */
    public boolean hasText() {
        CharSequence text = getText();
        return text != null && text.length() > 0;
    }

    /** The system clipboard's text, or null. */
    public CharSequence getText() {
        if (manager == null || !manager.hasPrimaryClip())
            return null;
        ClipData clip = manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return null;
        ClipData.Item item = clip.getItemAt(0);
        CharSequence text = item.getText();
        return text != null ? text : item.coerceToText(context);
    }

    /**
     * Puts the text on the system clipboard as what was copied: with the cells written since this
     * clipboard was opened, or else as formatted text of a cell editor or text box.
     */
    public void setText(CharSequence text) {
        String plain = text == null ? "" : text.toString();
        manager.setPrimaryClip(ClipData.newPlainText("", plain));
        preferences.edit()
                .putInt("kind", written ? SHEETS : TEXT)
                .putInt("hash", plain.hashCode())
                .putInt("length", plain.length())
                .apply();
    }

    /** Forgets what was copied with the text. */
    public void resetText() {
        preferences.edit().clear().apply();
    }

    /** Forgets the copied cells. */
    public void resetData() {
        file.delete();
        written = false;
    }

    /** Whether the text is the one that was copied last with cells or formatted text. */
    public boolean isOwnContent(CharSequence text) {
        if (text == null)
            return false;
        String plain = text.toString();
        return preferences.getInt("kind", NONE) != NONE && preferences.getInt("hash", 0) == plain.hashCode()
                && preferences.getInt("length", -1) == plain.length();
    }

    private int kind() {
        return isOwnContent(getText()) ? preferences.getInt("kind", NONE) : NONE;
    }

    /**
     * Whether the system clipboard's text came from outside the suite (it pastes as plain text): not
     * from these copies nor from another editor's copy on the shared clipboard.
     */
    public boolean isRichContent() {
        return kind() == NONE && !com.dalnevia.office.clipboard.SharedClipboard.getInstance().holds(getText());
    }

    /** Whether the clipboard holds copied cells. */
    public boolean hasTextBox() {
        return kind() == SHEETS && file.isFile();
    }

    /** Whether the clipboard holds the formatted text of a cell editor or text box. */
    public boolean hasFormattedText() {
        return kind() == TEXT;
    }

    /** Whether the text is more than placeholders of copied pictures and shapes (it can go into text). */
    public static boolean hasPlainText(CharSequence text) {
        if (text == null)
            return false;
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (!Character.isWhitespace(c) && (c < '\ue000' || c > '\uf8ff'))
                return true;
        }
        return false;
    }

    /** Whether the clipboard's text can be pasted into a text box being edited. */
    public static boolean canPasteIntoTextBox(CharSequence text) {
        return hasPlainText(text);
    }

    /** Whether the clipboard's text can be pasted into cells. */
    public static boolean canPasteIntoCells(CharSequence text) {
        return text != null && text.length() > 0;
    }

    /** Whether a drag's clip can be dropped on the sheet: text, cells or another editor's content. */
    public static boolean isSupported(ClipDescription description) {
        return description != null && (description.hasMimeType("text/*") || description.hasMimeType(MIME_SHEETS)
                || description.hasMimeType(MIME_INTERMODULE));
    }

    private TempFileFactory tempFiles() {
        return new TempFileFactory(new File(new File(context.getCacheDir(), "clipboard"), Long.toString(System.nanoTime())));
    }

    /** Begins copying cells: getWorkbook() answers an empty workbook to copy them into. */
    public void beginWrite() {
        workbook = new HSSFWorkbook(tempFiles(), false);
        writing = true;
    }

    /**
     * The workbook being written, or else the copied cells as a workbook (its first sheet holds them,
     * its selection the copied range); a workbook without sheets when there are none.
     */
    public HSSFWorkbook getWorkbook() throws IOException {
        if (workbook != null)
            return workbook;
        TempFileFactory temp = tempFiles();
        if (!file.isFile())
            return workbook = new HSSFWorkbook(temp, false);
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            workbook = new HSSFWorkbook(new POIFSFileSystem(input), temp);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return workbook;
    }

    /** Keeps the workbook being written as the copied cells. */
    public void commitWrite() throws IOException {
        if (!writing || workbook == null)
            return;
        file.getParentFile().mkdirs();
        File part = new File(file.getParentFile(), "sheets.tmp");
        new ClipboardWriter(new ClipboardSource(), workbook, null, -1, workbook.o).write(part);
        if (!part.renameTo(file)) {
            file.delete();
            if (!part.renameTo(file))
                throw new IOException("Can't keep the copied cells");
        }
        writing = false;
        written = true;
    }

    /** Ends reading the copied cells (the workbook stays with whoever took it). */
    public void endRead() {
        if (!writing)
            workbook = null;
    }

    /** Forgets the copied cells and the formatted text (a copy of something else follows). */
    public void clear() {
        resetData();
        resetText();
    }
}
