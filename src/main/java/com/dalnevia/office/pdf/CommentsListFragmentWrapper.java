package com.dalnevia.office.pdf;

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
    // 8388613 is Gravity.END
    PdfDocumentController.getFrom(getActivity()).getViewer().getDrawerLayout().closeDrawer(8388613);
  }
}
