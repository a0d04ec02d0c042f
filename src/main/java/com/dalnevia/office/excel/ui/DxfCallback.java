package com.dalnevia.office.excel.ui;

/**
 * Hears the differential format (of a conditional formatting rule) that the font or border
 * format dialog hands on when OK is pressed.
 */
public interface DxfCallback {
	void onDxfChanged(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat format);
}
