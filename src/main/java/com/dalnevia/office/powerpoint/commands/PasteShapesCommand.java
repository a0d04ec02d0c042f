/*
 * Pastes a list of shapes onto one slide as an undoable command. pasteShapes resolves each shape's
 * master link, shifts the shape off any shape with identical bounds, then calls redo. redo fixes
 * placeholder links, ties shapes and their children to the slide, and appends them to the slide's
 * shape list. undo rebuilds the pasted list from the slide, starting at the located first shape,
 * and removes those shapes. After load, the next redo first calls a(_slideShow, 1, 1) on each
 * shape.
 */
package com.dalnevia.office.powerpoint.commands;

import android.graphics.RectF;

import com.fenlerel.util.FloatUtils;
import com.dalnevia.office.powerpoint.ShapeBounds;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

public class PasteShapesCommand extends PPContextShapeChangeCommand {

    private List<Shape> _pastedShapes;
    private boolean _prepareForPaste;

    //****************************************
    // Command
    //****************************************

    public final void pasteShapes(int slideNo,
    				              List<Shape> shapes,
    				              SlideShow ppt) {
        _slideShow 	   = ppt;
        _slideNo 	   = slideNo + 1;
        _pastedShapes  = new ArrayList<Shape>(shapes.size());

        // Master shapes already used by shapes on this slide; a pasted shape may keep a master
        // only if it is not in this list.
        Sheet sheet = _slideShow.getSlide(slideNo);
        List<Shape> slideMasterShapes = new ArrayList<Shape>();
        for (Shape shape : sheet._shapes) {
            Shape masterShape = shape._masterShape;
            if (masterShape != null) {
            	slideMasterShapes.add(masterShape);
            }
        }

        for (Shape shape : shapes) {
            // The slide receives what l() returns, not the shape from the given list.
            Shape shp = shape.l();
            if (shp.Y() && shp._masterShape != null) {
                shp.b(sheet);
                Shape masterShape = Shape.b(shp);
                // With no master, or one already in use on the slide, Shape.c is applied.
                // Otherwise the shape keeps the master and the master is recorded, so a second
                // pasted shape with the same master takes the Shape.c path.
                if (masterShape == null || slideMasterShapes.indexOf(masterShape) != -1) {
                    Shape.c(shp);
                }
                else {
                    shp.e(shp.getAnchorInMasterUnits());
                    shp._masterShape = masterShape;
                    slideMasterShapes.add(masterShape);
                }
            }
            shp._visible = true;
            _pastedShapes.add(shp);
            // Runs before redo, so it compares only against shapes already on the slide, not
            // against earlier shapes of this paste.
            placeWithoutOverlap(shp);
        }

        redo();
    }

    //****************************************
    // UndoCommand
    //****************************************

    @Override
	public final int getCommandType() {
        return 45;
    }

    @Override
	public final void undo() {
        // findShape gives the first pasted shape, located at the end of redo.
        Shape first = findShape();
        int count = _pastedShapes.size();
        int slideIndex = ((Slide)_pastedShapes.get(0).getSheet())._slideNo - 1;
        List<Shape> shapes = _slideShow.getSlide(slideIndex)._shapes;
        List<Shape> pasted = new ArrayList<Shape>(_pastedShapes.size());
        boolean startCopying = false;
        // Pasted shapes are appended one after another, so the list is rebuilt from the first
        // pasted shape onward, taking as many shapes as were pasted. The command then holds the
        // objects currently on the slide for the next redo.
        for (int i = 0; i < shapes.size() && count > 0; i++) {
        	Shape s = shapes.get(i);
        	if (first == s) {
        		startCopying = true;
        	}
        	if (startCopying) {
        		pasted.add(s);
        		count--;
        	}
        }
        _pastedShapes = pasted;
        
        for (Shape shape : _pastedShapes) {
            _slideShow.a(_slideNo - 1, shape);
        }
    }

    @Override
	public final void redo() {
        Sheet sheet = _slideShow.getSlide(_slideNo - 1);
        // Set by load, so this adjustment runs once, on the first redo after loading.
        if (_prepareForPaste) {
            for (Shape shape : _pastedShapes) {
                shape.a(_slideShow, 1.0F, 1.0F);
            }

            _prepareForPaste = false;
        }

        for (Shape shape : _pastedShapes) {
        	// A placeholder whose type is already on the slide loses its placeholder type and
        	// placement id (both set to -1). Otherwise it is linked to the master sheet shape of
        	// the same type, if one exists.
        	if (shape.Y()) {
        		boolean done = false;
        		for (Shape slideShape : sheet._shapes) {
        			if (shape._placeholderType == slideShape._placeholderType) {
        				shape._placeholderType = -1;
        				shape._placementId = -1;
        				done = true;
        				break;
        			}
        		}
        		if (!done) {
        			for (Shape masterShape : sheet._masterSheet._shapes) {
        				if (shape._placeholderType == masterShape._placeholderType) {
        					shape._masterShape = masterShape;
        					break;
        				}
        			}
        		}
        	}

            // Tables and groups pass b(sheet) to their cells or children instead of to themselves.
            if (shape instanceof PPTXTable) {
                for (Shape cell : ((PPTXTable) shape).F()) {
                    cell.b(sheet);
                }
            }
            else if (shape instanceof ShapeGroup) {
                for (Shape child : ((ShapeGroup) shape).e()) {
                    child.b(sheet);
                }
            }
            else {
                shape.b(sheet);
            }
        }

        // The insert index is read on each pass, so each shape is appended after the previous one
        // and the pasted shapes stay contiguous, as undo requires.
        boolean repeat = (_pastedShapes.size() > 1);
        for (Shape shape : _pastedShapes) {
            _slideShow.a(_slideNo - 1,
    				  shape,
    				  _slideShow.getSlide(_slideNo - 1)._shapes.size(),
    				  repeat);
        }
        locateShape(_pastedShapes.get(0));
    }

    @Override
	public final void save(RandomAccessFile file) throws IOException {
        super.save(file);
        writeObject(file, _pastedShapes);
    }

    @Override
	public final void load(SlideShow ppt, RandomAccessFile file) throws IOException {
        super.load(ppt, file);
        _pastedShapes = (ArrayList<Shape>) readObject(file);
        // Makes the next redo call a(_slideShow, 1, 1) on each shape again.
        _prepareForPaste = true;
        for (Shape shape : _pastedShapes) {
            shape._visible = true;
            shape.a(ppt, 1.0F, 1.0F);
        }
    }

    /**
     * Shifts the bounds 15 right and 15 down while any slide shape has exactly the same four
     * edges, restarting the scan after each shift. Starting at (100,100,300,200), with shapes at
     * those bounds and at (115,115,315,215), it ends at (130,130,330,230). The result is then
     * applied through a(bounds, context).
     */
    private void placeWithoutOverlap(Shape shape) {
        List<Shape> shapes = _slideShow.getSlide(_slideNo - 1)._shapes;
        RectF bounds = ShapeBounds.RectConverter.convert(shape.getAnchorInMasterUnits());

        boolean flag = false;
        while (!flag) {
            flag = true;
            for (Shape sh : shapes) {
                RectF rect = ShapeBounds.RectConverter.convert(sh.getAnchorInMasterUnits());
                if (FloatUtils.areEqual(bounds.left, rect.left)
                    && FloatUtils.areEqual(bounds.top, rect.top)
                    && FloatUtils.areEqual(bounds.right, rect.right)
                    && FloatUtils.areEqual(bounds.bottom, rect.bottom)) {
                    bounds.offset(15F, 15F);
                    flag = false;
                    break;
                }
            }
        }
        shape.a(bounds, _powerPointContext);
    }
}
