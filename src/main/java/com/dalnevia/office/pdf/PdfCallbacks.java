package com.dalnevia.office.pdf;

public interface PdfCallbacks
{
}
