package com.dalnevia.office.excel.xlsx;

import com.dalnevia.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Loads an encrypted xlsx workbook: the decrypter (made from the password) writes the package to a
 * temporary file, which is read as any xlsx; the workbook keeps the password for saving.
 */
public class PasswordXlsxLoader extends XlsxLoader {
    private final OOXMLDecrypter decrypter;
    private final String password;

    public PasswordXlsxLoader(OOXMLDecrypter decrypter, LoadListener listener, TempFileFactory tempFiles, String password) {
        super(listener, tempFiles);
        this.decrypter = decrypter;
        this.password = password;
    }

    @Override
    protected File packageFile() throws Exception {
        File plain = tempFiles != null ? tempFiles.createTempFile("decrypted") : File.createTempFile("decrypted", ".xlsx");
        decrypter.decrypt(plain);
        return plain;
    }

    @Override
    protected void loaded(HSSFWorkbook workbook) {
        // the default password of files that are only protected against writing is not the user's
        workbook.x = "VelvetSweatshop".equals(password) ? null : password;
    }
}
