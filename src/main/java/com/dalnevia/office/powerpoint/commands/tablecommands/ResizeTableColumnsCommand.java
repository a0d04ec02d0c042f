/*
 * Binds the shared resize steps to the table's column widths list, which they copy for undo and
 * replace wholesale on undo and redo.
 */
package com.dalnevia.office.powerpoint.commands.tablecommands;

import java.util.List;

import org.apache.poi.hslf.model.PPTXTable;

/** New widths of a table's columns. */
public class ResizeTableColumnsCommand extends ResizeTableCellsCommand
{
    @Override
    public int getCommandType()
    {
        return 22;
    }

    @Override
    protected List<Float> sizes(PPTXTable table)
    {
        return table._columnWidths;
    }

    @Override
    protected void setSizes(PPTXTable table, List<Float> sizes)
    {
        table._columnWidths = sizes;
    }
}
