package com.dalnevia.office.powerpoint.formats;

import com.fenlerel.drawml.opc.PartLoader;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;

import org.apache.poi.hslf.model.Sheet;

/**
 * Where a DrawingML shape is read: its sheet, the theme its style references resolve against, and
 * the part that loads its pictures.
 */
public class ShapeContext {
    private final Sheet sheet;
    public final Theme theme;
    public final PartLoader part;

    public ShapeContext(Sheet sheet, Theme theme, PartLoader part) {
        this.sheet = sheet;
        this.theme = theme;
        this.part = part;
    }

    public final Sheet getSheet() {
        return sheet;
    }
}
