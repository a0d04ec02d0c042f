/*
 * Hosts a PDFReflowView as the fragment's view. The view starts with the document activity's
 * document, night mode and search text, and follows the activity's document and content-mode
 * changes while it exists. Each page whose text is loaded goes to onPageReflowed.
 * onCurrentPageChanged is called when the view's current page differs from the last one reported,
 * and on each zoom change. Both hooks do nothing here, and subclasses may override them.
 * Context-menu requests pass to the activity when it implements OnContextMenuListener.
 */
package com.fenlerel.pdf.ui.reflow;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.DocumentActivity;
import com.fenlerel.pdf.ui.Utils;

/**
 * The reflow mode's page of the pager: the document's text flowed to the view's width. Text
 * loads and selections of the view come to the hooks below.
 */
public class ReflowFragment extends Fragment implements DocumentActivity.DocumentListener, BasePDFView.TextLoadedListener,
        BasePDFView.ContextMenuListener
{
    public PDFReflowView reflowView;
    private DocumentActivity documentActivity;
    /**
     * Starts at -1, so the first onTextLoaded reports the current page unless the view also gives
     * -1.
     */
    private int lastPage = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When this is null, the view starts with no document and no document listener is
        // registered.
        documentActivity = Utils.getDocumentActivity(getActivity());
        reflowView = new PDFReflowView(getActivity());
        reflowView.setOnTextLoadedListener(this);
        reflowView.setOnContextMenuListener(this);
        reflowView.zoomListener = new BasePDFView.ZoomListener()
        {
            @Override
            public void onZoomChanged()
            {
                // A zoom change reports the current page without updating lastPage, so the same
                // page can be reported again.
                onCurrentPageChanged(reflowView, reflowView.getCurrentPage());
            }
        };
        if (documentActivity != null)
        {
            reflowView.setNightMode(documentActivity.isNightMode());
            reflowView.setDocument(documentActivity.getDocument());
            reflowView.setHighlightedText(documentActivity.getSearchText());
        }
        return reflowView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroyView, so only a live reflowView gets the
        // changes.
        if (documentActivity != null)
            documentActivity.addDocumentListener(this);
    }

    @Override
    public void onDestroyView()
    {
        if (documentActivity != null)
            documentActivity.removeDocumentListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDocumentChanged(PDFDocument document)
    {
        reflowView.setDocument(document);
    }

    @Override
    public void onContentModeChanged(DocumentActivity.ContentMode mode, boolean nightMode)
    {
        reflowView.setNightMode(nightMode);
    }

    /** A page's text was flowed: the current page may have changed. */
    @Override
    public void onTextLoaded(BasePDFView view, int page)
    {
        // Every loaded page is passed on, before the current-page check.
        onPageReflowed(view, page);
        int current = reflowView.getCurrentPage();
        // Only a change is reported: if current stays 2 while page 3 loads, nothing is reported;
        // if a load moves current from 2 to 3, page 3 is reported once.
        if (current != lastPage)
        {
            lastPage = current;
            onCurrentPageChanged(view, current);
        }
    }

    @Override
    public boolean onShowContextMenu(BasePDFView.ContextMenuType type, boolean show, Point point)
    {
        // False tells the view the menu was not handled.
        if (!(documentActivity instanceof BasePDFView.OnContextMenuListener))
            return false;
        BasePDFView.OnContextMenuListener host = (BasePDFView.OnContextMenuListener) documentActivity;
        // A null point becomes (0, 0); show false dismisses the activity's menu instead.
        return show ? host.showContextMenu(type, point != null ? point : new Point()) : host.dismissContextMenu();
    }

    /** The page's text is flowed and shows. */
    public void onPageReflowed(BasePDFView view, int page)
    {
    }

    /** The page the user reads changed. */
    public void onCurrentPageChanged(BasePDFView view, int page)
    {
    }
}
