package com.fenlerel.pdf;

public class PDFOutline
{
}
