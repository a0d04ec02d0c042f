package com.fenlerel.pdf;

public class PDFTextReflowPrint
{
}
