package com.dalnevia.office.ui.toolbar.layout;

public class ToolbarsLayout
{
}
