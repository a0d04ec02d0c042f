/*
 * Binds the shared resize steps to the table's row heights list, which they copy for undo and
 * replace wholesale on undo and redo.
 */
package com.dalnevia.office.powerpoint.commands.tablecommands;

import java.util.List;

import org.apache.poi.hslf.model.PPTXTable;

/** New heights of a table's rows. */
public class ResizeTableRowsCommand extends ResizeTableCellsCommand
{
    @Override
    public int getCommandType()
    {
        return 23;
    }

    @Override
    protected List<Float> sizes(PPTXTable table)
    {
        return table._rowHeights;
    }

    @Override
    protected void setSizes(PPTXTable table, List<Float> sizes)
    {
        table._rowHeights = sizes;
    }
}
