package com.fenlerel.pdf;

public class PDFVectorGraphics
{
}
