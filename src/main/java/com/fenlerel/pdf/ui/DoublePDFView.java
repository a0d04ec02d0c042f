package com.fenlerel.pdf.ui;

public class DoublePDFView extends PDFView
{
}
