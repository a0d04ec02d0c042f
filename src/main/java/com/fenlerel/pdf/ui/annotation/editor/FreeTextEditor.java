package com.fenlerel.pdf.ui.annotation.editor;

public class FreeTextEditor extends AnnotationEditor
{
}
