/*
 * Groups freeform-shape insertions into one undoable command. collectFreeformCommands keeps only
 * insertions whose shape is not deleted later in the given sequence. undo and redo then replay
 * them, calling plain undo or redo only for the command that runs last on each slide and the quiet
 * variants for the rest.
 */
package com.dalnevia.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.poi.hslf.usermodel.SlideShow;

public class MultipleInsertFHCommand extends PowerPointUndoCommand {
	private List <InsertFreeformShapeCommand> _commands;

	public MultipleInsertFHCommand() {
		_commands = new ArrayList<InsertFreeformShapeCommand>();
	}

	/**
	 * Expects every entry to be either an insert or a delete command. Each delete clears the mark
	 * of the latest earlier insert with the same key, so for [insert A, insert B, delete A] only B
	 * is kept. A repeated insert key overwrites the stored index, so a delete unmarks only the
	 * most recent one.
	 */
	public final void collectFreeformCommands(List<ShapeChangeCommand> shapeChangeCommands) {
		Map <Object,Integer> indices = new Hashtable<Object,Integer>(shapeChangeCommands.size());
		boolean [] visited = new boolean[shapeChangeCommands.size()];

		for (int i = 0; i < shapeChangeCommands.size(); i++) {
			ShapeChangeCommand cmd =  shapeChangeCommands.get(i);
			if (cmd instanceof InsertFreeformShapeCommand) {
				InsertFreeformShapeCommand command = (InsertFreeformShapeCommand) cmd;
				indices.put(command.getInsertedShapeKey(), i);
				visited[i] = true;
			}
			else {
				visited[i] = false;
				DeleteShapeCommand delCmd = (DeleteShapeCommand) cmd;
				Integer index = indices.get(delCmd.getDeletedShapeKey());
				if (index != null) {
					visited[index] = false;
				}
			}
		}

		for (int i = 0; i < visited.length; i++) {
			if (visited[i]) {
				InsertFreeformShapeCommand cmd = (InsertFreeformShapeCommand) shapeChangeCommands.get(i);
				cmd.prepareForMultipleInsert();
				_commands.add(cmd);
			}
		}
	}

	@Override
	public final void undo() {
		// Undo walks backwards, so on each slide the lowest index is the one that runs last.
		int [] lastOnSlide = lastCommandIndexPerSlide(true);
		for (int i = _commands.size() - 1; i >= 0; --i) {
			InsertFreeformShapeCommand cmd = _commands.get(i);
			int noSlide = cmd._slideNo - 1;
			if (i == lastOnSlide[noSlide]) {
				cmd.undo();
			}
			else {
				cmd.undoQuietly();
			}
		}
	}

	@Override
	public final void redo() {
		int [] lastOnSlide = lastCommandIndexPerSlide(false);
		for (int i = 0; i < _commands.size(); ++i) {
			InsertFreeformShapeCommand cmd = _commands.get(i);
			int noSlide = cmd._slideNo - 1;
			if (i == lastOnSlide[noSlide]) {
				cmd.redo();
			}
			else {
				cmd.redoQuietly();
			}
		}
	}

	@Override
	public final void save(RandomAccessFile file) throws IOException {
	    file.writeInt(_commands.size());
	    for (ShapeChangeCommand command : _commands) {
	        command.save(file);
	    }
	}

	@Override
	public final void load(SlideShow ppt, RandomAccessFile file) throws IOException {
	    int commandCount = file.readInt();
	    _commands = new ArrayList<InsertFreeformShapeCommand>(commandCount);
	    for (int i = 0; i < commandCount; i++) {
	        // Every stored entry is rebuilt from the factory as an InsertFreeformShapeCommand,
	        // matching the list that save wrote.
	        InsertFreeformShapeCommand command = (InsertFreeformShapeCommand) CommandFactory.create(17);
	        command.load(ppt, file);
	        _commands.add(command);
	    }
	}

	/**
	 * Returns, per 0-based slide, the index of the command visited last when walking in the given
	 * direction, or -1 for slides with none. The array is sized from the first command's slide
	 * show. Commands on slides 2, 1, 2 give slide 2 the index 2 forward and 0 backward.
	 */
	private int [] lastCommandIndexPerSlide(boolean reverse) {
		int count = _commands.get(0).getSlideShow()._slides.size();
		int [] lastOnSlide = new int[count];
		for (int i = 0; i < lastOnSlide.length; i++) {
			lastOnSlide[i] = -1;
		}

		int step 	= reverse ? -1 : +1;
		int end 	= _commands.size();
		int begin 	= reverse ? _commands.size() - 1 : 0;
		// The two-sided bound serves both directions: forward stops at end, and backward stops
		// below zero.
		for (int i = begin; i < end && i >= 0; i += step) {
			lastOnSlide[_commands.get(i)._slideNo - 1] = i;
		}
		return lastOnSlide;
	}

	@Override
	public final int getCommandType() {
		return 40;
	}
}
