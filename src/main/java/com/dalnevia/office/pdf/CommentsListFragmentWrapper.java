/*
 * Comments-list fragment that lets the base class handle a tapped item first, then closes the
 * viewer's end-side drawer, which it reaches through the activity's PdfDocumentController.
 */
package com.dalnevia.office.pdf;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.fenlerel.pdf.ui.CommentsListFragment;

public class CommentsListFragmentWrapper
  extends CommentsListFragment
{
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    super.onItemClick(parent, view, position, id);
    PdfDocumentController.getFrom(getActivity()).getViewer().getDrawerLayout().closeDrawer(Gravity.END);
  }
}
