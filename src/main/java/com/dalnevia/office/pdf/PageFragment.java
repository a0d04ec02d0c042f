/*
 * Connects a PDF page view to a document controller and its viewer fragment, and reacts to
 * annotation taps, editor state changes, page events, drag events and key input. onAttach resolves
 * the controller from the context. onCreateView, onActivityCreated and most callbacks then use
 * that controller, so they depend on the fragment being attached first. Most of the logic is in
 * the editor-state switch, which swaps toolbars, enables text entry, tears down popups and action
 * modes, and gates form filling and signatures behind feature and permission checks. Shared UI
 * state lives on the viewer (pending annotation, pending text, action-mode flag) and on the
 * controller (popups, action mode, callbacks).
 */
package com.dalnevia.office.pdf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.fenlerel.KeyUtils;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.annotation.ShapeAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.DatePickerFragment;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.SignatureDetailsFragment;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.fenlerel.pdf.ui.annotation.editor.FreeTextEditor;
import com.fenlerel.registration2.FeaturesCheck;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.ui.AnnotationPopupMenu;
import com.dalnevia.office.ui.MSDragShadowBuilder;
import com.dalnevia.office.ui.TwoRowFragment;

import java.util.Map;

public class PageFragment extends com.fenlerel.pdf.ui.PageFragment {

    /**
     * True only while the editor is being closed after a failed form-fill feature check. While it
     * is set, any EDITING_REQUESTED for a non-signature widget just closes the editor and does not
     * run the check again.
     */
    private boolean formFillInProgress;
    /**
     * Assigned in onAttach. Many callbacks dereference it without a null check, so they rely on
     * the fragment being attached.
     */
    private PdfDocumentController viewerController;

    /**
     * Filled by updatePageSize. Only visibleHeight is read inside this class, through
     * pageSizeProvider.
     */
    int pageWidth, pageHeight, visibleHeight;

    /**
     * Installed on pdfView in onActivityCreated. Width and height come live from the view, and
     * insets are re-read from the toolbar layout on every call. Visible height is the cached
     * field, so it is only as current as the last updatePageSize.
     */
    BasePDFView.PageSizeProvider pageSizeProvider = new BasePDFView.PageSizeProvider() {

        @Override
        public final int getWidth(BasePDFView view) {
            return view.getWidth();
        }

        @Override
        public final int getHeight(BasePDFView view) {
            return view.getHeight();
        }

        @Override
        public final int getVisibleHeight() {
            // Refreshed only in onViewCreated and onConfigurationChanged.
            return visibleHeight;
        }

        @Override
        public final int getTopInset() {
            return viewerController.getViewer().getToolbarsLayout().getTopBarsHeight();
        }

        @Override
        public final int getBottomInset() {
            return viewerController.getViewer().getToolbarsLayout().getBottomBarsHeight();
        }
    };

    /**
     * A tap on the page either toggles fullscreen or creates an annotation, as the controller
     * decides. Unlike most callbacks here, it checks the controller for null.
     */
    View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (viewerController != null) {
                viewerController.toggleFullscreenOrCreateAnnotation();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pdfView.setPageSizeProvider(pageSizeProvider);

        // The controller itself implements the scroll, scale, size, layout and system-UI listener
        // interfaces, so the view reports those events straight to it.
        pdfView.setOnScrollChangeListener(viewerController);
        pdfView.setOnScaleChangeListener(viewerController);
        pdfView.setOnSizeChangedListener(viewerController);
        pdfView.addOnLayoutChangeListener(viewerController);
        pdfView.setOnClickListener(pageClickListener);
        pdfView.setOnSystemUiVisibilityChangeListener(viewerController);
    }

    @Override
    public final void onModeChanged(BasePDFView view, int inputMode) {
        // The superclass handles the mode change first, then the controller is told the new input
        // mode.
        super.onModeChanged(view, inputMode);
        if (viewerController != null) {
            viewerController.onModeChanged(inputMode);
        }
    }

    // Returns true if the annotation was handled here and needs no further processing.
    private boolean handleAnnotation(final BasePDFView view, Annotation a) {
        // For markup annotations this always returns true. If the view edits an annotation and the editor is not
        // in EDITING_ANNOTATION_READ_ONLY, it returns without touching the view.
        if (a instanceof MarkupAnnotation) {
            // A markup annotation that is already open in a read-only editor is closed and
            // reopened below. An editor in any other state keeps what it is doing.
            if (((PDFView) view).isEditingAnnotation()) {
                if (view.getEditorState() != BasePDFView.EditorState.EDITING_ANNOTATION_READ_ONLY) {
                    return true;
                }
                ((PDFView) view).closeAnnotationEditor(true);
            }
            ((PDFView) view).editAnnotation(a, false);
            return true;
        } else if (a instanceof WidgetAnnotation) {
            WidgetAnnotation wa = (WidgetAnnotation) a;
            PDFFormField field = wa.getField();
            // Unsigned signature fields need the add-signature feature, and signed ones need the
            // show-signatures feature. A failed check closes the editor and consumes the event. A
            // passed check falls through to false so the default handling runs. Non-signature
            // widgets and other annotation types also return false.
            if (field instanceof PDFSignatureFormField) {
                PDFSignatureFormField signatureField = (PDFSignatureFormField) field;
                if (!signatureField.isSigned()) {
                    if (!FeaturesCheck.run(getActivity(), FeaturesCheck.PDF_ADD_SIGNATURE, false)) {
                        ((PDFView) view).closeAnnotationEditor(false);
                        return true;
                    }
                } else {
                    // The event is tracked before the check, so it is recorded whether or not the
                    // feature is granted.
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE,
                            "document_form", "SHOW_SIGNATURES");
                    if (!FeaturesCheck.run(getActivity(), FeaturesCheck.PDF_SHOW_SIGNATURES, false)) {
                        ((PDFView) view).closeAnnotationEditor(false);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final boolean onAnnotationClick(BasePDFView view, Annotation a) {
        new StringBuilder("onAnnotationClick ").append(a);

        // The click is consumed in every case: either here, or after the superclass has handled
        // it.
        if (handleAnnotation(view, a)) {
            return true;
        }

        super.onAnnotationClick(view, a);
        return true;
    }

    @Override
    public final boolean onAnnotationLongClick(BasePDFView view, Annotation a) {
        if (handleAnnotation(view, a)) {
            // On Nougat or later, a long press on the annotation that is currently being edited
            // refreshes its popup. The match compares object identifiers, not instances.
            if (PdfDocumentController.isAndroidNougatOrLater() && ((PDFView) view).isEditingAnnotation()) {
                Annotation activeEditedAnnotation = view.getAnnotationEditor().getAnnotation();
                if (activeEditedAnnotation != null && a.getId().equals(activeEditedAnnotation.getId())) {
                    viewerController.getViewer().updateAnnotationPopup(view.getAnnotationEditor());
                }
            }

            return true;
        }

        return super.onAnnotationLongClick(view, a);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved here so that onCreateView, onActivityCreated and the editor callbacks can use
        // the controller.
        viewerController = PdfDocumentController.getFrom(context);
    }

    @Override
    public final boolean onActionModeStarted() {
        // Set here and cleared in onActionModeFinished(), so the viewer knows whether an action mode is open when it
        // refreshes.
        viewerController.getViewer().actionModeActive = true;
        // The flag is set before the refresh so the refreshed UI sees that an action mode is open.
        // onActionModeFinished clears it the same way.
        viewerController.getViewer().refreshUi(20);
        return true;
    }

    @Override
    public final void onActionModeUpdated() {
        viewerController.getViewer().refreshUi(20);

    }

    @Override
    public final void onActionModeFinished() {
        viewerController.getViewer().actionModeActive = false;
        viewerController.getViewer().refreshUi(20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View parent = super.onCreateView(inflater, container, savedInstanceState);
        // This only has an effect when assertions are enabled, so a null parent is not otherwise
        // caught here.
        assert (parent != null);
        PdfViewer viewer = viewerController.getViewer();
        final BasePDFView pdfView = this.pdfView;
        // Reopen the annotation that was being edited before the view was recreated
        if (viewer.hasPendingAnnotation) {
            ((PDFView) pdfView).selectAnnotation(viewer.pendingAnnotationPage,
                    new PDFObjectIdentifier(viewer.pendingAnnotationObject, viewer.pendingAnnotationGeneration));
        }
        pdfView.setKeyEventCallback(new KeyEventHandler((PDFView) pdfView));
        // A one-shot listener: on the first pre-draw it clears the background of the container
        // view and then removes itself, so it never runs again. Returning true lets that frame
        // draw.
        pdfView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                TwoRowFragment fragment = PageFragment.this.viewerController.getViewer();
                VersionCompatibilityUtils.get()
                        .setBackground(fragment.findViewInRoot(com.dalnevia.office.officeCommon.R.id.two_row_analytics_container),
                        (Drawable) null);
                pdfView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        // Both scroll bars are turned off for the page view.
        pdfView.setVerticalScrollBarEnabled(false);
        pdfView.setHorizontalScrollBarEnabled(false);
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records the page size once the view exists. onConfigurationChanged records it again
        // later.
        updatePageSize();
    }

    @Override
    public final void onTextInputRequested() {
        PdfViewer fragment = viewerController.getViewer();
        // The viewer may be absent, so it is checked for null before text editing is switched on.
        if (fragment != null) {
            fragment.setTextEditing(true);
        }
    }

    @Override
    public final void onEditorStateChanged(BasePDFView.EditorState oldState, BasePDFView.EditorState newState) {
        BasePDFView view = this.pdfView;
        // The editor is null when there is no view. Several cases below still dereference it, so
        // they assume an editor exists in those states.
        AnnotationEditor editor = view == null ? null : view.getAnnotationEditor();
        // The controller is notified before any state-specific handling.
        viewerController.onEditorStateChanged();
        switch (newState) {
            case CREATING_ANNOTATION: {
                if (editor != null) {
                    PdfViewer fragment = viewerController.getViewer();
                    Class type = editor.getAnnotationClass();
                    if (type != null) {
                        // Finds the first entry whose annotation class is the editor's class or a
                        // subclass of it and that has a registered toolbar. That toolbar replaces
                        // the active one. Map iteration order decides which entry wins when
                        // several match.
                        for (Map.Entry entry : PdfViewer.annotationClassesById.entrySet()) {
                            if (type.isAssignableFrom((Class) entry.getValue())) {
                                int textMenuId = (Integer) entry.getKey();
                                if (fragment.toolbarsById.containsKey(textMenuId)) {
                                    fragment.hideActiveToolbar();
                                    fragment.activeToolbar = fragment.toolbarsById.get(textMenuId);
                                    fragment.activeToolbar.show();
                                    break;
                                }
                            }
                        }
                    }
                }
                if (acceptsTextInput(editor)) {
                    viewerController.getViewer().setTextEditing(true);
                }
                break;
            }
            case CLOSED: {
                // The date picker is looked up under the same tag that DatePickerRunnable uses
                // when it shows one.
                DialogFragment fragment = (DialogFragment) getFragmentManager()
                        .findFragmentByTag("com.dalnevia.office.pdf.DatePickerFragment");
                if (fragment != null) {
                    fragment.dismiss();
                }
                PdfDocumentController listener = this.viewerController;
                // The edit listener is cleared only if it is still this controller, so a listener
                // set by someone else is left alone.
                if (editor != null && listener == editor.getAnnotationEditListener()) {
                    editor.setAnnotationEditListener(null);
                }
                if (listener.contextPopup != null) {
                    listener.contextPopup.dismiss();
                }
                if (listener.annotationPopup != null) {
                    AnnotationPopupMenu popup = listener.annotationPopup;
                    // The popup's inner dialog is dismissed before the popup itself.
                    if (popup.dialog != null) {
                        popup.dialog.dismiss();
                    }
                    listener.annotationPopup.dismiss();
                }
                listener.annotationPopup = null;
                // Finishing an existing action mode is left to handle the flag. Without an action
                // mode, the flag is cleared here directly so the viewer does not think one is
                // still open.
                if (listener.annotationActionMode != null) {
                    listener.annotationActionMode.finish();
                    listener.annotationActionMode = null;
                } else {
                    listener.getViewer().actionModeActive = false;
                }
                listener.annotationActionCallback = null;
                listener.getViewer().refreshToolbar();
                // Clears the pending annotation, text-editing mode and leftover pending text, so
                // nothing carries over to the next editor.
                PdfViewer fragment2 = this.viewerController.getViewer();
                fragment2.hasPendingAnnotation = false;
                fragment2.setTextEditing(false);
                fragment2.pendingText = null;
                break;
            }
            case EDITING_ANNOTATION: {
                if (acceptsTextInput(editor)) {
                    viewerController.getViewer().setTextEditing(true);
                }
                // For markup annotations the order is reset helper, attach the editor to the
                // controller, then attach the helper. The same order is used in
                // ANNOTATION_ADDED_TO_PAGE.
                if (editor.getAnnotation() instanceof MarkupAnnotation) {
                    AnnotationEditorHelper.reset();
                    this.viewerController.attachEditor(view.getAnnotationEditor());
                    AnnotationEditorHelper.attach(editor);
                }
                if (editor.getAnnotation() instanceof WidgetAnnotation) {
                    // For widgets the controller is told a form field is being edited before the
                    // editor is activated.
                    viewerController.onFormFieldEditing();
                    editor.onActivate();
                }
                break;
            }
            case EDITING_REQUESTED: {
                // Decision table for an edit request. Read-only markup is accepted at once. Other
                // markup is gated on the annotation-modify permission. Signed signature fields are
                // accepted with true. Locked signature fields show an error and close. Other
                // signature fields are accepted with false. Other widgets go through the form-fill
                // feature and permission checks. Any other annotation goes to the superclass.
                Annotation a = this.pdfView.getRequestedEditParams().annotation;
                if (a instanceof MarkupAnnotation) {
                    if (view.getRequestedEditParams().readOnly) {
                        ((PDFView) view).acceptEditRequest(true);
                    } else {
                        // runIfPermitted receives two runnables that differ only in the flag they
                        // pass to acceptEditRequest when the annotation needs no date picker.
                        this.viewerController.runIfPermitted(PDFDocument.PDFPermission.ANNOTS_MODIFY,
                                new DatePickerRunnable(false),
                                new DatePickerRunnable(true));
                    }
                } else if (WidgetAnnotation.class.isInstance(a)) {
                    WidgetAnnotation wa = (WidgetAnnotation) a;
                    PDFFormField field = wa.getField();
                    if (PDFSignatureFormField.class.isInstance(field)) {
                        PDFSignatureFormField sff = (PDFSignatureFormField) field;
                        if (sff.isSigned()) {
                            ((PDFView) this.pdfView).acceptEditRequest(true);
                        } else if (field.isLocked()) {
                            Utils.showError(this.viewerController, new PDFError(-993));
                            ((PDFView) view).closeAnnotationEditor(false);
                        } else {
                            ((PDFView) view).acceptEditRequest(false);
                        }
                    } else {
                        if (formFillInProgress) {
                            ((PDFView) view).closeAnnotationEditor(false);
                            return;
                        }

                        if (!FeaturesCheck.run(getActivity(), FeaturesCheck.PDF_FILL_FORM, false)) {
                            // The flag brackets the close. Any EDITING_REQUESTED raised during the
                            // close is closed at once instead of repeating the feature check.
                            formFillInProgress = true;
                            ((PDFView) view).closeAnnotationEditor(false);
                            formFillInProgress = false;
                            return;
                        }

                        if (field.isLocked()) {
                            Utils.showError(this.viewerController, new PDFError(-993));
                            ((PDFView) view).closeAnnotationEditor(false);
                        } else if (field.isReadOnly()) {
                            ((PDFView) view).closeAnnotationEditor(false);
                        } else {
                            // Marked as requested before the permission check runs. The second
                            // runnable closes the editor.
                            this.viewerController.getViewer().formFillRequested = true;
                            this.viewerController.runIfPermitted(PDFDocument.PDFPermission.FORM_FILL_IN,
                                    new DatePickerRunnable(false), new PageEditRunnable());
                        }
                    }
                } else {
                    super.onEditorStateChanged(oldState, newState);
                }
                // Returning here skips the shared font-size setup and the final superclass call.
                return;
            }
            case ANNOTATION_ADDED_TO_PAGE: {
                // The editor must be non-null here, because its annotation class is read without a
                // check.
                if (MarkupAnnotation.class.isAssignableFrom(editor.getAnnotationClass())) {
                    AnnotationEditorHelper.reset();
                    this.viewerController.attachEditor(view.getAnnotationEditor());

                    // If the new annotation is a text box, initialize its text with the pending text.
                    PdfViewer fragment = this.viewerController.getViewer();
                    if (editor.getAnnotation() instanceof FreeTextAnnotation) {
                        try {
                            // Pending text is applied at most once and then cleared, so a later
                            // text box does not reuse it.
                            if (fragment.pendingText != null) {
                                editor.setContents(fragment.pendingText);
                                // The text has been used, discard it
                                fragment.pendingText = null;
                            }
                        } catch (PDFError pe) {
                            // If setting the text fails, the error is shown and the editor is
                            // closed.
                            Utils.showError(fragment.controller, pe);
                            fragment.controller.getPDFView().closeAnnotationEditor(false);
                        }
                    }
                    AnnotationEditorHelper.attach(editor);
                }
                break;
            }
            case CLOSING: {
                // When the controller asks to keep attachment editors open and the annotation's
                // runtime class is FileAttachmentAnnotation or one of its superclasses, the close
                // is undone by restoring the previous state.
                if (viewerController.keepAttachmentEditorOpen && editor.getAnnotation().getClass().isAssignableFrom(FileAttachmentAnnotation.class)) {
                    view.setEditorState(oldState);
                }
                break;
            }
            case CREATED_ANNOTATION: {
                Annotation annotation = editor == null ? null : editor.getAnnotation();
                if (annotation != null) {
                    PdfViewer fragment = viewerController.getViewer();
                    Annotation a = editor.getAnnotation();
                    // A new text box goes straight into text-entry state. If that fails, the error
                    // is shown and the editor is closed.
                    if (a instanceof FreeTextAnnotation) {
                        try {
                            ((FreeTextEditor) editor).setState(FreeTextEditor.EState.EDIT_TEXT);
                        } catch (PDFError pe) {
                            Utils.showError(fragment.controller, pe);
                            fragment.controller.getPDFView().closeAnnotationEditor(false);
                        }
                    }
                    // When the viewer asks for it, the new annotation is recorded in its cache by
                    // page, object number and generation.
                    if (fragment.notifyCreatedAnnotations) {
                        PDFObjectIdentifier pdfObjectIdentifier = a.getId();
                        fragment.annotationCache.addAnnotation(a.getPage(), pdfObjectIdentifier.getObject(), pdfObjectIdentifier.getGeneration());
                    }
                }
                // A new shape is flagged as new, its editor is closed, and the same annotation is
                // reopened on the editor's page.
                if (annotation instanceof ShapeAnnotation) {
                    editor.setNew(true);
                    ((PDFView) view).closeAnnotationEditor(true);
                    view.editAnnotation(editor.getPage(), annotation, false);
                }
                // Returning here skips the shared tail and the superclass.
                return;
            }
            default:
                break;
        }
        // Runs only for states that broke out of the switch. With auto-fit on, a text-box editor
        // keeps its aspect ratio and limits font size to between 4 and 72.
        if (editor != null && editor.getAnnotation() != null && this.viewerController.getViewer().isAutoFitEnabled()) {
            if (editor instanceof FreeTextEditor) {
                FreeTextEditor freeTextEditor = (FreeTextEditor) editor;
                freeTextEditor.setKeepAspect(true);
                freeTextEditor.setMinFontSize(4);
                freeTextEditor.setMaxFontSize(72);
            }
        }
        super.onEditorStateChanged(oldState, newState);
    }

    // True if the editor is in a state where the user can type text.
    private static boolean acceptsTextInput(AnnotationEditor annotationEditor) {
        // A text box accepts input only in its text-entry state. A widget accepts it if it is an
        // editable combo box or a text field. Everything else returns false. The editor must be
        // non-null when it is not a FreeTextEditor.
        if (annotationEditor instanceof FreeTextEditor) {
            return ((FreeTextEditor) annotationEditor).getState() == FreeTextEditor.EState.EDIT_TEXT;
        } else {
            Annotation annotation = annotationEditor.getAnnotation();
            if (annotation instanceof WidgetAnnotation) {
                WidgetAnnotation widgetAnnotation = (WidgetAnnotation) annotation;
                if (widgetAnnotation.isEditableComboBox()) {
                    return true;
                }
                PDFFormField formField = widgetAnnotation.getField();
                if (formField instanceof PDFTextFormField) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public final void onCurrentPageChanged(BasePDFView view, int pageIdx) {
        super.onCurrentPageChanged(view, pageIdx);
        // Both a change of current page and a newly shown page send the index to the controller.
        viewerController.onPageSelected(pageIdx);
    }

    @Override
    public final void onPageShown(int pageIdx) {
        super.onPageShown(pageIdx);
        viewerController.onPageSelected(pageIdx);
    }

    @Override
    public final void showSignatureDetails(int index, byte[] content) {
        PdfDocumentController controller = viewerController;
        // Only when the feature check passes, any open details dialog is dismissed before a new
        // one is shown under the same tag, so two are never stacked.
        if (FeaturesCheck.run(controller.getViewer().getActivity(), FeaturesCheck.PDF_SHOW_SIGNATURES, false)) {
            SignatureDetailsFragment fragment = (SignatureDetailsFragment)
                    controller.activity.getSupportFragmentManager().findFragmentByTag("SIGNATURE_DETAILS_DIALOG");
            if (fragment != null) {
                fragment.dismiss();
            }
            fragment = new SignatureDetailsFragmentWrapper();
            fragment.putSignatureArgs(index, content);
            fragment.show(controller.activity.getSupportFragmentManager(), "SIGNATURE_DETAILS_DIALOG");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A date picker open during a configuration change is dismissed, and the page size is then
        // recomputed for the new screen.
        DialogFragment fragment = (DialogFragment) getFragmentManager()
                .findFragmentByTag("com.dalnevia.office.pdf.DatePickerFragment");
        if (fragment != null) {
            fragment.dismiss();
        }

        updatePageSize();
    }

    /**
     * Page load failures get no handling here.
     */
    @Override
    public final void onPageLoadFailed(final BasePDFView view, int pageIdx, Throwable throwable) {
    }

    @Override
    public final void onViewReset() {
        ((PDFView) pdfView).closeAnnotationEditor(true);
        pdfView.clearSelection();
        ((PDFView) pdfView).setScale(1.0F);
        super.onViewReset();
    }

    @Override
    public final void onPageChanged(BasePDFView view, int pageIdx) {
        super.onPageChanged(view, pageIdx);
        // When the changed page is the one that holds the edited annotation, its editor is closed.
        AnnotationEditor editor = this.pdfView.getAnnotationEditor();
        if (editor != null) {
            if (editor.getAnnotation() != null) {
                if (editor.getAnnotation().getPage() == pageIdx) {
                    ((PDFView) this.pdfView).closeAnnotationEditor(true);
                }
            }
        }
    }

    /**
     * Chooses how to accept the pending edit request. If the requested annotation maps to a date
     * picker, the request is accepted with true and the picker is shown under the tag that CLOSED
     * and onConfigurationChanged look up. Otherwise the stored flag goes straight to
     * acceptEditRequest. Elsewhere in this class, true is what read-only requests and signed
     * fields pass.
     */
    private final class DatePickerRunnable implements Runnable {

        private final boolean editing;

        DatePickerRunnable(boolean editing) {
            this.editing = editing;
        }

        @Override
        public final void run() {
            BasePDFView view = PageFragment.this.pdfView;
            DialogFragment fragment = DatePickerFragment.fromAnnotation(view.getRequestedEditParams().annotation);
            if (fragment != null) {
                // The controller is marked as showing a date picker before the picker is shown.
                PageFragment.this.viewerController.datePickerShowing = true;
                ((PDFView) view).acceptEditRequest(true);
                fragment.show(PageFragment.this.getFragmentManager(), "com.dalnevia.office.pdf.DatePickerFragment");
            } else {
                ((PDFView) view).acceptEditRequest(this.editing);
            }
        }
    }

    private final class PageEditRunnable implements Runnable {

        /**
         * Never changed from false, so run always calls closeAnnotationEditor(false).
         */
        private boolean enabled = false;

        @Override
        public final void run() {
            ((PDFView) PageFragment.this.pdfView).closeAnnotationEditor(this.enabled);
        }
    }

    /**
     * Wraps the view's key handler to add shortcut mapping and Tab handling for text boxes.
     */
    private static final class KeyEventHandler extends PDFView.KeyHandler {

        private final PDFView view;

        public KeyEventHandler(PDFView view) {
            super(view);
            this.view = view;
        }

        @Override
        public final boolean onKeyDown(int keyCode, KeyEvent event) {
            // Map keyboard shortcuts to page up, page down and tab
            if (KeyUtils.isShortcut(event, event.getKeyCode(), KeyUtils.PAGE_UP)) {
                keyCode = KeyEvent.KEYCODE_PAGE_UP;
            }
            if (KeyUtils.isShortcut(event, event.getKeyCode(), KeyUtils.PAGE_DOWN)) {
                keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
            }
            if (KeyUtils.isShortcut(event, event.getKeyCode(), KeyUtils.TAB)) {
                keyCode = KeyEvent.KEYCODE_TAB;
            }
            // When tab navigation is supported, Tab in a text box that is in text-entry state
            // closes the editor and consumes the key. Otherwise the possibly remapped code goes to
            // the default handler.
            if ((keyCode == KeyEvent.KEYCODE_TAB) && VersionCompatibilityUtils.isTabNavigationSupported()) {
                AnnotationEditor editor = view.getAnnotationEditor();
                if (editor instanceof FreeTextEditor) {
                    FreeTextEditor fte = (FreeTextEditor) editor;
                    if (fte.getState() == FreeTextEditor.EState.EDIT_TEXT) {
                        view.closeAnnotationEditor(true);
                        return true;
                    }
                }
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final boolean updatePopups() {
        // The annotation popup takes priority over the text-selection popup. Returns false when
        // neither applies.
        if (((PDFView) pdfView).isEditingAnnotation()) {
            return viewerController.getViewer().updateAnnotationPopup(pdfView.getAnnotationEditor());
        } else if (pdfView.getTextSelectionView() != null) {
            return viewerController.getViewer().updateTextSelectionPopup(pdfView.getTextSelectionView());
        }
        return false;
    }

    /**
     * Example: a screen height of 1920 pixels with bars totalling 200 gives pageHeight 1720.
     * pageWidth is whatever the view's width is at call time.
     */
    private void updatePageSize() {
        PdfViewer fragment = viewerController.getViewer();
        pageWidth = pdfView.getWidth();
        pageHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        pageHeight -= fragment.getToolbarsLayout().getBarsHeight();
        visibleHeight = fragment.getToolbarsLayout().getVisibleHeight(false);
    }

    @Override
    public final void onSelectionChanged() {
        // The toolbar is refreshed first. The graphics selection popup is updated only when the
        // view is a PDFView.
        viewerController.getViewer().refreshToolbar();

        if (pdfView instanceof PDFView) {
            viewerController.getViewer().updateGraphicsSelectionPopup(((PDFView) pdfView).getGraphicsSelectionView());
        }
    }

    @Override
    public final void onPageRendered(BasePDFView basePDFView, int page) {
        super.onPageRendered(basePDFView, page);
        if (viewerController != null) {
            PdfDocumentController controller = this.viewerController;
            PdfViewer outlineFragment = controller.getViewer();
            // A pending content-view switch is applied only when the current page finishes
            // rendering. It is then cleared so it runs once.
            if (outlineFragment != null && outlineFragment.contentViewSwitcher != null) {
                if (page == controller.getCurrentPageIndex() && outlineFragment.contentViewSwitcher != null) {
                    outlineFragment.switchContentView(outlineFragment.contentViewSwitcher, false);
                    outlineFragment.contentViewSwitcher = null;
                }
            }
        }
    }

    @Override
    public final boolean onDragEvent(DragEvent event, View anchorView) {
        // Entering the drop target shows the move shadow and leaving it shows the copy shadow. A
        // drop is handed to the controller with its coordinates. All other actions return true, so
        // the view keeps receiving drag events.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                return viewerController.getViewer().setDragState(anchorView, MSDragShadowBuilder.State.MOVE);
            case DragEvent.ACTION_DRAG_EXITED:
                return viewerController.getViewer().setDragState(anchorView, MSDragShadowBuilder.State.COPY);
            case DragEvent.ACTION_DROP:
                return viewerController.onDrop(anchorView, event.getX(), event.getY());
            default:
                break;
        }
        return true;
    }
}
