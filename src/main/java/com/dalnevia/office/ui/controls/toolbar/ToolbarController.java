package com.dalnevia.office.ui.controls.toolbar;

public class ToolbarController
{
}
