/*
 * Adds a new empty text box to one slide as an undoable command, optionally filled with a saved
 * text run. insertAtSlide stores the 1-based slide number, runs redo to create and attach the box,
 * then records its location. undo removes the box through the slide show. save and load persist
 * only whether a text run exists and the run itself.
 */
package com.dalnevia.office.powerpoint.commands;

import android.graphics.RectF;

import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.PowerPointContext;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.TextPainter;
import org.apache.poi.hslf.usermodel.SlideShow;

public class InsertTextShapeCommand extends ShapeChangeCommand {

	public InsertTextShapeCommand() {
		_shape 		= null;
		_textRun 	= null;
	}

	/**
	 * Hides the inherited field of the same name; code in this class reads and writes this one.
	 */
	Shape 			_shape;
    public TextRun 			_textRun;

	//****************************************
	// Command
	//****************************************

	public final void insertAtSlide(int slideNo,
									SlideShow ppt) {
		_slideShow 	= ppt;
		// Stored 1-based; redo and undo subtract one to index the slide list.
		_slideNo	= slideNo + 1;
		_shape 		= null;
		redo();
		locateShape(_shape);
	}

	//****************************************
	// UndoCommand
	//****************************************

	@Override
	public final int getCommandType() {
		return 12;
	}

	@Override
	public final void undo() {
		ensureShape();
    	_slideShow.a(_slideNo - 1, _shape);
	}

	@Override
	public final void redo() {
		// Each redo builds a fresh TextBox, so _shape points to a new object after every redo and
		// the registered listener is told about that object.
		Slide slide 	= _slideShow._slides.get(_slideNo-1);
		TextBox tshp 	= null;
	    if (slide != null) {
	    	tshp 		= new TextBox((ShapeGroup) null);
	    	_slideShow.a(tshp, 100);
	    	slide.a(tshp);
	    }

	    if (_textRun != null) {
	    	layoutTextRun(tshp, _textRun);
	    }
	    _shape = tshp;

	    SlideShow.ShapeListener listener = _slideShow.o;
        if (listener != null) {
        	listener.a(_shape, false);
        }
	}

	/**
	 * Attaches the run to the shape in both directions, then sizes the anchor to the measured text
	 * with a floor of 700 on each side. A measured width of 420 becomes 700, so right = left +
	 * 700. The width is applied before the height is measured.
	 */
	public static void layoutTextRun(TextShape shape, TextRun txtRun) {
    	shape.a(txtRun);
    	txtRun._shape = shape;

    	DocumentSource context = PowerPointContext.get();
	    RectF bounds = shape.getAnchorInMasterUnits();
	    float width = TextPainter.b(shape, context);
	    float minWidth = 700F;
	    if (width < minWidth) {
	    	width = minWidth;
	    }
	    bounds.right = bounds.left + width;
	    shape.e(bounds);
	    
	    float height = TextPainter.a(shape, context);
	    float minHeight = 700F;
	    if (height < minHeight) {
	    	height = minHeight;
	    }
	    bounds.bottom = bounds.top + height;
	    shape.e(bounds);
    } 
	
	@Override
	public final void save(RandomAccessFile file) throws IOException {
		super.save(file);
		// A flag precedes the run so load knows whether an object follows.
		boolean hasTextRun = (_textRun != null);
		file.writeBoolean(hasTextRun);
		if (hasTextRun) {
			writeObject(file, _textRun);
		}		
	}

	@Override
	public final void load(SlideShow ppt, RandomAccessFile file) throws IOException {
		super.load(ppt, file);
		if (file.readBoolean()) {
			_textRun = (TextRun) readObject(file);
		}
	}
}
