package org.apache.poi.hslf.usermodel;

import java.util.zip.ZipFile;

/**
 * A chart of a pptx, kept as the parts of the package it came from: the chart part (b), its relationships
 * (c), its embedded workbook, and its colour (d) and style (e) parts. They are copied as they are when the
 * presentation is saved as pptx.
 */
public class ChartParts {
    public ZipFile a;
    public String b;
    public String c;
    public String d;
    public String e;
    /** The path of the embedded workbook in the package. */
    public String workbook;

    public ChartParts(ZipFile source, String chartPath, String relsPath, String workbookPath) {
        a = source;
        b = chartPath;
        c = relsPath;
        workbook = workbookPath;
    }

    /** The path of the chart's embedded workbook. */
    public String c() {
        return workbook;
    }
}
