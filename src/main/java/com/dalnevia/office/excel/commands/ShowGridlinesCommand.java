package com.dalnevia.office.excel.commands;

/**
 * Shows the grid lines of a sheet.
 */
public class ShowGridlinesCommand extends GridlinesCommand {

	@Override
	public int getCommandId() {
		return 56;
	}

	@Override
	protected boolean shows() {
		return true;
	}
}
