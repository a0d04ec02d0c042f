package com.dalnevia.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Deletes shapes of a slide; undo puts each back at its place in the slide's shape list.
 */
public class DeleteShapesCommand extends PowerPointUndoCommand
{
    private SlideShow _slideShow;
    private int _slideNo;
    private final List<Shape> _shapes = new ArrayList<Shape>();
    private final List<Integer> _positions = new ArrayList<Integer>();

    @Override
    public int getCommandType()
    {
        return 14;
    }

    /** The shapes (all of one slide) are to be deleted; done by redo. */
    public final void init(List<Shape> shapes)
    {
        _shapes.clear();
        _positions.clear();
        if (shapes.isEmpty())
            return;
        Sheet sheet = shapes.get(0).getSheet();
        _slideShow = sheet.g();
        _slideNo = sheet instanceof Slide ? ((Slide) sheet)._slideNo : 0;
        // kept in the order of their places, so undo can put them back front to back
        for (Shape shape : sheet._shapes)
        {
            if (shapes.contains(shape))
            {
                _shapes.add(shape);
                _positions.add(sheet._shapes.indexOf(shape));
            }
        }
    }

    @Override
    public void undo()
    {
        for (int i = 0; i < _shapes.size(); i++)
            _slideShow.a(_slideNo - 1, _shapes.get(i), _positions.get(i));
    }

    @Override
    public void redo()
    {
        for (int i = _shapes.size() - 1; i >= 0; i--)
            _slideShow.a(_slideNo - 1, _shapes.get(i));
    }

    @Override
    public void save(RandomAccessFile file) throws IOException
    {
        file.writeInt(_slideNo);
        writeObject(file, new ArrayList<Integer>(_positions));
        writeObject(file, new ArrayList<Shape>(_shapes));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void load(SlideShow presentation, RandomAccessFile file) throws IOException
    {
        _slideShow = presentation;
        _slideNo = file.readInt();
        _positions.clear();
        _positions.addAll((List<Integer>) readObject(file));
        _shapes.clear();
        _shapes.addAll((List<Shape>) readObject(file));
    }
}
