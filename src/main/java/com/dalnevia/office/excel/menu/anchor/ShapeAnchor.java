package com.dalnevia.office.excel.menu.anchor;

/** The context menu was opened on the text of the sheet's shape at shapeIndex. */
public class ShapeAnchor extends Anchor {

	public int shapeIndex;
}
