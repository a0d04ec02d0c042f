package com.dalnevia.office.ui;

public class PropertyPanel
{
}
