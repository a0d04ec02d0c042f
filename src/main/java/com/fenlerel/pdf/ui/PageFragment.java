package com.fenlerel.pdf.ui;

public class PageFragment extends android.support.v4.app.Fragment
{
}
