/*
 * Shows the current document's annotations in a list, either inside a parent layout or as the body
 * of an alert dialog, and opens the tapped annotation in the activity. The list uses the
 * activity's shared annotation adapter when the activity has one; otherwise the fragment builds
 * its own CommentsAdapter for the open document and releases it when it is replaced or the view
 * goes away. As a document listener it rebuilds the adapter when the document changes and, for its
 * own adapter, marks each page the user moves to as a priority page. Those priority pages are
 * saved as page indices and restored on recreation.
 */
package com.fenlerel.pdf.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.R;

public class CommentsListFragment extends DialogFragment implements AdapterView.OnItemClickListener, DocumentActivity.DocumentListener
{
  ListView listView;

  /**
   * During onCreateDialog the dialog is not yet set, so the call made from there builds the view;
   * the framework's own later call then sees the dialog and returns null.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // When shown as a dialog the content is built in onCreateDialog
    if (getDialog() != null)
      return null;

    View view = inflater.inflate(R.layout.pdf_comments_list_fragment, container, false);
    listView = (ListView) view.findViewById(R.id.list);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    listView.setOnItemClickListener(this);
    listView.setEmptyView(view.findViewById(R.id.emptyList));

    // Registered here and removed in onDestroyView, so page and document events arrive only while
    // the list view exists.
    Utils.getDocumentActivity(getActivity()).addDocumentListener(this);
    updateAdapter();

    // Runs after updateAdapter so the restored pages go to whichever adapter it set; if there is
    // no adapter, they are dropped.
    if (savedInstanceState != null)
    {
      int[] priorityPages = savedInstanceState.getIntArray("PRIORITY_PAGES");
      CommentsAdapter adapter = (CommentsAdapter) listView.getAdapter();
      if (priorityPages != null && adapter != null)
      {
        for (int i = 0; i < priorityPages.length; i++)
          adapter.addPriorityPage(priorityPages[i]);
      }
    }

    return view;
  }

  @Override
  public void onDestroyView()
  {
    Utils.getDocumentActivity(getActivity()).removeDocumentListener(this);
    CommentsAdapter adapter = (CommentsAdapter) listView.getAdapter();
    // The activity's shared adapter is not owned by this fragment, so only an adapter built here
    // is released.
    if (adapter != null && adapter != Utils.getDocumentActivity(getActivity()).getAnnotationListAdapter())
      adapter.release();
    listView = null;
    super.onDestroyView();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    ViewGroup decorView = (ViewGroup) inflater.inflate(R.layout.pdf_alert_dialog_content_container, null, false);
    decorView.addView(onCreateView(inflater, decorView, savedInstanceState));

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.pdf_title_comments_list)
        .setView(decorView)
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }

  @Override
  public final void onDocumentClosed()
  {
  }

  @Override
  public final void onDocumentChanged(PDFDocument newDocument)
  {
    updateAdapter();
  }

  /**
   * The shared adapter is used without releasing the previous one; otherwise the current adapter
   * is released, and a new one is built for the open document, or the list is cleared when no
   * document is open.
   */
  private void updateAdapter()
  {
    DocumentActivity documentActivity = Utils.getDocumentActivity(getActivity());
    CommentsAdapter adapter = documentActivity.getAnnotationListAdapter();
    if (adapter != null)
    {
      listView.setAdapter(adapter);
      return;
    }
    adapter = (CommentsAdapter) listView.getAdapter();
    if (adapter != null)
      adapter.release();

    if (documentActivity.getDocument() == null)
    {
      listView.setAdapter(null);
      return;
    }
    adapter = new CommentsAdapter(documentActivity.getDocument());
    listView.setAdapter(adapter);
  }

  @Override
  public final void onPageChanged(int pageNum)
  {
    // Priority pages apply only to the fragment's own adapter.
    if (Utils.getDocumentActivity(getActivity()).getAnnotationListAdapter() != null)
      return;

    ((CommentsAdapter) listView.getAdapter()).addPriorityPage(pageNum);
  }

  @Override
  public final void onContentModeChanged(DocumentActivity.ContentMode newContentMode, boolean nightMode)
  {
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    CommentsAdapter adapter = listView != null ? (CommentsAdapter) listView.getAdapter() : null;
    if (adapter != null)
    {
      // For example, priority pages for pages 3 and 7 are saved as [3, 7] and added back in that
      // order by onCreateView.
      int[] priorityPages = new int[adapter.priorityPages.size()];
      for (int i = 0; i < adapter.priorityPages.size(); i++)
        priorityPages[i] = adapter.priorityPages.get(i).pageIndex;
      outState.putIntArray("PRIORITY_PAGES", priorityPages);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    DocumentActivity documentActivity = Utils.getDocumentActivity(getActivity());

    CommentsAdapter.CommentItem item = (CommentsAdapter.CommentItem) parent.getAdapter().getItem(position);
    documentActivity.onAnnotationSelected(item.page.pageIndex, item.comment, true);

    // An embedded list stays on screen; only the dialog form closes after a pick.
    if (getDialog() != null)
      getDialog().dismiss();
  }
}
