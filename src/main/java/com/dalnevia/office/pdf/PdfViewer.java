package com.dalnevia.office.pdf;

public class PdfViewer extends com.dalnevia.office.ui.BottomPopupsFragment
{
}
