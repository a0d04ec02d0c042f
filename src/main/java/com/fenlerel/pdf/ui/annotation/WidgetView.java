package com.fenlerel.pdf.ui.annotation;

public class WidgetView
{
}
