/*
 * Builds the page view for one slot of the document pager from a bundle made by arguments(), then
 * ties it to the host activity. The fragment serves as the view's listener, context-menu listener
 * and state listener, and is a document listener of the host from onActivityCreated until
 * onDestroyView. Changes on the host (document, content mode, content) are pushed into the view.
 * Most view events land on empty hooks; context menus go to the host, edit requests are granted,
 * and page changes are reported. The view is reachable through pdfView, which stays null until
 * onCreateView runs.
 */
package com.fenlerel.pdf.ui;

import com.fenlerel.pdf.R;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.annotation.Annotation;

/**
 * A page of the document pager: the page view of the document (all pages in the continuous
 * mode, one or two in the paged modes) for the host's document. The view's events come to the
 * hooks below, which subclasses take further.
 */
public class PageFragment extends Fragment implements PDFView.Listener, BasePDFView.StateChangeListener,
        DocumentActivity.DocumentListener
{
    /**
     * Bundle keys read back by getViewMode and onCreateView; both values are stored as ints.
     */
    static final String ARG_VIEW_MODE = "PageFragment.viewMode";
    static final String ARG_FIRST_PAGE = "PageFragment.firstPage";

    public BasePDFView pdfView;
    private DocumentActivity documentActivity;

    /**
     * The mode is stored by ordinal and read back by index into values(), so reordering the
     * EViewMode constants changes what existing bundles mean.
     */
    static Bundle arguments(DocumentAdapter.EViewMode mode, int firstPage)
    {
        Bundle args = new Bundle();
        args.putInt(ARG_VIEW_MODE, mode.ordinal());
        args.putInt(ARG_FIRST_PAGE, firstPage);
        return args;
    }

    private DocumentAdapter.EViewMode getViewMode()
    {
        Bundle args = getArguments();
        // Without arguments the mode is CONTINUOUS; a bundle lacking the key yields getInt's 0,
        // the first constant.
        return args == null ? DocumentAdapter.EViewMode.CONTINUOUS : DocumentAdapter.EViewMode.values()[args.getInt(ARG_VIEW_MODE)];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        documentActivity = Utils.getDocumentActivity(getActivity());
        DocumentAdapter.EViewMode mode = getViewMode();
        // Without arguments the view starts at page 0.
        int firstPage = getArguments() == null ? 0 : getArguments().getInt(ARG_FIRST_PAGE);
        PDFView view;
        // Both double modes get a DoublePDFView; single and continuous modes get a plain PDFView.
        if (mode == DocumentAdapter.EViewMode.DOUBLE_PAGE || mode == DocumentAdapter.EViewMode.DOUBLE_PAGE_WITH_TITLE)
            view = new DoublePDFView(getActivity());
        else
            view = new PDFView(getActivity());
        // Continuous mode sets no range. Single shows one page from firstPage; double modes show
        // two, except the titled mode at page 0, which shows the title page alone: firstPage 0
        // gives (0, 1), firstPage 1 gives (1, 2).
        if (mode == DocumentAdapter.EViewMode.SINGLE_PAGE)
            view.setPageRange(firstPage, 1);
        else if (view instanceof DoublePDFView)
            view.setPageRange(firstPage, mode == DocumentAdapter.EViewMode.DOUBLE_PAGE_WITH_TITLE && firstPage == 0 ? 1 : 2);
        view.setId(R.id.pdf_view);
        view.listener = this;
        view.contextMenuListener = this;
        view.setOnStateChangeListener(this);
        // Without a host activity the view gets no document, engine or annotation properties.
        if (documentActivity != null)
        {
            // The provider asks the host on each call, so later changes to the host's properties
            // reach the view.
            view.setAnnotPropsProvider(new DefaultAnnotationProperties.AnnotPropsProvider()
            {
                @Override
                public DefaultAnnotationProperties getAnnotProps()
                {
                    return documentActivity.getAnnotationProperties();
                }
            });
            view.setJsEngine(documentActivity.getJsEngine());
            // FIT_PAGE maps to FIT_INSIDE and any other content mode to FIT_WIDTH;
            // onContentModeChanged uses the same mapping, so keep both in step.
            view.setScaleMode(documentActivity.getContentMode() == DocumentActivity.ContentMode.FIT_PAGE
                    ? BasePDFView.ScaleMode.FIT_INSIDE : BasePDFView.ScaleMode.FIT_WIDTH);
            view.setNightMode(documentActivity.isNightMode());
            view.setDocument(documentActivity.getDocument());
            // A page view created during a search highlights the current search text too.
            if (documentActivity.getSearchText() != null)
                view.setHighlightedText(documentActivity.getSearchText());
        }
        pdfView = view;
        FrameLayout frame = new FrameLayout(getActivity());
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroyView, so the host only notifies while the view
        // exists; documentActivity was set in onCreateView, which runs earlier.
        if (documentActivity != null)
            documentActivity.addDocumentListener(this);
    }

    @Override
    public void onDestroyView()
    {
        if (documentActivity != null)
            documentActivity.removeDocumentListener(this);
        // Every view built here is a PDFView or DoublePDFView, so this detaches the document
        // before the view goes.
        if (pdfView instanceof PDFView)
            ((PDFView) pdfView).setDocument(null);
        super.onDestroyView();
    }

    // the host's document

    @Override
    public void onDocumentChanged(PDFDocument document)
    {
        if (pdfView instanceof PDFView)
        {
            // The reset hook runs before the new document is set, so subclasses can drop editor
            // and selection state of the old one.
            onViewReset();
            ((PDFView) pdfView).setDocument(document);
            ((PDFView) pdfView).setJsEngine(documentActivity.getJsEngine());
        }
    }

    @Override
    public void onContentModeChanged(DocumentActivity.ContentMode mode, boolean nightMode)
    {
        // The host may notify before onCreateView has built the view.
        if (pdfView == null)
            return;
        pdfView.setNightMode(nightMode);
        pdfView.setScaleMode(mode == DocumentActivity.ContentMode.FIT_PAGE ? BasePDFView.ScaleMode.FIT_INSIDE : BasePDFView.ScaleMode.FIT_WIDTH);
    }

    @Override
    public void onContentChanged()
    {
        if (pdfView != null)
            pdfView.refreshPages();
    }

    // menus the view asks for

    @Override
    public boolean onShowContextMenu(BasePDFView.ContextMenuType type, boolean show, Point point)
    {
        // A host without the context-menu interface leaves the menu unhandled.
        if (!(documentActivity instanceof BasePDFView.OnContextMenuListener))
            return false;
        BasePDFView.OnContextMenuListener host = (BasePDFView.OnContextMenuListener) documentActivity;
        if (show)
        {
            Point at = point;
            if (at != null && pdfView != null && type == BasePDFView.ContextMenuType.LONG_PRESS_ON_EMPTY)
                at = new Point(point.x, point.y);
            // A missing point is replaced by the origin (0, 0).
            return host.showContextMenu(type, at != null ? at : new Point());
        }
        // A hide request always dismisses the host's menu and reports it handled.
        host.dismissContextMenu();
        return true;
    }

    @Override
    public void onEditStart()
    {
    }

    @Override
    public void onEditEnd()
    {
        // Both the end of an edit and a state change funnel into the onSelectionChanged hook.
        onSelectionChanged();
    }

    @Override
    public void onStateChanged()
    {
        onSelectionChanged();
    }

    // the view's events; subclasses take them further

    @Override
    public void onPageRecycled(BasePDFView view, int page)
    {
    }

    @Override
    public void onModeChanged(BasePDFView view, int mode)
    {
    }

    /** A tap on an annotation: it opens for editing. */
    @Override
    public boolean onAnnotationClick(BasePDFView view, Annotation annotation)
    {
        ((PDFView) view).editAnnotation(annotation, true);
        return true;
    }

    @Override
    public boolean onAnnotationLongClick(BasePDFView view, Annotation annotation)
    {
        return false;
    }

    /** An edit that nothing else decided on is granted as requested. */
    @Override
    public void onEditorStateChanged(BasePDFView.EditorState oldState, BasePDFView.EditorState newState)
    {
        // The edit is accepted with the read-only flag the request itself carried.
        if (newState == BasePDFView.EditorState.EDITING_REQUESTED && pdfView instanceof PDFView)
            ((PDFView) pdfView).acceptEditRequest(pdfView.getRequestedEditParams().readOnly);
    }

    @Override
    public void onCurrentPageChanged(BasePDFView view, int page)
    {
    }

    @Override
    public void onPageShown(int page)
    {
    }

    @Override
    public void onPageLoadFailed(BasePDFView view, int page, Throwable error)
    {
        // Load failures are shown to the user as an error.
        Utils.showError(getActivity(), error);
    }

    /** The annotations of the page changed: the host is told. */
    @Override
    public void onPageChanged(BasePDFView view, int page)
    {
        if (documentActivity != null)
            documentActivity.onPageIndexChanged(page);
    }

    @Override
    public void onPageRendered(BasePDFView view, int page)
    {
    }

    @Override
    public void onSelectionChanged()
    {
    }

    @Override
    public boolean onDragEvent(DragEvent event, View anchor)
    {
        // Returning false leaves drag events unhandled.
        return false;
    }

    @Override
    public void showSignatureDetails(int revision, byte[] dataHash)
    {
    }

    @Override
    public boolean onActionModeStarted()
    {
        return false;
    }

    @Override
    public void onActionModeUpdated()
    {
    }

    @Override
    public void onActionModeFinished()
    {
    }

    @Override
    public void onTextInputRequested()
    {
    }

    @Override
    public boolean updatePopups()
    {
        // False reports that no popup was updated.
        return false;
    }

    /** The view shows another document: its editor and selection go. */
    @Override
    public void onViewReset()
    {
    }
}
