package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFOutline;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.signatures.PDFSignatureBuildData;

import java.io.File;

/**
 * What the viewer's screens (pages, lists of comments and signatures, security, dialogs) ask of
 * the host of the open document.
 */
public interface DocumentActivity
{
    enum ContentMode
    {
        FIT_PAGE, FIT_PAGE_WIDTH
    }

    enum SearchDirection
    {
        FOREWARD, BACKWORD
    }

    /** Told of changes of the open document; a listener takes the changes it needs. */
    interface DocumentListener
    {
        /** Another document (or revision) is shown; null when none. */
        void onDocumentChanged(PDFDocument document);

        /** The document's content (annotations, fields, signatures) changed. */
        default void onContentChanged()
        {
        }

        /** The page the user is on changed. */
        default void onPageChanged(int page)
        {
        }

        default void onContentModeChanged(ContentMode mode, boolean nightMode)
        {
        }

        /** The document is being closed. */
        default void onDocumentClosed()
        {
        }
    }

    /** Writes the document to dst in its own way (signed, secured), then calls the callback. */
    interface DocumentSigner
    {
        void startSave(Context context, PDFDocument document, File dst, SaveCallback callback);
    }

    interface SaveCallback
    {
        void onSaveFinished(Throwable error, boolean success);
    }

    PDFDocument getDocument();

    /** The document as it was opened (revision 0), while an older revision is shown. */
    PDFDocument getOriginalDocument();

    PDFOutline getOutline();

    ContentMode getContentMode();

    boolean isNightMode();

    SearchDirection getSearchDirection();

    String getSearchText();

    void goToPage(int page);

    void goToDestination(PDFDestination destination);

    /** A search ended: found tells whether it found the text. */
    void onSearchFinished(boolean found);

    void addDocumentListener(DocumentListener listener);

    void removeDocumentListener(DocumentListener listener);

    /** The annotations of the page changed. */
    void onPageIndexChanged(int page);

    /** Goes to the annotation on the page; forReplies opens its comments. */
    void onAnnotationSelected(int page, PDFObjectIdentifier annotation, boolean forReplies);

    CommentsAdapter getAnnotationListAdapter();

    /** The document is saved next through the signer. */
    void setDocumentSigner(DocumentSigner signer);

    /** Opens the original document as it was at the signed revision ending at documentPosition. */
    void openDocumentTask(int revision, long documentPosition);

    SignaturePanel getSignaturePanel();

    PDFSignatureBuildData buildSignatureData();

    JSEngine getJsEngine();

    DefaultAnnotationProperties getAnnotationProperties();

    Drawable createPageDrawable();

    void setAnnotationContents(String contents);

    void showError(Throwable error);

    void showFindError(String message);

    void restoreScrollPosition();

    void notifyDocumentClosed();
}
