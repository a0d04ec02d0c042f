/*
 * Turns a saved command type number back into a new command object so its state can be loaded into
 * it; unknown numbers throw.
 */
package com.dalnevia.office.powerpoint.commands;

import com.dalnevia.office.powerpoint.commands.tablecommands.InsertTableCommand;
import com.dalnevia.office.powerpoint.commands.tablecommands.ResizeTableColumnsCommand;
import com.dalnevia.office.powerpoint.commands.tablecommands.ResizeTableRowsCommand;

/**
 * Makes an empty command of a type, to read its state back into (PowerPointCommand.load).
 */
public final class CommandFactory
{
    /**
     * No instances: only the static method is used.
     */
    private CommandFactory()
    {
    }

    /**
     * Where the command's code is here, its case number is what its getCommandType returns, for
     * instance 20 for CreateNotesCommand and 15 for DeleteShapeCommand, so a saved type maps back
     * to the same class.
     */
    public static PowerPointUndoCommand create(int type)
    {
        switch (type)
        {
            case 1: return new ReorderSlidesCommand();
            case 10: return new UpdateSpannableTextCommand();
            case 11: return new UpdateShapeRectCommand();
            case 12: return new InsertTextShapeCommand();
            case 13: return new InsertAutoShapeCommand();
            case 14: return new DeleteShapesCommand();
            case 15: return new DeleteShapeCommand();
            case 16: return new UpdateShapePathCommand();
            case 17: return new InsertFreeformShapeCommand();
            case 18: return new MoveShapeCommand();
            // UpdateNotesTextCommand saves as 19 and comes back as itself here, not as the class
            // at 10 that it extends.
            case 19: return new UpdateNotesTextCommand();
            case 20: return new CreateNotesCommand();
            case 21: return new InsertTableCommand();
            case 22: return new ResizeTableColumnsCommand();
            case 23: return new ResizeTableRowsCommand();
            case 32: return new ShapeFillChangeCommand();
            case 33: return new ShapeLineColorChangeCommand();
            case 35: return new ShapeLineThicknessChangeCommand();
            case 40: return new MultipleInsertFHCommand();
            case 43: return new PasteSlideCommand();
            case 45: return new PasteShapesCommand();
            case 51: return new InsertSuggestionsCommand();
            // Numbers in the gaps, such as 2 or 34, end up here.
            default: throw new IllegalArgumentException("No command of type " + type);
        }
    }
}
