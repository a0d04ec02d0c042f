package com.fenlerel.pdf.ui.reflow;

public class ReflowFragment extends com.fenlerel.pdf.ui.PageFragment
{
}
