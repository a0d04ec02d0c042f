package com.dalnevia.office.excel.ui;

/** The actions on one of a sheet's charts, picked by index (ExcelViewer.DeleteListener answers one). */
public final class ChartActions {

	private ChartActions() {
	}

	/** Gets the index of the picked chart: the same role as IndexPicker.Listener. */
	public interface Callback extends IndexPicker.Listener {
	}
}
