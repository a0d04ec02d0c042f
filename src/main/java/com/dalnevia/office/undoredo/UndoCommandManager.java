package com.dalnevia.office.undoredo;

import java.util.ArrayList;

/**
 * The history of a document's edits: the commands done, in order, grouped into steps (a step is
 * one command, or all the commands added between beginGroup and endGroup). Undo takes back the
 * step before the pointer, redo does the step after it again; a new step drops the steps that
 * were undone.
 */
public class UndoCommandManager
{
    /** The number of commands done (those before the pointer). */
    public int _commandPointer;

    private final ArrayList<UndoCommand> commands = new ArrayList<UndoCommand>();
    /** For each command, whether it starts a step. */
    private final ArrayList<Boolean> stepStarts = new ArrayList<Boolean>();
    private int groupDepth;
    private boolean groupStarted;

    /** Adds a command that was done. */
    public void add(UndoCommand command)
    {
        while (commands.size() > _commandPointer)
        {
            commands.remove(commands.size() - 1).release();
            stepStarts.remove(stepStarts.size() - 1);
        }
        boolean starts = groupDepth == 0 || !groupStarted;
        if (groupDepth > 0)
            groupStarted = true;
        commands.add(command);
        stepStarts.add(starts);
        _commandPointer = commands.size();
    }

    /** The commands added until the matching endGroup make one step. */
    public void beginGroup()
    {
        if (groupDepth++ == 0)
            groupStarted = false;
    }

    public void endGroup()
    {
        if (groupDepth > 0)
            groupDepth--;
    }

    /** Ends the group, taking back what it did. */
    public void cancelGroup()
    {
        boolean hadCommands = groupStarted;
        endGroup();
        if (groupDepth == 0 && hadCommands)
        {
            undo();
            while (commands.size() > _commandPointer)
            {
                commands.remove(commands.size() - 1).release();
                stepStarts.remove(stepStarts.size() - 1);
            }
        }
    }

    /** Whether there is a step to undo. */
    public boolean canUndo()
    {
        return _commandPointer > 0;
    }

    /** Whether there is a step to redo. */
    public boolean canRedo()
    {
        return _commandPointer < commands.size();
    }

    /** Takes back the last step; false when there was none. */
    public boolean undo()
    {
        if (!canUndo())
            return false;
        do
        {
            _commandPointer--;
            commands.get(_commandPointer).undo();
        }
        while (_commandPointer > 0 && !stepStarts.get(_commandPointer));
        return true;
    }

    /** Does the next step again. */
    public void redo()
    {
        if (!canRedo())
            return;
        do
        {
            commands.get(_commandPointer).redo();
            _commandPointer++;
        }
        while (_commandPointer < commands.size() && !stepStarts.get(_commandPointer));
    }

    /** Forgets the history. */
    public void clear()
    {
        for (UndoCommand command : commands)
            command.release();
        commands.clear();
        stepStarts.clear();
        _commandPointer = 0;
        groupDepth = 0;
    }
}
