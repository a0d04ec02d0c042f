/*
 * Adds a picture from a temporary image file to one sheet as an undoable command. redo loads the
 * file into the workbook's ImageStore, wraps it in a PictureShape, inserts the shape's records
 * into the sheet and registers it with the sheet's DrawingManager. When a viewer is held, redo
 * also sizes and centres the picture in the visible window and saves the resulting cell anchor
 * into the anchor fields. writeState persists those fields, the visible range and the file
 * details. readState reads them back in the same order and rebuilds the picture at the saved
 * anchor, without measuring the window again.
 */
package com.dalnevia.office.excel.commands;

import android.graphics.Rect;
import android.media.ExifInterface;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.PictureShape;
import com.dalnevia.office.excel.drawing.ImageDimensions;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.VisibleRange;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

public class InsertImageCommand extends ExcelUndoCommand
{

    /**
     * Makes a name for an image that the workbook's ImageStore does not already use. The name is
     * lower-cased and its path, wildcard, quote, pipe and space characters become underscores. A
     * null name gives null, and a null workbook or store gives the cleaned name with no number
     * added.
     */
    public static String makeUniqueFileName(HSSFWorkbook workBook, String name)
    {
        if (name != null) {
            name = name.toLowerCase().replace('\\', '_').replace('/', '_')
                    .replace(':', '_').replace('*', '_').replace('?', '_')
                    .replace('"', '_').replace('<', '_').replace('>', '_')
                    .replace('|', '_').replace(' ', '_');
        }
        if (name == null) {
            return null;
        }
        if (workBook == null) {
            return name;
        }
        ImageStore store = workBook.z;
        if (store == null) {
            return name;
        }
        // i and cnt go down together, so the names tried run from the image count down to 1. For
        // example, with 3 images and "photo" the loop tries "photo3", then "photo2", then
        // "photo1".
        int cnt = store.getImageCount();
        for (int i = cnt; i > 0; i--) {
            String nextName = name + Integer.toString(cnt--);
            if (!store.hasImageNamed(nextName)) {
                return nextName;
            }
        }
        // The loop leaves cnt at 0, so if every numbered name is taken, or the store holds no
        // images, the result is name + "0", such as "photo0".
        return name + Integer.toString(cnt);
    }

    /**
     * The owning workbook; release sets it to null, and after that redo and undo fail inside their
     * try blocks.
     */
    public HSSFWorkbook _workBook = null;
    public int _sheetIdx = -1;
    public String _imgTmpFile = null;
    public String _imageName = null;
    public String _mime = null;
    /**
     * Held weakly, so a command kept on the undo stack does not keep the viewer alive; each use
     * must allow for get() returning null.
     */
    public WeakReference<ExcelViewer> _excelViewerRef = null;
    boolean _bCreateShapesManager = false;

    /**
     * The picture that redo or readState placed; undo removes this same object from the sheet.
     */
    public PictureShape _shape = null;
    /**
     * Visible cell range used to place the picture; redo reads it and writeState writes it, so it
     * must be set before either of them runs.
     */
    public VisibleRange _visibleRange = null;

    /**
     * Cell anchor and in-cell offsets that writeState saves. redo refreshes them only when a
     * viewer is held, so without one these defaults (rows 0 to 4, columns 0 to 3, zero offsets)
     * are what get written.
     */
    int _topCell = 0;
    int _bottomCell = 4;
    int _leftCell = 0;
    int _rightCell = 3;
    int _leftOffset = 0;
    int _topOffset = 0;
    int _rightOffset = 0;
    int _bottomOffset = 0;

    @Override
    public final void release()
    {
        if (_excelViewerRef != null) {
            _excelViewerRef.clear();
            _excelViewerRef = null;
        }
        _workBook = null;
    }

    /**
     * Gives the clockwise rotation from the file's EXIF orientation tag: 90, 180 or 270. It gives
     * 0 for normal, mirrored or missing orientation, and for any error while reading the tag.
     */
    private static int readExifRotation(File file)
    {
        int rotation = 0;
        try {
            final ExifInterface exif;
            final String imagePath;
            final int exifOrientation;
            imagePath = file.getAbsolutePath();
            exif = new ExifInterface(imagePath);
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                   ExifInterface.ORIENTATION_NORMAL);
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (Throwable t) {
        }
        return rotation;
    }

    /**
     * Each failure is caught and reported through the viewer only if the viewer is still held. An
     * early return leaves the sheet unchanged, except that an image already added to the store
     * stays there.
     */
    @Override
    public final void redo()
    {
        try {
            if (isSheetUnavailable()) {
                return;
            }
            final ImageStore store = _workBook.z;
            PictureShape shape = null;

            // Placeholder bounds handed to the store; the real placement is set later from the
            // visible range and the window.
            final Rect anchorRect = new Rect(0, 0, 200, 200);
            FileInputStream inStream = null;
            int idx = -1;
            int rotation = 0;
            // read the image file and add it into the ImageStore
            try {
                final File imgFile = new File(_imgTmpFile);
                inStream = new FileInputStream(imgFile);
                // A negative index means the store did not accept the image, and the command stops
                // just below.
                idx = store.addImage(inStream, _imageName, _mime, anchorRect);
                // try to get rotation info on image
                rotation = readExifRotation(imgFile);
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
            if (idx < 0) {
                return;
            }

            HSSFSheet sheet = _workBook.f(_sheetIdx);
            ImageStore.ImageKey iKey = store.getImage(idx);
            if (iKey == null) {
                return;
            }
            shape = new PictureShape(iKey);
            if (rotation != 0) {
                shape.setRotation(rotation);
            }
            // If record insertion reports failure, shape becomes null and nothing is registered.
            // An empty or null record list still lets the picture go ahead.
            ArrayList<Record> recList = sheet.b
                    .createPictureRecords(shape);
            if (recList != null && recList.size() > 0) {
                final int index = sheet.b.getDrawingInsertIndex();
                final boolean inserted = sheet.a(recList, index);
                if (!inserted) {
                    shape = null;
                }
            }
            if (shape == null) {
                return;
            }

            // Pixel size read from the file's header for this MIME type; it drives the on-screen
            // sizing below.
            Rect bRect = null;
            RandomAccessFile raFile = new RandomAccessFile(_imgTmpFile, "r");
            try {
                bRect = ImageDimensions.readSize(raFile, _mime);
            } finally {
                raFile.close();
            }

            final int deltaX;
            final int deltaY;
            int left;
            int right;
            int top;
            int bottom;
            // Trims a sixth of the visible column span from each side and a fifth of the row span
            // from top and bottom. For example, columns 0..12 give 2..10 and rows 0..20 give
            // 4..16.
            deltaX = (_visibleRange.lastColumn - _visibleRange.firstColumn) / 6;
            left = _visibleRange.firstColumn + deltaX;
            right = _visibleRange.lastColumn - deltaX;
            // Narrow ranges can trim to nothing; for example, first = last = 3 gives left = right
            // = 3. right is then moved to 4 so the anchor keeps at least one column; rows get the
            // same guard below.
            if (right <= left) {
                right = left + 1;
            }
            deltaY = (_visibleRange.lastRow - _visibleRange.firstRow) / 5;
            top = _visibleRange.firstRow + deltaY;
            bottom = _visibleRange.lastRow - deltaY;
            if (bottom <= top) {
                bottom = top + 1;
            }
            
			
            shape.setCol1(left);
            shape.setCol2(right);
            shape.setRow1(top);
            shape.setRow2(bottom);

            _shape = shape;
            _shape.refreshAnchor(); // on determined the anchor

            // create Shape and insert into sheet
            DrawingManager shapeMgr = sheet.r();
            // Creates the sheet's drawing manager on first use and flags that this command created
            // it.
            if (shapeMgr == null) {
                _bCreateShapesManager = true;
                sheet.t();
                shapeMgr = sheet.r();
            }
            // The manager's state is saved before the shape is added and attached, and restored
            // afterwards, so these two calls do not leave its flags changed.
            final int flags = shapeMgr.saveState();
            shapeMgr.addShape(shape);
            shapeMgr.attachShape(_shape, _workBook, _sheetIdx);
            shapeMgr.restoreState(flags);
            // Dropping the store entry after attaching leaves the image held only by the shape.
            store.removeImage(idx); // remove this since now added to shape
            final ExcelViewer excelViewer = getViewer();
            if (excelViewer != null) {
                final TableView tView = excelViewer.getTableView();
                Rect viewRect = new Rect();
                tView.getDrawingRect(viewRect);

                // modfiy the bound rectangle
                if (bRect.width() <= 5) {
                    // Images of 5 px or less in either direction are widened to a ninth of the
                    // view width. The height also uses the width, so a 900 px view gives a 100 px
                    // square.
                    bRect.right = bRect.left + viewRect.width() / 9;
                }
                if (bRect.height() <= 5) {
                    bRect.bottom = bRect.top + viewRect.width() / 9;
                }
                int _width = bRect.width();
                int _height = bRect.height();
                // make it "4/5 view window region" if width larger than view
                // window width
                if (_width > viewRect.width()) {
                    // An image wider than the view shrinks to four fifths of the view width,
                    // keeping its aspect ratio. For example, a 2000x1000 image in a 1000 px view
                    // becomes 800x400.
                    _width = viewRect.width() << 2;
                    _width /= 5;
                    _height = bRect.height() * _width / bRect.width();
                    bRect.right = bRect.left + _width;
                    bRect.bottom = bRect.top + _height;
                    _width = bRect.width();
                    _height = bRect.height();
                }

                // The picture is centred in the scrolled view but never starts less than a sixth
                // of the view from the top or left. For example, with a 600 px view height, no
                // scroll and a 500 px image, the centred top of 50 is raised to 100.
                int _minTopScroll = viewRect.top + tView.getTableScrollY()
                        + (viewRect.height() / 6);
                int _minLeftScroll = viewRect.left + tView.getTableScrollX()
                        + (viewRect.width() / 6);
                // retrieve the scroll position of table view
                bRect.top = viewRect.top + tView.getTableScrollY()
                        + (viewRect.height() - _height) / 2;
                if (bRect.top < _minTopScroll)
                    bRect.top = _minTopScroll;
                bRect.left = viewRect.left + tView.getTableScrollX()
                        + (viewRect.width() - _width) / 2;
                if (bRect.left < _minLeftScroll)
                    bRect.left = _minLeftScroll;
                // right and bottom are set again because top and left have moved; fitShapeToView
                // then turns this pixel rectangle into the shape's anchor.
                bRect.right = bRect.left + _width;
                bRect.bottom = bRect.top + _height;
                // fit shape into Window region
                DrawingManager.fitShapeToView(_shape, tView, bRect);

                // The anchor chosen by fitShapeToView is copied out, so writeState saves the
                // on-screen placement rather than the visible-range guess.
                _topCell = _shape.getRow1();
                _bottomCell = _shape.getRow2();
                _leftCell = _shape.getCol1();
                _rightCell = _shape.getCol2();

                _leftOffset = _shape.getDx1();
                _topOffset = _shape.getDy1();
                _rightOffset = _shape.getDx2();
                _bottomOffset = _shape.getDy2();

                // show the popup menu for a selected shape
                if (shapeMgr.getSelectedShape() != null) {
                    // The popup menu is shown only if the manager reports a selected shape after
                    // the insert.
                    excelViewer.showPopupMenu();
                }

                // change & redisplay
                excelViewer.refreshTableView();
            }
        }
        catch (Throwable t) {
            final ExcelViewer excelViewer = getViewer();
            if (excelViewer != null) {
                ErrorReporter.report(excelViewer, t);
            }
        }
    }

    /**
     * Lowers the store's image count by one, removes the shape from the sheet's b object and from
     * the drawing manager when one exists, and hides the shape popup.
     */
    @Override
    public final void undo()
    {
        try {
            if (isSheetUnavailable()) {
                return;
            }
            HSSFSheet sheet = _workBook.f(_sheetIdx);
            final ImageStore store = _workBook.z;
            store.setImageCount(store.getImageCount() - 1);

            sheet.b.removeShape(_shape);
            final DrawingManager shapeMgr = sheet.r();
            if (shapeMgr != null) {
                shapeMgr.removeShape((DrawingObject) _shape);
            }
            final ExcelViewer excelViewer = getViewer();
            if (excelViewer != null) {
                excelViewer.dismissPopupMenu();
            }
        }
        catch (Throwable t) {
            final ExcelViewer excelViewer = getViewer();
            if (excelViewer != null) {
                ErrorReporter.report(excelViewer, t);
            }
        }
    }

    /**
     * Id 31 tags this command's saved state so that it is read back with readState.
     */
    @Override
    public final int getCommandId()
    {
        return 31;
    }

    /**
     * Reads the fields in exactly the order writeState writes them: eight anchor ints, four
     * visible-range ints, the sheet index, then three UTF strings. It then rebuilds the picture at
     * the stored anchor. Unlike redo, it applies no EXIF rotation, does not refresh the view and
     * silently ignores every exception.
     */
    @Override
    public final void readState(final ExcelViewer excelViewer,
            final HSSFWorkbook workBook, final RandomAccessFile raFile)
                    throws IOException
    {
        _topCell = raFile.readInt();
        _bottomCell = raFile.readInt();
        _leftCell = raFile.readInt();
        _rightCell = raFile.readInt();
        _leftOffset = raFile.readInt();
        _topOffset = raFile.readInt();
        _rightOffset = raFile.readInt();
        _bottomOffset = raFile.readInt();
        // A fresh VisibleRange is created only when none is set yet, so a later writeState has one
        // to write.
        if (_visibleRange == null) {
            _visibleRange = new VisibleRange();
        }
        _visibleRange.firstColumn = raFile.readInt();
        _visibleRange.firstRow = raFile.readInt();
        _visibleRange.lastColumn = raFile.readInt();
        _visibleRange.lastRow = raFile.readInt();
        _sheetIdx = raFile.readInt();
        _imgTmpFile = raFile.readUTF();
        _imageName = raFile.readUTF();
        _mime = raFile.readUTF();

        // load just like in redo()
        try {
            _workBook = workBook;
            _excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
            if (isSheetUnavailable()) {
                return;
            }
            final ImageStore store = _workBook.z;
            PictureShape shape = null;

            final Rect anchorRect = new Rect(0, 0, 200, 200);
            FileInputStream inStream = null;
            int idx = -1;
            // read the image file and add it into the ImageStore
            try {
                final File imgFile = new File(_imgTmpFile);
                inStream = new FileInputStream(imgFile);
                idx = store.addImage(inStream, _imageName, _mime, anchorRect);
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
            if (idx < 0) {
                return;
            }
            HSSFSheet sheet = _workBook.f(_sheetIdx);
            ImageStore.ImageKey iKey = store.getImage(idx);
            if (iKey == null) {
                return;
            }
            shape = new PictureShape(iKey);
            ArrayList<Record> recList = sheet.b
                    .createPictureRecords(shape);
            if (recList != null && recList.size() > 0) {
                final int index = sheet.b.getDrawingInsertIndex();
                final boolean inserted = sheet.a(recList, index);
                if (!inserted) {
                    shape = null;
                }
            }
            if (shape == null)
                return;

            // set grids value for shapes
            shape.setRow1(_topCell);
            // The saved rows, columns and offsets are applied as they are, instead of being worked
            // out from the visible range and window size.
            shape.setRow2(_bottomCell);
            shape.setCol1(_leftCell);
            shape.setCol2(_rightCell);

            shape.setDx1(_leftOffset);
            shape.setDy1(_topOffset);
            shape.setDx2(_rightOffset);
            shape.setDy2(_bottomOffset);

            _shape = shape;
            _shape.refreshAnchor(); // on determined the anchor

            // create Shape and insert into sheet
            DrawingManager shapeMgr = sheet.r();
            if (shapeMgr == null) {
                _bCreateShapesManager = true;
                sheet.t();
                shapeMgr = sheet.r();
            }
            final int flags = shapeMgr.saveState();
            shapeMgr.addShape(shape);

            shapeMgr.attachShape(_shape, _workBook, _sheetIdx);

            shapeMgr.restoreState(flags);
            store.removeImage(idx); // remove this since now added to shape
        } catch (Throwable t) {
        }
    }

    /**
     * _visibleRange and the three strings must be non-null; writeUTF throws on a null string.
     */
    @Override
    public final void writeState(RandomAccessFile raFile) throws IOException
    {
        raFile.writeInt(_topCell);
        raFile.writeInt(_bottomCell);
        raFile.writeInt(_leftCell);
        raFile.writeInt(_rightCell);
        raFile.writeInt(_leftOffset);
        raFile.writeInt(_topOffset);
        raFile.writeInt(_rightOffset);
        raFile.writeInt(_bottomOffset);
        raFile.writeInt(_visibleRange.firstColumn);
        raFile.writeInt(_visibleRange.firstRow);
        raFile.writeInt(_visibleRange.lastColumn);
        raFile.writeInt(_visibleRange.lastRow);
        raFile.writeInt(_sheetIdx);
        raFile.writeUTF(_imgTmpFile);
        raFile.writeUTF(_imageName);
        raFile.writeUTF(_mime);
    }

    /**
     * Returns null once the viewer has been collected or release has run.
     */
    private ExcelViewer getViewer()
    {
        return _excelViewerRef == null ? null : _excelViewerRef.get();
    }

    /**
     * Returns false when there is no workbook, the index is negative, the sheet is missing or the
     * sheet has no protection. Otherwise it returns the protection's E() result; a true result
     * makes redo, undo and readState skip the insert.
     */
    public final boolean isSheetUnavailable() {
        if (_workBook == null) {
            return false;
        }
        if (_sheetIdx < 0) {
            return false;
        }
        HSSFSheet sheet = _workBook.f(_sheetIdx);
        if (sheet == null) {
            return false;
        }
        
        // check to see if sheet has insertion of shapes turned off.
        SheetProtection protection = sheet.B();
        if (protection == null) {
            return false;
        }
        return protection.E();
    }	
}
