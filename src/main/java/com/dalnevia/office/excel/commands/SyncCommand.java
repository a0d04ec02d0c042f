package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An edit that is kept in the workbook's edit log, so that a workbook reopened after the editor
 * was stopped can be brought back to where it was: the command writes its state under its id,
 * and a command of that id loads it again (and does the edit).
 */
public interface SyncCommand {

	int getCommandId();

	void writeState(RandomAccessFile stream) throws IOException;

	void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException;
}
