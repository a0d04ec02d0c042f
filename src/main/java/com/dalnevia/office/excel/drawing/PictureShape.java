package com.dalnevia.office.excel.drawing;

/**
 * A picture on the sheet.
 */
public class PictureShape extends Shape {
}
