package com.dalnevia.office.excel.drawing;

/**
 * The drawing of a chart placed on the sheet.
 */
public class ChartShape extends Shape {
}
