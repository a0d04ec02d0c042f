/*
 * Replaces the picture a picture shape shows with one read from a file. perform adds the file to
 * the workbook's image store, keeps the new key and the shape's current key, and runs redo. redo
 * and undo each pass a key to show, which marks the workbook and refreshes the viewer. The
 * persisted state is the sheet index, the shape's drawing index and the file's path, name and MIME
 * type, so readState reads the file again.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.PictureShape;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/** Shows another picture (a file) in a picture shape, keeping its place; undo shows the old one. */
public class ReplaceImageCommand extends SheetCommand {
	private PictureShape _shape;
	private ImageStore.ImageKey _oldKey;
	private ImageStore.ImageKey _newKey;
	private String _path;
	private String _name;
	private String _mime;

	public final void perform(ExcelViewer viewer, HSSFSheet sheet, PictureShape shape, String path, String name, String mime)
			throws IOException {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = sheet.m();
		_sheetIndex = _workbook.a(sheet);
		_shape = shape;
		_path = path;
		_name = name;
		_mime = mime;
		ImageStore store = _workbook.z;
		int index;
		// try-with-resources closes the file even if addImage throws. A negative index ends
		// perform with an IOException before the shape changes.
		try (InputStream data = new FileInputStream(path)) {
			index = store.addImage(data, name, mime, null);
		}
		if (index < 0)
			throw new IOException("empty picture " + path);
		// The key is read while index still refers to the entry just added, and that entry is then
		// removed from the store.
		_newKey = store.getImage(index);
		store.removeImage(index);
		_oldKey = shape.getImageKey();
		redo();
	}

	private void show(ImageStore.ImageKey key) {
		if (_shape == null || key == null)
			return;
		_shape.setImageKey(key);
		_workbook.A = true;
		refreshViewer();
	}

	@Override
	public final void redo() {
		show(_newKey);
	}

	@Override
	public final void undo() {
		show(_oldKey);
	}

	@Override
	public final int getCommandId() {
		return 88;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		DrawingManager drawing = drawing();
		stream.writeInt(drawing == null ? -1 : drawing.indexOfShape(_shape));
		stream.writeUTF(_path);
		// A null name or MIME type is written as an empty string, so readState passes empty
		// strings rather than null to perform.
		stream.writeUTF(_name == null ? "" : _name);
		stream.writeUTF(_mime == null ? "" : _mime);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		HSSFSheet sheet = workbook.f(stream.readInt());
		int index = stream.readInt();
		String path = stream.readUTF();
		String name = stream.readUTF();
		String mime = stream.readUTF();
		DrawingObject shape = sheet == null ? null : sheet.r().getShape(index);
		if (shape instanceof PictureShape)
			perform(excelViewer, sheet, (PictureShape) shape, path, name, mime);
	}

	@Override
	public final void release() {
		super.release();
		_shape = null;
	}
}
