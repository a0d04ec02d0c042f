package com.dalnevia.office.excel.formattedText;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The formatting of the text last copied from a cell editor, a text box or the cells. The
 * spreadsheet clipboard keeps the plain text and the mark that the text came with formatting
 * (clipboard.hasFormattedText); this keeps the FormattedText itself, in the app's files beside the
 * clipboard's copied cells, so that a paste in another viewer of the app keeps the formatting too.
 */
public class TextBoxFormatter {

    /** The copied formatted text, or null when none was copied or it could not be read. */
    public FormattedText content;

    private final File file;
    /** When the file that content was read from (or written to) was last changed. */
    private long stamp = -1;

    public TextBoxFormatter(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        file = new File(new File(app.getFilesDir(), "clipboard"), "text.bin");
        load();
    }

    /** Keeps the text that was just copied, in memory and in the file. */
    public void setCopiedText(FormattedText text) {
        content = text;
        if (text == null) {
            file.delete();
            stamp = -1;
            return;
        }
        file.getParentFile().mkdirs();
        try (RandomAccessFile stream = new RandomAccessFile(file, "rw")) {
            stream.setLength(0);
            text.write(stream);
        } catch (IOException e) {
            file.delete();
        }
        stamp = file.lastModified();
    }

    /** Whether copied formatted text is at hand: another viewer's newer copy is read first. */
    public boolean isAvailable() {
        if (file.lastModified() != stamp) {
            load();
        }
        return content != null;
    }

    private void load() {
        if (!file.isFile()) {
            content = null;
            stamp = 0;
            return;
        }
        FormattedText text = new FormattedText();
        try (RandomAccessFile stream = new RandomAccessFile(file, "r")) {
            text.read(stream);
            content = text;
        } catch (IOException | RuntimeException e) {
            content = null;
        }
        stamp = file.lastModified();
    }
}
