package com.dalnevia.office.excel.commands;

/**
 * Hides the grid lines of a sheet.
 */
public class HideGridlinesCommand extends GridlinesCommand {

	@Override
	public int getCommandId() {
		return 57;
	}

	@Override
	protected boolean shows() {
		return false;
	}
}
