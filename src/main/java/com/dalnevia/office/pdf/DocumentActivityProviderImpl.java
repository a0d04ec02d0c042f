/*
 * Resolves the DocumentActivity for a context: it returns the activity itself when that activity
 * already implements DocumentActivity, and otherwise the PdfDocumentController obtained from that
 * activity.
 */
package com.dalnevia.office.pdf;

import android.app.Activity;
import android.content.Context;

import com.fenlerel.pdf.ui.DocumentActivity;
import com.fenlerel.pdf.ui.DocumentActivityProvider;
import com.fenlerel.pdf.ui.Utils;

public class DocumentActivityProviderImpl
  implements DocumentActivityProvider
{
  @Override
  public final DocumentActivity getDocumentActivity(Context context)
  {
    Activity activity = Utils.getActivity(context);
    if ((activity instanceof DocumentActivity)) {
      return (DocumentActivity)activity;
    }
    return PdfDocumentController.getFrom(activity);
  }
}
