package com.dalnevia.office.excel;

/**
 * The viewer's toolbarState field's type; the ribbon keeps its own state (the font list's reset
 * before a format change is TwoRowFragment.resetToolbar), so nothing reads a member of it yet.
 */
public class ToolbarState {
}
