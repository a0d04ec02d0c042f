/*
 * Changes a shape's stacking position on its slide as an undoable command. moveShape removes the
 * shape and reinserts it at a position chosen by the move type, keeping the new index. redo moves
 * the located shape to that index, and undo moves the shape at that index back to the inherited
 * _shapeId.
 */
package com.dalnevia.office.powerpoint.commands;

import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.powerpoint.ShapeMover;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

public class MoveShapeCommand extends IgnoreChildrenShapeChangeCommand {

	private int _newId = -1;

	//****************************************
	// Command
	//****************************************

	public final void moveShape(Shape shape, Slide slide, ShapeMover.MoveType mtype) {
		locateShape(shape);
		int newIdx = 0;
		int oldIndex = -1;
		for (int i = 0; i<slide._shapes.size(); i++) {
			if (slide._shapes.get(i).equals(shape)) {
				oldIndex = i;
				break;
			}
		}
		// The new index counts within the list after removal. With five shapes and the target at
		// 2, UP reinserts it at 3, DOWN at 1, TOP at the end (4) and BOTTOM at 0.
		if (UiUtils.check(oldIndex != -1)) {
			slide.b(shape);
			switch(mtype) {
				case TOP:
					slide.a(shape);
					newIdx = slide._shapes.size()-1;
					break;
				case UP:
					newIdx = oldIndex + 1;
					slide.a(shape, newIdx);
					break;
				case DOWN:
					newIdx = oldIndex - 1;
					slide.a(shape, newIdx);
					break;
				case BOTTOM:
					newIdx = 0;
					slide.a(shape, newIdx);
					break;
				default:
					newIdx = -1;
			}
		}
		else {
			// A shape not found on the slide leaves _newId at -1.
			newIdx = -1;
		}
		_newId = newIdx;
	}

	//****************************************
	// UndoCommand
	//****************************************

	@Override
	public final int getCommandType() {
		return 18;
	}

	@Override
	public final void undo() {
		Shape shape = getShapeAt(_newId);
		_slideShow.a(_slideNo-1, shape);
		_slideShow.a(_slideNo-1, shape, _shapeId);
	}

	@Override
	public final void redo() {
		Shape shape = findShape();
		_slideShow.a(_slideNo-1, shape);
		_slideShow.a(_slideNo-1, shape, _newId);
	}

	@Override
	public final void save(RandomAccessFile file) throws IOException {
		super.save(file);
		// Written after the base fields; load reads it back in the same position.
		file.writeInt(_newId);
	}

	@Override
	public final void load(SlideShow ppt, RandomAccessFile file) throws IOException {
		super.load(ppt, file);
		_newId = file.readInt();
	}
}
