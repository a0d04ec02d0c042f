/*
 * Performs a find-and-replace of suggested text across every slide of a presentation and keeps it
 * as one undoable step. replaceText scans each slide's top-level shapes, the members of groups and
 * tables, and the first text shape of the slide's notes. Each text shape whose text contains the
 * search string is passed to SuggestionReplacer, and the returned span becomes an
 * UpdateSpannableTextCommand. undo, redo, save and load then act on that list of child commands in
 * its recorded order.
 */
package com.dalnevia.office.powerpoint.commands;

import android.text.Spannable;

import com.fenlerel.util.Pair;
import com.dalnevia.office.powerpoint.SuggestionReplacer;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.PowerPointContext;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.SlideShow;

public class InsertSuggestionsCommand extends ShapeChangeCommand {
	private boolean _replaceAll;
	public int _numberOfCommands;
	public List<UpdateSpannableTextCommand> _commands;
	/**
	 * Checked before each shape, so another thread can halt a scan midway; replacements already
	 * made stay in _commands and are still undone and redone with the rest.
	 */
	public volatile boolean _stopReplacing;
	public DocumentSource _context;

	public InsertSuggestionsCommand() {
		_commands 		= new ArrayList<UpdateSpannableTextCommand>(1);
		_context 		= PowerPointContext.get();
	}

	public final int replaceText(TextShape shape,
					   			 String findText,
					   			 String replacedBy,
					   			 String suggestor,
					   			 SlideShow ppt,
					   			 boolean matchCase) {
		_shape = shape;
		locateShape(shape);
		_replaceAll 			= true;
		// Running total of the counts SuggestionReplacer returns, handed back to the caller.
		int sum					= 0;
		List <TextShape> affectedShapes = new ArrayList<TextShape>();

		_numberOfCommands = 0;
		for (Slide slide : ppt._slides) {
			List <Shape> containingShapes = new CopyOnWriteArrayList<Shape>();
			// Iterates a snapshot of the slide's shapes. Groups and tables are unwrapped one level
			// only, so a group nested in a group is kept whole and later skipped because it is not
			// a TextShape.
			List <Shape> shapes = new CopyOnWriteArrayList<Shape>(slide._shapes);
			for (Shape shp : shapes) {
				if (shp instanceof ShapeGroup) {
					containingShapes.addAll(((ShapeGroup) shp)._shapes);
				}
				else if (shp instanceof PPTXTable) {
					containingShapes.addAll(((PPTXTable) shp).F());
				}
				else {
					containingShapes.add(shp);
				}
			}

			Notes notes = slide._notes;
			if (notes != null) {
				TextShape [] shps = notes.c();
				if (shps.length > 0) {
					containingShapes.add(shps[0]);
				}
			}

			// Slide numbers on the model are 1-based; the replacer receives a 0-based index.
			int slideNo = slide._slideNo - 1;
			for (Shape shp : containingShapes) {
				if (!_stopReplacing) {
					if (shp instanceof TextShape) {
						TextShape tshp = (TextShape) shp;
						// Without matchCase both sides are lower-cased, so "Teh" finds "teh" and
						// "TEH".
						if (matchCase ? tshp.f().contains(findText)
								: tshp.f().toLowerCase().contains(findText.toLowerCase())) {
							Pair <Spannable,Integer> result =
									SuggestionReplacer.replace(tshp,
												 suggestor,
												 findText,
												 replacedBy,
												 matchCase,
												 slideNo, _context);
							// A null result records no command and adds nothing to the total for
							// this shape.
							if (result == null)
								continue;

		                    UpdateSpannableTextCommand cmd = new UpdateSpannableTextCommand();
		                    cmd.setText(tshp, result.first, false);
		                    _commands.add(cmd);
		                    _numberOfCommands++;
							affectedShapes.add(tshp);
							sum += result.second;

						}
					}
				}
			}
		}

		// Affected shapes go through ppt.a only after the whole scan, once per recorded
		// replacement.
		for (TextShape tshp : affectedShapes) {
			ppt.a(tshp, -1, -1, false, false, false);
		}
		return sum;
	}

	@Override
	public final void undo() {
		for (PowerPointUndoCommand cmd : _commands) {
			cmd.undo();
		}
		// _replaceAll is set by replaceText and restored by load, so a loaded command also
		// refreshes its located shape after replaying.
		if (_replaceAll) {
			refreshShape();
			((TextShape) findShape()).a(-1, -1, true);
		}
	}

	@Override
	public final void redo() {
		for (PowerPointUndoCommand cmd : _commands) {
			cmd.redo();
		}
		if (_replaceAll) {
			refreshShape();
			((TextShape) findShape()).a(-1, -1, true);
		}
	}

	@Override
	public final void save(RandomAccessFile file) throws IOException {
		super.save(file);
		file.writeInt(_numberOfCommands);
		file.writeBoolean(_replaceAll);
		for (PowerPointUndoCommand cmd : _commands) {
			cmd.save(file);
		}

	}

	@Override
	public final void load(SlideShow ppt, RandomAccessFile file) throws IOException {
		super.load(ppt, file);
		// Reads fields in exactly the order save wrote them; the stored count decides how many
		// child commands are rebuilt and appended.
		_numberOfCommands = file.readInt();
		_replaceAll = file.readBoolean();
		for (int i = 0; i < _numberOfCommands; i++) {
			UpdateSpannableTextCommand cmd = new UpdateSpannableTextCommand();
			cmd.load(ppt, file);
			_commands.add(cmd);
		}
	}

	@Override
	public final int getCommandType() {
		return 51;
	}
}
