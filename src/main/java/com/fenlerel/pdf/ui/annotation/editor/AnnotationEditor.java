package com.fenlerel.pdf.ui.annotation.editor;

public class AnnotationEditor extends android.view.ViewGroup
{
}
