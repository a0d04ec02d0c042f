package com.dalnevia.office.excel.ui;

/**
 * The state of an inline edit that a dialog started, as the viewer's chartHelper field holds it:
 * set while the formula bar edits a dialog's field, with the function hint of that edit.
 */
public class ChartHelper extends FunctionHintPanel {
}
