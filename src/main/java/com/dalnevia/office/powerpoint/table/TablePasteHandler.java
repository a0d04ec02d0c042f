/*
 * Pastes the first copied table onto an existing table, starting at the first selected cell: each
 * overlapping cell's text run is replaced through an UpdateSpannableTextCommand handed to
 * viewer.document.a, and the target table is laid out again once at the end.
 */
package com.dalnevia.office.powerpoint.table;

import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.powerpoint.PowerPointViewer;
import com.dalnevia.office.powerpoint.commands.UpdateSpannableTextCommand;

import java.io.IOException;
import java.util.List;

import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TableCell;

/**
 * A copied table pasted into a cell: the copied cells' texts go into the table's cells from that
 * cell on (right and down), each a step of the history.
 */
public final class TablePasteHandler
{
    private TablePasteHandler()
    {
    }

    public static void paste(PowerPointViewer viewer, List<Shape> targets, List<?> data)
    {
        // Does nothing unless the first target is a table cell and the first data item is a table;
        // any further entries in either list are ignored.
        if (targets.isEmpty() || !(targets.get(0) instanceof TableCell) || data.isEmpty() || !(data.get(0) instanceof PPTXTable))
            return;
        TableCell start = (TableCell) targets.get(0);
        PPTXTable target = start._table;
        PPTXTable copied = (PPTXTable) data.get(0);
        // Both bounds clip the paste, dropping the copied cells that fall outside the target.
        // Example: a 3x3 copy started at row 4, column 1 of a 5x5 table fills only row 4, columns
        // 1 to 3.
        for (int row = 0; row < copied.getRowCount() && start._row + row < target.getRowCount(); row++)
        {
            for (int col = 0; col < copied.getColumnCount() && start._col + col < target.getColumnCount(); col++)
            {
                TableCell from = copied.getCell(row, col);
                TableCell to = target.getCell(start._row + row, start._col + col);
                UpdateSpannableTextCommand command = new UpdateSpannableTextCommand();
                command.init(to, from.getTextRun());
                try
                {
                    viewer.document.a(command);
                }
                catch (IOException e)
                {
                    // A failure on one cell is reported, and the loop goes on with the remaining
                    // cells.
                    ErrorReporter.report(viewer.activity, e, null);
                }
            }
        }
        // Layout runs once after all cells change rather than after each command.
        target.relayout(com.dalnevia.office.powerpoint.PowerPointContext.get());
        target.c(true);
    }
}
