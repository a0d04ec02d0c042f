package com.fenlerel.pdf.ui.content;

public class ContentView extends android.view.View
{
}
