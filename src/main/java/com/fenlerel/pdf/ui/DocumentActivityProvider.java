package com.fenlerel.pdf.ui;

import android.content.Context;

/** Finds the document activity of a context (the program hands one to Utils). */
public interface DocumentActivityProvider
{
    DocumentActivity getDocumentActivity(Context context);
}
