package com.dalnevia.office.excel.menu.anchor;

/** Where the viewer's context menu was opened: on a cell or on a shape's text. */
public abstract class Anchor {
}
