package com.fenlerel.pdf.ui.content;

public class AutoSizeContentView extends ContentView
{
}
