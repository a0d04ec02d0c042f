package com.fenlerel.drawml.reader.styles;

import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TablePartStyle;
import com.dalnevia.office.util.optionalProperties.OptionalBool;

import org.apache.poi.hslf.model.TableCell;
import org.apache.poi.hslf.model.TextProp;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;

/**
 * Gives a table cell the look its table style part says, where the file gave the cell none of its
 * own: fill, borders, and text colour and weight.
 */
public final class CellStyleApplier {
    /** Cell border index (0 top, 1 right, 2 bottom, 3 left, 4 and 5 diagonals) to part border. */
    private static final int[] PART_BORDER = {2, 1, 3, 0, 6, 7};

    private CellStyleApplier() {
    }

    public static void apply(TablePartStyle part, TableCell cell) {
        cell._styleProps = part;
        if (part == null) return;
        if (!cell._customFill && part.fill != null) {
            FillApplier.apply(part.fill, cell);
        }
        for (int i = 0; i < cell._borders.length; i++) {
            LineProperties lp = part.borders[PART_BORDER[i]];
            if (!cell._customLine[i] && lp != null) cell._borders[i] = lp;
        }
        TextRun run = cell.getTextRun();
        for (int level = 0; level < run._levelCharProps.length; level++) {
            TextProps props = new TextProps();
            if (run._levelCharProps[level] != null) props.putAll(run._levelCharProps[level]);
            if (part.fontColor != null && !props.containsKey(10)) props.a(new TextProp(10, part.fontColor));
            if (part.bold != OptionalBool.UNSET && !props.containsKey(0)) {
                props.a(new TextProp(0, part.bold == OptionalBool.TRUE));
            }
            if (part.italic != OptionalBool.UNSET && !props.containsKey(1)) {
                props.a(new TextProp(1, part.italic == OptionalBool.TRUE));
            }
            run._levelCharProps[level] = props;
        }
    }
}
