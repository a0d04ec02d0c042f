package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The view (sheet, selection, scroll, zoom) as it was before an edit (for undo) or after it (for
 * redo): taking the edit back or doing it again shows the view as it was then.
 */
public class SaveViewStateCommand extends ExcelUndoCommand {

	private HSSFWorkbook _workbook;
	private TableView.TableViewState _state;
	/** Kept before the edit: shown on undo; else shown on redo. */
	private boolean _beforeEdit;

	@Override
	public int getCommandId() {
		return 8;
	}

	public final void init(HSSFWorkbook workbook, TableView.TableViewState state, boolean beforeEdit) {
		_workbook = workbook;
		_state = state;
		_beforeEdit = beforeEdit;
	}

	private void show() {
		if (_workbook != null && _workbook.u != null && _state != null) {
			_workbook.u.a(_state);
		}
	}

	@Override
	public void undo() {
		if (_beforeEdit) {
			show();
		}
	}

	@Override
	public void redo() {
		if (!_beforeEdit) {
			show();
		}
	}

	@Override
	public void release() {
		_workbook = null;
		_state = null;
	}

	@Override
	public void writeState(RandomAccessFile stream) throws IOException {
		stream.writeBoolean(_beforeEdit);
		_state.writeState(stream);
	}

	@Override
	public void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		_workbook = workbook;
		_beforeEdit = stream.readBoolean();
		_state = new TableView.TableViewState();
		_state.readState(excelViewer, workbook, stream);
	}
}
