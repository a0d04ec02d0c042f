package com.dalnevia.office.powerpoint.commands.tablecommands;

import com.dalnevia.office.powerpoint.PowerPointContext;
import com.dalnevia.office.powerpoint.commands.IgnoreChildrenShapeChangeCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.PPTXTable;

/**
 * Gives a table's columns or rows new sizes (master units) after an edge between them was
 * dragged; the sizes before are kept for undo.
 */
public abstract class ResizeTableCellsCommand extends IgnoreChildrenShapeChangeCommand
{
    protected int _edgeIndex;
    protected List<Float> _oldSizes;
    protected List<Float> _newSizes;

    /** The sizes of the table's columns or rows. */
    protected abstract List<Float> sizes(PPTXTable table);

    protected abstract void setSizes(PPTXTable table, List<Float> sizes);

    /** The table's columns or rows are to take the sizes; done by redo. */
    public final void configure(PPTXTable table, int edgeIndex, List<Float> sizes)
    {
        this._shape = table;
        locateShape(table);
        this._edgeIndex = edgeIndex;
        this._oldSizes = new ArrayList<Float>(sizes(table));
        this._newSizes = new ArrayList<Float>(sizes);
    }

    @Override
    public void undo()
    {
        apply(this._oldSizes);
    }

    @Override
    public void redo()
    {
        apply(this._newSizes);
    }

    private void apply(List<Float> values)
    {
        refreshShape();
        PPTXTable table = (PPTXTable) this._shape;
        setSizes(table, new ArrayList<Float>(values));
        table.relayout(PowerPointContext.get());
        table.c(true);
    }
}
