package com.dalnevia.office.pdfExport;

import com.dalnevia.office.Component;
import com.dalnevia.office.excel.pdfExport.ExcelPdfExportService;
import com.dalnevia.office.powerpoint.pdfExport.PowerPointPdfExportService;

/**
 * The export services of the editor modules: the module that opens a file type converts it to PDF.
 * A module whose export engine is not in the build is served by UnavailableExportService, which
 * reports every export as failed: the word processor's for now.
 */
public final class ExportModules {
    private ExportModules() {
    }

    /** The service that exports files with extension ext (no dot); null when no module does. */
    public static Class<?> getModuleExporterClass(String ext) {
        Component component = Component.getByExt(ext);
        if (component == Component.PowerPoint)
            return PowerPointPdfExportService.class;
        if (component == Component.Excel)
            return ExcelPdfExportService.class;
        if (component == Component.Word)
            return UnavailableExportService.class;
        return null;
    }
}
