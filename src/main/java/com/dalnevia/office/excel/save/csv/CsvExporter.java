package com.dalnevia.office.excel.save.csv;

import com.dalnevia.office.excel.ExcelSettings;
import com.dalnevia.office.excel.g.ProgressTracker;
import com.fenlerel.prefs.PreferenceFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * Writes a sheet as CSV: each cell's value as shown (formulas by their results), fields with the
 * separator, quotes or line ends quoted, in the text encoding given (else the one set for CSV
 * files, else UTF-8).
 */
public class CsvExporter {
    private final ProgressTracker.ProgressHandle progress;
    private final HSSFSheet sheet;
    private final String sourcePath;
    private final String encoding;

    public CsvExporter(ProgressTracker.ProgressHandle progress, HSSFSheet sheet, String sourcePath, String encoding) {
        this.progress = progress;
        this.sheet = sheet;
        this.sourcePath = sourcePath;
        this.encoding = encoding;
    }

    /** Writes the sheet to the file. */
    public void export(File file) throws IOException {
        char separator = PreferenceFactory.get(ExcelSettings.PREFERENCES).getString("csv_separator", ",").charAt(0);
        String charset = encoding != null && !encoding.isEmpty() ? encoding : ExcelSettings.getDefaultEncoding();
        if (charset == null)
            charset = "UTF-8";
        HSSFDataFormatter formatter = new HSSFDataFormatter();
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset))) {
            int last = sheet.g;
            for (int r = 0; r <= last; r++) {
                HSSFRow row = sheet.d(r);
                if (row != null) {
                    int end = row.c();
                    for (int c = 0; c < end; c++) {
                        if (c > 0)
                            out.write(separator);
                        HSSFCell cell = row.b(c);
                        if (cell != null)
                            out.write(field(formatter.a(cell), separator));
                    }
                }
                out.write("\r\n");
                if (progress != null && last > 0)
                    progress.setProgress(r * 100 / last);
            }
        }
    }

    /** A field quoted when it holds the separator, a quote or a line end. */
    static String field(String text, char separator) {
        if (text.indexOf(separator) < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0)
            return text;
        return '"' + text.replace("\"", "\"\"") + '"';
    }
}
