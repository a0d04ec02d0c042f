package com.fenlerel.pdf.ui;

public class TextSelectionView
{
}
