package com.dalnevia.office.excel.g.c;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * The package being written: the zip stream that parts go into and the workbook they come from.
 */
public final class XmlContext {
    public final ZipOutputStream zip;
    public final HSSFWorkbook workbook;

    public XmlContext(ZipOutputStream zip, HSSFWorkbook workbook) {
        this.zip = zip;
        this.workbook = workbook;
    }

    /** Starts a part of the path; its bytes follow on zip. */
    public void startPart(String path) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
    }
}
