package com.fenlerel.pdf;

public class PDFTextFormatting {
}
