package com.dalnevia.office.excel.tableView;

/** A paste whose target selection can't take what the clipboard holds (e.g. text into a range). */
public class SelectionNotCompatibleForPaste extends RuntimeException {

	public SelectionNotCompatibleForPaste() {
		super("The selection is not compatible with the clipboard content");
	}
}
