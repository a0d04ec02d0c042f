package com.fenlerel.android.wrappers;

import android.text.Spannable;

/** Text with spans made for a shape's text, as the editor and the text selection read it. */
public interface WrappedSpannable extends Spannable
{
}
