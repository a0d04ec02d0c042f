package com.dalnevia.office.excel.save.xlsx;

import com.dalnevia.office.OOXML.crypt.OOXMLDecrypter;
import com.dalnevia.office.excel.g.ProgressTracker;

import java.io.File;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes a workbook as an xlsx package encrypted with the workbook's password (agile encryption in a
 * compound file). The decrypter of the written file is kept, so that it can be opened again without
 * asking for the password.
 */
public class EncryptedXlsxExporter extends XlsxExporter {
    /** The decrypter of the file written. */
    public OOXMLDecrypter decrypter;

    EncryptedXlsxExporter(ProgressTracker.ProgressHandle progress, HSSFWorkbook workbook, String sourcePath, int sourceFormat) {
        super(progress, workbook, sourcePath, sourceFormat);
    }

    @Override
    public void write(File file) throws IOException {
        File plain = workbook.o != null ? workbook.o.createTempFile("package") : File.createTempFile("package", ".zip");
        try {
            writePackage(plain);
            decrypter = OOXMLDecrypter.encrypt(plain, file, workbook.x);
        } finally {
            plain.delete();
        }
    }
}
