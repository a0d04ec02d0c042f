/*
 * Connects a PDF viewer screen to the open PDFDocument and answers the callbacks of the activity,
 * the page views, the annotation editors and the dialogs. It holds the shown document, plus the
 * revision 0 original while an earlier revision is shown, along with the ViewPager whose
 * DocumentAdapter supplies the page or reflow view and the thumbnail list. setPager,
 * setupThumbnails and setDocument are expected to have run first, because nearly every path
 * reaches the current view through the pager's adapter and the viewer fragment that getViewer
 * finds. Page changes, scrolling and zoom flow back through onPageSelected, onViewChanged and
 * onScaleChanged into the page and zoom labels, the thumbnail cache and the popups. Annotation
 * editing runs from onAnnotationEditorOpened through popups, action modes and dialogs to
 * closeAnnotationEditor. Copying goes through runIfPermitted, which may ask for a full-access
 * password before the copy runnables write to the clipboard.
 */
package com.dalnevia.office.pdf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mb.login.LoginManager2;
import com.fenlerel.KeyUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.features.config.FeatureConfig;
import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFOutline;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTextFormatting;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.PDFVectorGraphics;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.CircleAnnotation;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.HighlightAnnotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.annotation.ShapeAnnotation;
import com.fenlerel.pdf.annotation.SoundAnnotation;
import com.fenlerel.pdf.annotation.SquareAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.annotation.StrikeOutAnnotation;
import com.fenlerel.pdf.annotation.TextAnnotation;
import com.fenlerel.pdf.annotation.TextMarkupAnnotation;
import com.fenlerel.pdf.annotation.UnderlineAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.content.ContentProperties;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.persistence.ContentProfile;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;
import com.fenlerel.pdf.persistence.SecurityProfile;
import com.fenlerel.pdf.security.PDFSecurityConstants;
import com.fenlerel.pdf.signatures.PDFSignatureBuildData;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;
import com.fenlerel.pdf.ui.AnnotationTextEditDialog;
import com.fenlerel.pdf.ui.AudioIndicatorView;
import com.fenlerel.pdf.ui.AudioPlayer;
import com.fenlerel.pdf.ui.BackgroundTasks;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.CommentsAdapter;
import com.fenlerel.pdf.ui.ContentProfilesListFragment;
import com.fenlerel.pdf.ui.DefaultAnnotationProperties;
import com.fenlerel.pdf.ui.DocumentActivity;
import com.fenlerel.pdf.ui.DocumentAdapter;
import com.fenlerel.pdf.ui.DocumentHost;
import com.fenlerel.pdf.ui.DoublePDFView;
import com.fenlerel.pdf.ui.GraphicsSelectionView;
import com.fenlerel.pdf.ui.LineEndingDialog;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.SignatureAddDialog;
import com.fenlerel.pdf.ui.SignaturePanel;
import com.fenlerel.pdf.ui.SelectionOverlay;
import com.fenlerel.pdf.ui.ThicknessDialog;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.AnnotationClipboard;
import com.fenlerel.pdf.ui.annotation.AnnotationView;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.fenlerel.pdf.ui.annotation.editor.FormEditor;
import com.fenlerel.pdf.ui.annotation.editor.FreeTextEditor;
import com.fenlerel.pdf.ui.reflow.PDFReflowView;
import com.fenlerel.pdf.ui.text.SelectionCursors;
import com.fenlerel.pdf.ui.text.TextEditor;
import com.fenlerel.pdf.ui.text.TextSelection;
import com.fenlerel.prefs.PreferencesStore;
import com.fenlerel.registration2.FeaturesCheck;
import com.dalnevia.android.ui.ImageButtonWithTooltip;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.libfilemng.PasswordDialog;
import com.dalnevia.office.CallbacksActivity;
import com.dalnevia.office.FileSaver;
import com.dalnevia.office.FileSaverMode;
import com.dalnevia.office.account.AccountInfo;
import com.dalnevia.office.exceptions.CanceledException;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.exceptions.Message;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.ui.AnnotationPopupMenu;
import com.dalnevia.office.ui.BottomPopupsFragment;
import com.dalnevia.office.ui.ContextPopup;
import com.dalnevia.office.ui.GoToPageDialog;
import com.dalnevia.office.ui.OpacityDialog;
import com.dalnevia.office.ui.PageBackgroundDrawable;
import com.dalnevia.office.ui.RevisionBanner;
import com.dalnevia.office.ui.SearchCallback;
import com.dalnevia.office.ui.TextStyleHelper;
import com.dalnevia.office.ui.ThumbnailAdapter;
import com.dalnevia.office.ui.ThumbnailLoader;
import com.dalnevia.office.CallbacksActivity;
import com.dalnevia.office.util.ExternalLinkLauncher;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends ContextWrapper around the hosting activity, so resources, system services and toasts
 * created with this object use the activity's context. The many interfaces let one instance serve
 * as the activity's callbacks object, which getFrom depends on.
 */
public final class PdfDocumentController extends ContextWrapper implements View.OnLayoutChangeListener, View.OnSystemUiVisibilityChangeListener, CallbacksActivity.Callbacks, SecurityFragmentWrapper.OnSecurityAppliedListener, PdfCallbacks, OpacityDialog.OnOpacityChangedListener, BasePDFView.OnContextMenuListener, BasePDFView.OnScaleChangedListener, BasePDFView.ScrollChangeListener, DocumentActivity, LineEndingDialog.OnLineEndingChangedListener, ThicknessDialog.OnThicknessChangedListener, AnnotationEditor.AnnotationEditListener, DocumentHost {
    /**
     * Zoom stops as fractions of actual size, where 1.0 is 100 %, in ascending order. zoomByKey
     * starts its walk at the second entry and uses the first as the floor below every candidate.
     * It treats the final 1000 as the end of the list, and the same 1000 also serves as its value
     * for a slot that holds nothing.
     */
    private static final float[] ZOOM_LEVELS = new float[]{0.01f, 0.0625f, 0.125f, 0.25f, 0.33333334f, 0.5f, 0.6666667f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f, 4.0f, 6.0f, 8.0f, 12.0f, 16.0f, 24.0f, 32.0f, 64.0f, 1000.0f};
    /**
     * Holds a RevisionPagerAdapter once applyViewMode has run. Most lookups of the current page or
     * reflow view go through that adapter, so they return null or 0 until it exists.
     */
    ViewPager pager;
    public RecyclerView thumbnails;
    /**
     * Non-null while the search UI opened by showSearch is active. onBackPressed closes that
     * search before anything else when this is set, and the callback's clearSearch resets it.
     */
    Object searchToken;
    /**
     * Set by RevisionActionModeCallback when its action mode is created and cleared when it is
     * destroyed. getActiveActionMode only falls back to it when no annotation action mode is open.
     */
    ActionMode revisionActionMode;
    RevisionBanner revisionBanner;
    /**
     * Key code of the most recent key down. onKeyUp compares against it to tell a lone Alt tap,
     * where the last key down was the same Alt key, from Alt used together with another key.
     */
    int lastKeyCode;
    AudioPlayer audioPlayer;
    /**
     * Null until first read. isNightMode then loads it from the "pdf.preferences" store, and
     * setNightMode both sets and persists it.
     */
    private Boolean nightMode;
    ContextPopup contextPopup;
    private JSEngine jsEngine;
    /**
     * Running value that updateThumbnailCache feeds back into itself each time it sizes the
     * thumbnail cache.
     */
    private long memoryBudget;
    /**
     * Read by reloadRevision: when true, leaving revision mode reopens the original document at
     * revision 0. showRevisionBanner sets it to true, closeRevisionMode sets it from its argument,
     * and a dismissed banner sets it from the banner's closeRevision.
     */
    private boolean reopenOriginal;
    private DisplayMetrics displayMetrics;
    /**
     * Page reported by the previous onViewChanged call, so thumbnail and label work only runs when
     * scrolling enters another page.
     */
    private int lastScrollPage;
    /**
     * Document now shown. It may be an older revision, in which case originalDocument keeps
     * revision 0 open next to it.
     */
    public PDFDocument document;
    PDFOutline outline;
    CommentsAdapter annotationListAdapter;
    /**
     * Revision 0 document and its outline. setDocument closes the shown document on a switch only
     * when it differs from this one, so returning from a revision reuses this instance without
     * reopening the file.
     */
    PDFDocument originalDocument;
    PDFOutline originalOutline;
    /**
     * Revision number of the shown document. 0 is the original, and any greater value makes
     * setDocument show the revision banner or action mode.
     */
    int revision;
    /**
     * True only while setDocument runs. RevisionActionModeCallback checks it so that finishing the
     * action mode during a document switch doesn't start yet another reopen of the original.
     */
    boolean documentLoading;
    String searchText;
    /**
     * Set when a search pass wrapped around the document. onSearchFinished then reports "no more
     * matches" instead of "not found"; setSearchText resets it for each new non-empty query.
     */
    boolean searchWrapped;
    AnnotationPopupMenu annotationPopup;
    AnnotationActionCallback annotationActionCallback;
    RecordingDialog recordingHelper;
    int savedScrollY;
    /**
     * When set, restoreScrollPosition moves the page view to savedScrollY once and then clears it;
     * refreshDisplay also clears it.
     */
    boolean pendingScrollRestore;
    /**
     * Clipboard of copied annotations. getAnnotationManager hides it in reflow mode, and
     * ClipboardChangeListener clears it when the system clipboard receives other text.
     */
    AnnotationClipboard annotationClipboard;
    PdfDocumentController.ClipboardChangeListener clipboardListener;
    /**
     * Background copy of selected graphics. It is kept so that copying the same graphics again
     * while the task runs reuses it instead of starting a second one; annotationCopyTask does the
     * same for stamps.
     */
    GraphicsCopyTask graphicsCopyTask;
    AnnotationCopyTask annotationCopyTask;
    /**
     * Defaults for new annotations. getAnnotationProperties returns signAnnotationProperties
     * instead while the viewer is in sign mode.
     */
    DefaultAnnotationProperties annotationProperties;
    DefaultAnnotationProperties signAnnotationProperties;
    ContentProperties contentProperties;
    public final CallbacksActivity activity;
    /**
     * Notified of document switches, content-mode and night-mode changes, content edits and
     * closing, in the order the listeners were added.
     */
    ArrayList<DocumentActivity.DocumentListener> documentListeners = new ArrayList<>();
    DocumentActivity.SearchDirection searchDirection;
    DocumentActivity.ContentMode contentMode;
    /**
     * Viewer passed to the constructor. getViewer looks the fragment up afresh on each call, while
     * this stored reference serves onBackPressed, the error dismiss listener and the lookup
     * actions.
     */
    private final PdfViewer viewer;
    /**
     * Page whose label updatePageLabel wrote last. -1 forces the next call to rewrite the text.
     */
    private int lastDisplayedPage;
    /**
     * Rounded zoom percentage that updateZoomLabel wrote last. setDocument resets it so that the
     * first label of a new document is written again.
     */
    private int lastZoomPercent;
    /**
     * Set at the end of setDocument. onPageSelected then hands the document's font list to the
     * viewer, and clears the flag only for a CachedPdfDocument.
     */
    private boolean documentJustOpened;
    boolean keepOpen;
    protected ViewPager.OnPageChangeListener pageChangeListener;
    Toast toast;
    ActionMode annotationActionMode;
    /**
     * Set when a note is added from the long-press popup. onRecordingFinished and
     * onAnnotationEditFinished consume it to decide whether the new annotation is committed and
     * closed at once.
     */
    boolean pendingNoteInsert;
    /**
     * Posted one second after a free-text annotation is placed, so the text-edit menu opens once
     * the editor has been laid out on screen.
     */
    Runnable showMarkupMenuRunnable;
    /**
     * Updates the page label. Being one fixed instance, it can be removed from the handler before
     * it is re-posted, so at most one call waits there.
     */
    final Runnable updateRunnable;
    private PopupWindow popupWindow;
    /**
     * True while goToPage moves the pager itself, so onPageSelected doesn't switch the toolbar to
     * fullscreen for a page change that came from code rather than a swipe.
     */
    boolean ignorePageChange;
    private Runnable viewerRefresh;
    /**
     * Remembers the left and right Ctrl keys across onKeyDown and onKeyUp.
     */
    private final KeyState keyState;
    /**
     * Refreshes the thumbnail cache. onViewChanged removes and re-posts it with a 300 ms delay, so
     * a fast scroll over many pages leads to one refresh after the scrolling pauses.
     */
    private Runnable thumbnailScrollRunnable;

    /**
     * Returns the controller only when the context is a CallbacksActivity, by casting that
     * activity's callbacks field; any other context gives null.
     */
    public static PdfDocumentController getFrom(Context context) {
        return context instanceof CallbacksActivity ? (PdfDocumentController) ((CallbacksActivity) context).callbacks : null;
    }

    /**
     * Sets the defaults: forward search, fit-page-width content, and -1 for the last page and zoom
     * so the first labels are written. It also builds the listeners and runnables once, so the
     * same instances can later be removed or re-posted.
     */
    public PdfDocumentController(PdfViewer viewer, CallbacksActivity activity) {
        super(activity);
        this.searchDirection = DocumentActivity.SearchDirection.FOREWARD;
        this.contentMode = DocumentActivity.ContentMode.FIT_PAGE_WIDTH;
        this.lastDisplayedPage = -1;
        this.lastZoomPercent = -1;
        this.documentJustOpened = false;
        this.keepOpen = false;
        this.pageChangeListener = new ViewPager.OnPageChangeListener() {
            // Attached only in the paged view modes by applyViewMode; continuous and reflow modes
            // report page changes through onViewChanged instead.
            @Override
            public final void onPageSelected(int page) {
                PdfDocumentController.this.updatePageLabel();
                PdfDocumentController.this.dismissContextMenu();
                PdfViewer v = PdfDocumentController.this.getViewer();
                // A swipe hides the toolbars, but a page change made by goToPage, or one made
                // while an annotation action mode is open, leaves them as they are.
                if (!PdfDocumentController.this.ignorePageChange && PdfDocumentController.this.annotationActionMode == null) {
                    v.getToolbarController().setFullscreen(true);
                }

                // Pager items hold two pages each: item 3 maps to page 6, the left page of the
                // pair.
                if (PdfDocumentController.this.getViewMode() == DocumentAdapter.EViewMode.DOUBLE_PAGE) {
                    page <<= 1;
                }

                // The first item holds the title page alone, so item k maps to page 2k - 1: item 0
                // gives -1, clamped to 0, and item 2 gives page 3. goToPage applies the inverse,
                // (page + 1) / 2.
                if (PdfDocumentController.this.getViewMode() == DocumentAdapter.EViewMode.DOUBLE_PAGE_WITH_TITLE) {
                    page = (page << 1) - 1;
                    if (page <= 0) {
                        page = 0;
                    }
                }

                PdfDocumentController.this.updateThumbnailCache();
                if (PdfDocumentController.this.thumbnails.getAdapter() != null) {
                    ((ThumbnailAdapter) PdfDocumentController.this.thumbnails.getAdapter()).scrollToPage(page, PdfDocumentController.this.thumbnails);
                }

            }

            // Any movement of the pager closes the context menu and the annotation popup, since
            // both are anchored to positions on the old page.
            @Override
            public final void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
                PdfDocumentController.this.dismissContextMenu();
                if (PdfDocumentController.this.annotationPopup != null && PdfDocumentController.this.annotationPopup.isShowing()) {
                    PdfDocumentController.this.annotationPopup.dismiss();
                }

            }

            // State 0 is ViewPager.SCROLL_STATE_IDLE. Once the pager settles, the annotation popup
            // that onPageScrolled closed is shown again if an annotation is still being edited.
            @Override
            public final void onPageScrollStateChanged(int state) {
                if (state == 0) {
                    PDFView pdfView = PdfDocumentController.this.getPDFView();
                    if (pdfView != null) {
                        AnnotationEditor editor = pdfView.getAnnotationEditor();
                        if (editor != null && editor.getAnnotation() != null) {
                            PdfDocumentController.this.showAnnotationPopup();
                        }

                    }
                }
            }
        };
        this.toast = null;
        this.annotationActionMode = null;
        this.pendingNoteInsert = false;
        // Does nothing once the activity is finishing, because the runnable is posted with a delay
        // and may run after the screen is gone.
        this.showMarkupMenuRunnable = new Runnable() {
            @Override
            public final void run() {
                if (!PdfDocumentController.this.activity.isFinishing()) {
                    PDFView pdfView = PdfDocumentController.this.getPDFView();
                    if (pdfView != null) {
                        AnnotationEditor editor = pdfView.getAnnotationEditor();
                        if (editor != null && editor.getAnnotation() instanceof MarkupAnnotation) {
                            int[] l = new int[2];
                            // The point is the top-right corner of the editor in window
                            // coordinates. For TEXT_EDIT, showContextMenu positions the menu from
                            // the selection cursors, so this point only reaches the menu's click
                            // listener.
                            editor.getLocationInWindow(l);
                            PdfDocumentController.this.showContextMenu(BasePDFView.ContextMenuType.TEXT_EDIT, new Point(l[0] + editor.getWidth(), l[1]));
                        }

                    }
                }
            }
        };
        this.updateRunnable = new Runnable() {
            @Override
            public final void run() {
                PdfDocumentController.this.updatePageLabel();
            }
        };
        this.popupWindow = null;
        this.ignorePageChange = false;
        this.viewerRefresh = new Runnable() {
            @Override
            public final void run() {
                PdfViewer viewer = PdfDocumentController.this.getViewer();
                if (viewer != null) {
                    viewer.getToolbarController().setFullscreen(true);
                }

            }
        };
        this.keyState = new KeyState();
        this.thumbnailScrollRunnable = new Runnable() {
            @Override
            public final void run() {
                PdfDocumentController.this.updateThumbnailCache();
            }
        };
        // Annotation and content defaults load from the application resources; the sign-mode set
        // reads its own XML defaults on top of that.
        this.viewer = viewer;
        this.activity = activity;
        this.annotationProperties = new DefaultAnnotationProperties(AppContext.get().getResources());
        this.signAnnotationProperties = new DefaultAnnotationProperties(AppContext.get().getResources(), R.xml.default_sign_annot_properties);
        this.contentProperties = new ContentProperties(AppContext.get().getResources());
    }

    /**
     * Each Back press is consumed by the first handler that applies, in this order: close an open
     * search, dismiss the revision banner, let the page view handle it after the context menu is
     * closed, swallow it while a viewer dialog or opened drawer shows, or otherwise exit the
     * viewer. Every path returns true.
     */
    @Override
    public final boolean onBackPressed() {
        if (this.searchToken != null) {
            VersionCompatibilityUtils.get().closeSearch(this.searchToken);
            return true;
        } else if (this.revisionBanner != null) {
            this.revisionBanner.dismiss();
            return true;
        } else {
            this.dismissContextMenu();
            // handleBack lets the page view take Back first, for example to leave an editor or a
            // selection, before the viewer is closed.
            if (this.getPDFView() != null && this.getPDFView().handleBack()) {
                return true;
            }

            PdfViewer viewer = this.viewer;
            if (viewer.openDialog != null || viewer.drawer != null && viewer.drawer.opened) {
                return true;
            }

            this.viewer.exit();
            return true;
        }
    }

    /** A date picker of a date field shows; the field's editor waits for its date. */
    boolean datePickerShowing;
    /** A file attachment's editor stays open while its file is picked. */
    boolean keepAttachmentEditorOpen;

    /**
     * The page views' input mode changed (touch, or a mouse or pen): menus opened for the other
     * mode close.
     */
    final void onModeChanged(int mode) {
        this.dismissContextMenu();
    }

    /** An annotation's editor opened for editing (or after being added): it reports to this controller. */
    final void attachEditor(AnnotationEditor editor) {
        // The listener is set before onAnnotationEditorOpened, which throws IllegalStateException
        // for editors whose annotation class isn't a MarkupAnnotation, so only markup editors may
        // come through here.
        editor.setAnnotationEditListener(this);
        this.onAnnotationEditorOpened(editor);
    }

    /** A form field's editor opened: it reports to this controller (a signature field asks how to sign). */
    final void onFormFieldEditing() {
        PDFView pdfView = this.getPDFView();
        if (pdfView != null && pdfView.getAnnotationEditor() != null) {
            pdfView.getAnnotationEditor().setAnnotationEditListener(this);
        }
        // Refreshes the viewer menu so that its items match the form editor that just opened.
        this.getViewer().updateMenu();
    }

    /** An annotation dragged over the pages was dropped at the point of the view. */
    final boolean onDrop(View anchor, float x, float y) {
        // Fails in reflow mode, where getAnnotationManager returns null, and when no page view
        // exists. Otherwise the clipboard's annotation is pasted at the drop point, in page-view
        // coordinates, and the drop counts as handled.
        PDFView pdfView = this.getPDFView();
        if (pdfView == null || this.getAnnotationManager() == null) {
            return false;
        }
        this.getViewer().pasteAnnotation(pdfView, new PDFPoint(x, y));
        return true;
    }

    /** The date picked for the date field being edited; "" clears it. */
    @Override
    public final void onDatePicked(String date) {
        // Cleared first, so the dismissal callback that follows a pick sees no open picker and
        // doesn't close the editor a second time without saving.
        this.datePickerShowing = false;
        PDFView pdfView = this.getPDFView();
        AnnotationEditor editor = pdfView == null ? null : pdfView.getAnnotationEditor();
        if (editor != null) {
            try {
                editor.setContents(date);
            } catch (PDFError e) {
                Utils.showError(this, e);
            }
            // Closes with true so the date that was just set is kept; a PDFError from setContents
            // is shown, but the editor still closes.
            pdfView.closeAnnotationEditor(true);
        }
    }

    @Override
    public final void onDatePickerDismissed() {
        // Only a dismissal without a pick discards the edit, because onDatePicked has already
        // cleared the flag when a date was chosen.
        if (this.datePickerShowing) {
            this.datePickerShowing = false;
            this.closeAnnotationEditor(false);
        }
    }

    public final PdfViewer getViewer() {
        // Looked up on every call, so it is null while no fragment with that id is attached;
        // several callers check for that.
        return (PdfViewer) this.activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @Override
    public final void onStart() {
        StatManager.onEvent(5);
        // Registers the shared listener instance; onStop removes the same instance, so starts and
        // stops have to pair.
        LoginManager2.get(this).addListener(PdfLoginListener.getInstance());
    }

    @Override
    public final void onStop() {
        // An open recording dialog is dismissed when the screen stops, and the reference is
        // dropped so onRecordingFinished doesn't find it later.
        if (this.recordingHelper != null) {
            this.recordingHelper.dismiss();
            this.recordingHelper = null;
        }

        LoginManager2.get(this).removeListener(PdfLoginListener.getInstance());
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Removing before posting leaves at most one pending label update, however many visibility
        // changes arrive in a row.
        AppContext.HANDLER.removeCallbacks(this.updateRunnable);
        AppContext.HANDLER.post(this.updateRunnable);
    }

    /**
     * Request code 0 with exactly one granted result starts recording.
     * Anything else is left to other handlers.
     */
    @Override
    public final boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == 0 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.getViewer().startRecording();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onRecordingFinished(boolean recordingSucceeded, int streamId, int duration) {
        PDFView pdfView = this.getPDFView();
        AnnotationEditor activeEditor = pdfView.getAnnotationEditor();
        // Cleared before the editor check, so even a finished recording with no editor left
        // releases the dialog.
        this.recordingHelper = null;
        if (activeEditor == null) {
            return;
        }

        // A failed recording closes the editor without keeping the sound annotation that was just
        // placed.
        if (!recordingSucceeded) {
            this.closeAnnotationEditor(false);
        } else {
            ((SoundAnnotation) pdfView.getAnnotationEditor().getAnnotation()).setStream(streamId, 0);
            // A note added from the long-press popup is committed and closed at once; otherwise
            // the annotation popup offers further actions.
            if (this.pendingNoteInsert) {
                this.pendingNoteInsert = false;
                this.closeAnnotationEditor(true);
            } else {
                this.showAnnotationPopup();
            }
        }

    }

    @Override
    public final void onSecurityApplied(SecurityProfile profile) {
        PdfViewer viewer = this.getViewer();
        if (viewer != null) {
            // Keeps the user password only when the applied profile has security and a user
            // password; any other profile clears the stored password.
            viewer.documentPassword = profile.securityType != PDFSecurityConstants.SecType.NONE && profile.userPasswordExists ? profile.userPassword : null;
        }

    }

    public final void showSearch() {
        // Only one search UI is opened at a time. Opening one commits and closes any annotation
        // editor, switches to fit-page-width and redraws before the search bar appears.
        if (this.searchToken == null) {
            this.closeAnnotationEditor(true);
            this.contentMode = DocumentActivity.ContentMode.FIT_PAGE_WIDTH;
            this.refreshDisplay();
            SearchCallback callback = new SearchCallback() {
                // Each change of the query text searches forward from scratch, like pressing Next.
                @Override
                public final void onQueryChanged(String query) {
                    this.findNext(query);
                }

                private void applySearch(String query) {
                    // A non-empty query is stored and passed to the adapter's search controller.
                    // An empty or null one stops the search and clears searchToken, although the
                    // search bar stays open.
                    if (query != null && query.length() != 0) {
                        PdfDocumentController.this.setSearchText(query);
                        PdfDocumentController.this.getViewer().setSearchActive(true);
                        PdfDocumentController.this.getViewer().setSearchProgressVisible(true);
                        ((DocumentAdapter) PdfDocumentController.this.pager.getAdapter()).getSearchController().start();
                    } else {
                        PdfDocumentController.this.getViewer().setSearchProgressVisible(false);
                        this.clearSearch();
                    }

                }

                @Override
                public final void findNext(String query) {
                    PdfDocumentController.this.searchDirection = DocumentActivity.SearchDirection.FOREWARD;
                    this.applySearch(query);
                }

                @Override
                public final void findPrevious(String query) {
                    PdfDocumentController.this.searchDirection = DocumentActivity.SearchDirection.BACKWORD;
                    this.applySearch(query);
                }

                @Override
                public final void onSearchClosed() {
                    // Closing the search bar clears the stored text and ends the toolbar's search
                    // mode as well as the search itself.
                    PdfDocumentController.this.setSearchText((String) null);
                    PdfDocumentController.this.getViewer().setSearchProgressVisible(false);
                    this.clearSearch();
                    PdfDocumentController.this.getViewer().getToolbarController().setSearchMode(false);
                }

                private void clearSearch() {
                    ((DocumentAdapter) PdfDocumentController.this.pager.getAdapter()).getSearchController().stop();
                    PdfDocumentController.this.searchToken = null;
                }
            };
            this.getViewer().getToolbarController().setSearchMode(true);
            // The token returned by the platform helper is what closeSearch needs later, and its
            // presence is what onBackPressed checks.
            this.searchToken = VersionCompatibilityUtils.get().openSearch(this.activity, callback);
        }
    }

    public final void hideSearch() {
        // Does nothing when no search is open; the callback's onSearchClosed does the clean-up.
        if (this.searchToken != null) {
            VersionCompatibilityUtils.get().closeSearch(this.searchToken);
        }

    }

    @Override
    public final void onScaleChanged() {
        this.updateZoomLabel();
    }

    /** The page view's size changed, and with it the scale that fits a page. */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        this.updateZoomLabel();
    }

    /**
     * Replaces the pager's adapter with one built for the new mode and returns to the page that
     * was current before the switch.
     */
    private void applyViewMode(DocumentAdapter.EViewMode mode) {
        this.dismissContextMenu();
        // Read before the adapter is replaced, since getCurrentPageIndex asks the current
        // adapter's view.
        int page = this.getCurrentPageIndex();
        RevisionPagerAdapter revisionPagerAdapter = new RevisionPagerAdapter(this.activity.getSupportFragmentManager(), this.document, mode);
        this.pager.setAdapter(revisionPagerAdapter);
        // The listener is removed first so that switching between paged modes never registers it
        // twice.
        this.pager.removeOnPageChangeListener(this.pageChangeListener);
        // Continuous and reflow modes scroll vertically and fit the page width; the three paged
        // modes use the pager's page events and fit whole pages.
        if (mode != DocumentAdapter.EViewMode.SINGLE_PAGE && mode != DocumentAdapter.EViewMode.DOUBLE_PAGE && mode != DocumentAdapter.EViewMode.DOUBLE_PAGE_WITH_TITLE) {
            this.contentMode = DocumentActivity.ContentMode.FIT_PAGE_WIDTH;
        } else {
            this.pager.addOnPageChangeListener(this.pageChangeListener);
            this.contentMode = DocumentActivity.ContentMode.FIT_PAGE;
        }

        this.refreshDisplay();
        this.updateZoomLabel();
        this.goToPage(page);
    }

    public final DocumentAdapter.EViewMode getViewMode() {
        // Uses the live adapter's mode when one exists. Otherwise it reads the ordinal stored
        // under "view mode"; a value outside the enum's range, or none at all, gives CONTINUOUS.
        // Because ordinals are stored, reordering the enum changes what stored values mean.
        RevisionPagerAdapter adapter = (RevisionPagerAdapter) this.pager.getAdapter();
        if (adapter != null) {
            return adapter.getViewMode();
        } else {
            PreferencesStore propertyReader = PreferencesStore.get("pdf.preferences");
            int modeIndex = DocumentAdapter.EViewMode.CONTINUOUS.ordinal();
            int id = propertyReader.getInt("view mode", modeIndex);
            if (id < 0 || id >= DocumentAdapter.EViewMode.values().length) {
                id = modeIndex;
            }

            return DocumentAdapter.EViewMode.values()[id];
        }
    }

    public final void setViewMode(DocumentAdapter.EViewMode mode) {
        RevisionPagerAdapter adapter = (RevisionPagerAdapter) this.pager.getAdapter();
        // Does nothing when the adapter already shows this mode, so the preference write and menu
        // updates happen only on a real change.
        if (adapter == null || mode != adapter.getViewMode()) {
            this.applyViewMode(mode);
            PreferencesStore.get("pdf.preferences").edit().putInt("view mode", mode.ordinal()).apply();
            this.getViewer().onViewModeChanged();
            this.getViewer().updateViewModeMenu();
        }

    }

    public final void setNightMode(boolean value) {
        // The null check lets the first call always store and apply its value, even if it matches
        // the default.
        if (this.nightMode == null || value != this.nightMode) {
            this.nightMode = value;
            PreferencesStore preferences = PreferencesStore.get("pdf.preferences");
            new StringBuilder("setNightMode ").append(this.nightMode);
            preferences.edit().putBoolean("night mode", this.nightMode).apply();
            this.refreshDisplay();
        }

    }

    public final void setDocument(PDFDocument document, PDFOutline outline, int revision) {
        // A revision document is closed on a switch, but the revision 0 document isn't, because it
        // stays open as originalDocument.
        if (this.document != this.originalDocument && this.document != null) {
            this.document.close();
        }

        // The original is closed only when a different document comes in as revision 0; opening a
        // revision keeps it for reloadRevision.
        if (revision == 0 && this.originalDocument != document && this.originalDocument != null) {
            this.originalDocument.close();
        }

        // The script engine and comments adapter belong to the previous document, so both are
        // released before the switch.
        if (this.jsEngine != null) {
            this.jsEngine.stop();
            this.jsEngine = null;
        }

        if (this.annotationListAdapter != null) {
            this.annotationListAdapter.release();
            this.annotationListAdapter = null;
        }

        // Resetting the last zoom and page values makes the next label updates rewrite both toasts
        // for the new document.
        this.lastZoomPercent = 0;
        this.lastDisplayedPage = -1;
        this.getViewer().getLeftToast().hide(false);
        this.getViewer().getRightToast().hide(false);
        // Set for the whole switch, so RevisionActionModeCallback doesn't reload while
        // closeRevisionMode below finishes the action mode.
        this.documentLoading = true;
        this.document = document;
        this.outline = outline;
        this.revision = revision;
        // Only revision 0 replaces the original; a later revision leaves originalDocument and
        // originalOutline untouched, so reloadRevision can go back to them.
        if (this.revision == 0) {
            this.originalDocument = document;
            this.originalOutline = outline;
        }

        if (this.document != null) {
            // Ends any revision banner or action mode left from the previous document and commits
            // any open editor before the new one shows.
            this.closeRevisionMode(true);
            this.closeAnnotationEditor(true);
            if (revision > 0) {
                this.showRevisionBanner();
                Toast.makeText(this, this.getResources().getString(R.string.pdf_document_revision_open, revision), Toast.LENGTH_SHORT).show();
            }

            // The script engine is created only on API 17 (JELLY_BEAN_MR1) and above; if creation
            // fails, the error is shown and getJsEngine returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    this.jsEngine = new JSEngine(this, this.document);
                } catch (PDFError | IOException e2) {
                    e2.printStackTrace();
                    Utils.showError(this, e2);
                }
            }
        }

        // Rebuilding the adapter for the stored view mode is what puts the new document on screen.
        this.applyViewMode(this.getViewMode());
        for (DocumentActivity.DocumentListener documentListener : this.documentListeners) {
            documentListener.onDocumentChanged(this.document);
        }

        // With the signatures feature hidden, the signature panel is disabled after every document
        // switch.
        if (!FeaturesCheck.isVisible(FeaturesCheck.PDF_SHOW_SIGNATURES)) {
            SignaturePanel panel = this.getSignaturePanel();
            if (panel != null) {
                panel.disable();
            }
        }

        this.documentJustOpened = true;
        this.documentLoading = false;
    }

    @Override
    public final DocumentActivity.ContentMode getContentMode() {
        return this.contentMode;
    }

    @Override
    public final boolean isNightMode() {
        PdfViewer viewer = this.getViewer();
        // Night mode applies only while the viewer's ribbon is shown; with the ribbon hidden, this
        // returns false whatever the stored value is. The stored value is loaded once, defaulting
        // to false.
        boolean isPrintPreview = viewer != null && !viewer.getToolbarController().isRibbonShown();
        new StringBuilder("isNightMode ").append(this.nightMode).append(" ").append(isPrintPreview);
        if (this.nightMode != null) {
            return this.nightMode && !isPrintPreview;
        } else {
            this.nightMode = PreferencesStore.get("pdf.preferences").getBoolean("night mode", false);
            new StringBuilder("isNightMode props ").append(this.nightMode).append(" ").append(isPrintPreview);
            return this.nightMode && !isPrintPreview;
        }
    }

    @Override
    public final PDFDocument getDocument() {
        return this.document;
    }

    @Override
    public final PDFDocument getOriginalDocument() {
        // Without a revision loaded, the shown document is also the original.
        return this.originalDocument != null ? this.originalDocument : this.document;
    }

    @Override
    public final DocumentActivity.SearchDirection getSearchDirection() {
        return this.searchDirection;
    }

    @Override
    public final String getSearchText() {
        return this.searchText;
    }

    @Override
    public final void goToPage(int page) {
        // Does nothing until an adapter exists. Continuous and reflow modes scroll their single
        // view to the page; in continuous mode, a missing view returns before the page label is
        // updated.
        DocumentAdapter adapter = (DocumentAdapter) this.pager.getAdapter();
        if (adapter != null) {
            this.dismissContextMenu();
            DocumentAdapter.EViewMode mode = adapter.getViewMode();
            if (mode == DocumentAdapter.EViewMode.CONTINUOUS) {
                PDFView pdfView = this.getPDFView();
                if (pdfView == null) {
                    return;
                }

                pdfView.scrollToPage(page);
                if (this.thumbnails.getAdapter() != null) {
                    ((ThumbnailAdapter) this.thumbnails.getAdapter()).scrollToPage(page, this.thumbnails);
                }
            } else if (mode == DocumentAdapter.EViewMode.REFLOW) {
                PDFReflowView view = this.getReflowView();
                if (view == null) {
                    return;
                }

                view.scrollToPage(page);
                if (this.thumbnails.getAdapter() != null) {
                    ((ThumbnailAdapter) this.thumbnails.getAdapter()).scrollToPage(page, this.thumbnails);
                }
            } else {
                // Guards the pager's own onPageSelected callback, which fires synchronously from
                // setCurrentItem, so a jump made by code doesn't hide the toolbars.
                this.ignorePageChange = true;
                if (mode == DocumentAdapter.EViewMode.SINGLE_PAGE) {
                    this.pager.setCurrentItem(page);
                } else if (mode == DocumentAdapter.EViewMode.DOUBLE_PAGE) {
                    // Page 5 goes to item 2, which holds pages 4 and 5.
                    this.pager.setCurrentItem(page / 2);
                    if (this.thumbnails.getAdapter() != null) {
                        ((ThumbnailAdapter) this.thumbnails.getAdapter()).scrollToPage(page, this.thumbnails);
                    }
                } else if (mode == DocumentAdapter.EViewMode.DOUBLE_PAGE_WITH_TITLE) {
                    // Page 5 goes to item 3, which holds pages 5 and 6; page 0 stays on item 0,
                    // the title page shown alone.
                    this.pager.setCurrentItem((page + 1) / 2);
                    if (this.thumbnails.getAdapter() != null) {
                        ((ThumbnailAdapter) this.thumbnails.getAdapter()).scrollToPage(page, this.thumbnails);
                    }
                }

                this.ignorePageChange = false;
            }

            this.updatePageLabel();
        }
    }

    /**
     * A wrapped pass only marks the flag. A pass that ends without wrapping cancels the previous
     * toast and shows "no more matches" if an earlier pass wrapped, or "not found" if none did.
     */
    @Override
    public final void onSearchFinished(boolean wrapped) {
        if (!this.activity.isFinishing()) {
            this.getViewer().setSearchProgressVisible(false);
            if (wrapped) {
                this.searchWrapped = true;
            } else {
                if (this.toast != null) {
                    this.toast.cancel();
                }

                if (this.searchWrapped) {
                    this.toast = Toast.makeText(this, R.string.pdf_toast_no_more_matches, Toast.LENGTH_LONG);
                } else {
                    this.toast = Toast.makeText(this, R.string.pdf_toast_text_not_found, Toast.LENGTH_LONG);
                }

                this.toast.show();
            }
        }
    }

    @Override
    public final void addDocumentListener(DocumentActivity.DocumentListener listener) {
        this.documentListeners.add(listener);
    }

    @Override
    public final void removeDocumentListener(DocumentActivity.DocumentListener listener) {
        this.documentListeners.remove(listener);
    }

    /**
     * Tells every listener the content mode together with the night flag computed once here,
     * cancels any pending scroll restore, and then restyles the thumbnails.
     */
    protected final void refreshDisplay() {
        boolean nightMode = this.isNightMode();
        for (DocumentActivity.DocumentListener listener : this.documentListeners) {
            listener.onContentModeChanged(this.contentMode, nightMode);
        }

        this.pendingScrollRestore = false;
        this.applyNightMode(nightMode);
    }

    /**
     * Does nothing until setupThumbnails has installed an adapter.
     */
    public final void applyNightMode(boolean nightMode) {
        if (this.thumbnails == null || this.thumbnails.getAdapter() == null) {
            return;
        }

        ThumbnailAdapter thumbnailAdapter = (ThumbnailAdapter) this.thumbnails.getAdapter();
        thumbnailAdapter.nightMode = nightMode;
        // Cached bitmaps are pushed again to their targets so that already drawn thumbnails pick
        // up the new night flag.
        for (Map.Entry<Integer, ThumbnailLoader.Item> entry : thumbnailAdapter.loader.items.entrySet()) {
            ThumbnailLoader.Item item = entry.getValue();
            if (item.target != null) {
                item.target.update(item.bitmap);
            }
        }

        // The placeholder is tinted with the adapter's night filter or cleared; the rebind that
        // redraws all rows only happens when a placeholder exists.
        if (thumbnailAdapter.placeholder != null) {
            if (nightMode) {
                thumbnailAdapter.placeholder.setColorFilter(ThumbnailAdapter.NIGHT_MODE_FILTER);
            } else {
                thumbnailAdapter.placeholder.setColorFilter(null);
            }

            thumbnailAdapter.notifyDataSetChanged();
        }

        if (nightMode) {
            this.thumbnails.setBackgroundColor(ContextCompat.getColor(this, R.color.pdfThumbnailsAreaBackgroundDark));
        } else {
            this.thumbnails.setBackgroundColor(ContextCompat.getColor(this, R.color.pdfThumbnailsAreaBackgroundLight));
        }

        this.thumbnails.invalidate();
    }

    final void setSearchText(String currentSearchText) {
        // Repeating the same non-empty text keeps the wrapped flag, so "no more matches" still
        // applies. An empty string is stored as null.
        if (currentSearchText == null || !currentSearchText.equals(this.searchText)) {
            if (currentSearchText != null && currentSearchText.length() != 0) {
                this.searchWrapped = false;
                this.searchText = currentSearchText;
            } else {
                this.searchText = null;
            }

        }
    }

    /**
     * Null when there is no adapter or the adapter has no page fragment, as in reflow mode.
     */
    public final PDFView getPDFView() {
        DocumentAdapter adapter = (DocumentAdapter) this.pager.getAdapter();
        if (adapter == null) {
            return null;
        } else {
            com.fenlerel.pdf.ui.PageFragment page = adapter.getPageFragment();
            return page == null ? null : (PDFView) page.pdfView;
        }
    }

    public final PDFReflowView getReflowView() {
        DocumentAdapter adapter = (DocumentAdapter) this.pager.getAdapter();
        if (adapter == null) {
            return null;
        } else {
            com.fenlerel.pdf.ui.reflow.ReflowFragment page = adapter.getReflowFragment();
            return page == null ? null : page.reflowView;
        }
    }

    /**
     * The page view when one exists, otherwise the reflow view, or null if neither exists.
     */
    public final BasePDFView getCurrentView() {
        PDFView pdfView = this.getPDFView();
        if (pdfView != null) {
            return pdfView;
        } else {
            return this.getReflowView();
        }
    }

    /**
     * Decides what follows once an editor opens, depending on permissions, on whether the
     * annotation was just added to a page, and on its type.
     */
    public final void onAnnotationEditorOpened(AnnotationEditor editor) {
        if (!MarkupAnnotation.class.isAssignableFrom(editor.getAnnotationClass())) {
            throw new IllegalStateException();
        } else {
            this.getViewer().prepareAnnotationEditing();
            Annotation annotation = editor.getAnnotation();
            // Without permission to modify annotations, the annotation can't be dragged, and only
            // the popup is offered.
            if (!this.document.isPermissionGranted(PDFDocument.PDFPermission.ANNOTS_MODIFY)) {
                editor.setAllowDrag(false);
                this.showAnnotationPopup();
            } else {
                // ANNOTATION_ADDED_TO_PAGE marks an annotation the user just placed; any other
                // state means an existing annotation was selected.
                if (this.getPDFView().getEditorState() == BasePDFView.EditorState.ANNOTATION_ADDED_TO_PAGE) {
                    // A new note opens its text dialog at once, since an empty note is discarded
                    // when editing finishes.
                    if (annotation instanceof TextAnnotation) {
                        AnnotationTextEditDialog.newInstance(annotation, false).show(this.activity.getSupportFragmentManager(), (String) null);
                        return;
                    }

                    // A new sound annotation opens the recording dialog at once and starts the
                    // recorder. onRecordingFinished later attaches the stream or removes the
                    // annotation.
                    if (annotation instanceof SoundAnnotation) {
                        this.recordingHelper = new RecordingDialog(this);
                        final RecordingDialog recordingDialog = this.recordingHelper;
                        AlertDialog.Builder builder = new AlertDialog.Builder(recordingDialog.controller);
                        View inflatedView = recordingDialog.controller.activity.getLayoutInflater().inflate(R.layout.pdf_recorder_audio_indicator, (ViewGroup) null);
                        recordingDialog.imageSwitcher = (ImageSwitcher) inflatedView.findViewById(R.id.pdf_inner_circle_image_switcher);
                        ImageView recImage = (ImageView) recordingDialog.imageSwitcher.findViewById(R.id.pdf_recording_image_small);
                        // The indicator's smallest radius is half of the smaller scaled side of
                        // the small recording image. A 49 by 60 drawable at scale 1 gives min(60,
                        // 49) / 2, which is 24 after integer division.
                        float[] matrixValues = new float[9];
                        recImage.getImageMatrix().getValues(matrixValues);
                        float scaleX = matrixValues[0];
                        float scaleY = matrixValues[4];
                        Drawable recImageDrawable = recImage.getDrawable();
                        int drawableWidth = recImageDrawable.getIntrinsicWidth();
                        int drawableHeight = recImageDrawable.getIntrinsicHeight();
                        int scaledW = Math.round((float) drawableWidth * scaleX);
                        float minRadius = Math.min(Math.round((float) drawableHeight * scaleY), scaledW) / 2;
                        TextView titleView = (TextView) inflatedView.findViewById(R.id.pdf_recording_dialog_title_view);
                        titleView.setText(R.string.pdf_recording_dialog_title);
                        recordingDialog.indicatorView = (AudioIndicatorView) inflatedView.findViewById(R.id.pdf_audio_indicator_view);
                        recordingDialog.indicatorView.setAudioRecorder(recordingDialog.recorder);
                        recordingDialog.indicatorView.setMinRadius(minRadius);
                        // Reads the color resource through the deprecated single-argument
                        // Resources.getColor.
                        recordingDialog.indicatorView.setFillColor(recordingDialog.controller.getResources().getColor(R.color.audio_indicator_fill));
                        Animation animIn = AnimationUtils.loadAnimation(recordingDialog.controller, android.R.anim.fade_in);
                        Animation animOut = AnimationUtils.loadAnimation(recordingDialog.controller, android.R.anim.fade_out);
                        animIn.setDuration(500L);
                        animOut.setDuration(500L);
                        recordingDialog.imageSwitcher.setInAnimation(animIn);
                        recordingDialog.imageSwitcher.setOutAnimation(animOut);
                        // The first image swap is posted after 500 ms, matching the length of the
                        // fade animations set above.
                        recordingDialog.imageSwitcher.postDelayed(recordingDialog.new ImageSwitchRunnable(), 500L);
                        builder.setView(inflatedView);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.setOnDismissListener(recordingDialog.new DismissListener(recordingDialog.recorder));
                        // The dialog is shown before the recorder starts, so a failed start can
                        // dismiss it again at once.
                        recordingDialog.dialog = builder.show();
                        recordingDialog.recording = recordingDialog.recorder.start();
                        if (!recordingDialog.recording) {
                            recordingDialog.dismiss();
                            Log.e("RecordingDialog", "Unable to record audio - AudioRecorder is uninitialized");
                            return;
                        }

                        recordingDialog.timer = new Timer();
                        // Recording is limited to five minutes.
                        recordingDialog.timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                recordingDialog.dismiss();
                            }
                        }, 300000L);
                        return;
                    }

                    // A new file attachment opens the file picker under request code 12004.
                    // onActivityResult deletes the annotation if the pick is cancelled, or inserts
                    // the chosen file.
                    if (annotation instanceof FileAttachmentAnnotation) {
                        Intent data = new Intent(this, FileSaver.class);
                        if (this.getViewer().getCurrentFolder() != null) {
                            data.putExtra("path", this.getViewer().getCurrentFolder());
                        }

                        data.putExtra("mode", FileSaverMode.PickFile);
                        Uri myDocs = FileTypeUtils.getMyDocumentsUri();
                        if (myDocs != null) {
                            data.putExtra("myDocumentsUri", myDocs);
                        }

                        data.putExtra("dont_save_to_recents", true);
                        data.putExtra("open_selected_files", false);
                        // startActivityForResult is called on the activity, so the result comes
                        // back through onActivityResult of the activity's callbacks, which is this
                        // object.
                        this.activity.startActivityForResult(data, 12004);
                        return;
                    }

                    // A new free-text box shows its popup now and the text-edit menu one second
                    // later via showMarkupMenuRunnable.
                    if (annotation instanceof FreeTextAnnotation) {
                        this.showAnnotationPopup();
                        AppContext.HANDLER.postDelayed(this.showMarkupMenuRunnable, 1000L);
                        return;
                    }

                    // Stamps show the popup and then fall through to the markup and ink check,
                    // which they don't match.
                    if (annotation instanceof StampAnnotation) {
                        this.showAnnotationPopup();
                    }

                    // Text markups such as highlights, and ink, go straight into an annotation
                    // action mode.
                    if (annotation instanceof TextMarkupAnnotation || annotation instanceof InkAnnotation) {
                        this.startAnnotationActionMode(editor);
                        return;
                    }
                } else {
                    // Selecting an existing annotation refreshes the menu and shows the popup.
                    this.getViewer().updateMenu();
                    this.showAnnotationPopup();
                }

            }
        }
    }

    /**
     * Creates the popup on first use and reuses it afterwards; the listener is set again so that
     * the current editor reports to this controller.
     */
    public final void showAnnotationPopup() {
        if (this.annotationPopup == null) {
            this.annotationPopup = AnnotationPopupMenu.create(this);
        }

        this.annotationPopup.show();
        if (this.getPDFView().getAnnotationEditor() != null) {
            this.getPDFView().getAnnotationEditor().setAnnotationEditListener(this);
        }

    }

    /**
     * With an action mode already open, only its menu is refreshed. Otherwise the title comes from
     * the first annotation type in the chain that the class extends; classes matching none get a
     * null title.
     */
    private void startAnnotationActionMode(AnnotationEditor editor) {
        if (this.annotationActionMode != null) {
            this.annotationActionMode.invalidate();
        } else {
            String title = null;
            Class annotationClass = editor.getAnnotationClass();
            if (TextAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_note);
            } else if (FreeTextAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_free_text);
            } else if (SoundAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_sound);
            } else if (InkAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.menu_free_hand_draw2);
            } else if (SquareAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_square);
            } else if (CircleAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_circle);
            } else if (LineAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_line);
            } else if (UnderlineAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_underline);
            } else if (StrikeOutAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_strikeout);
            } else if (HighlightAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_highlight);
            } else if (StampAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_stamp);
            } else if (FileAttachmentAnnotation.class.isAssignableFrom(annotationClass)) {
                title = this.getResources().getString(R.string.pdf_title_file_attachment);
            }

            // The callback is read-only when the document is read-only or forbids modifying
            // annotations.
            this.annotationActionCallback = new AnnotationActionCallback(this, this.getPDFView(), this.document.isReadOnly() || !this.document.isPermissionGranted(PDFDocument.PDFPermission.ANNOTS_MODIFY));
            this.annotationActionMode = this.getViewer().startActionMode(this.annotationActionCallback, title);
            this.getViewer().updateMenu();
            // Invalidated right after starting so the menu reflects the editor and the viewer menu
            // updated just before.
            this.annotationActionMode.invalidate();
        }
    }

    /**
     * On a PDFError the error is shown and the menu isn't refreshed, since the contents didn't
     * change.
     */
    @Override
    public final void setAnnotationContents(String contents) {
        PDFView pdfView = this.getPDFView();
        if (pdfView != null) {
            AnnotationEditor editor = pdfView.getAnnotationEditor();
            if (editor != null) {
                try {
                    editor.setContents(contents);
                } catch (PDFError e) {
                    Utils.showError(this, e);
                    return;
                }

                PdfViewer viewer = this.getViewer();
                if (viewer != null) {
                    viewer.updateMenu();
                }

            }
        }
    }

    /**
     * Handles the end of editing the editor's text.
     */
    @Override
    public final void onAnnotationEditFinished() {
        PDFView pdfView = this.getPDFView();
        if (pdfView != null) {
            AnnotationEditor editor = pdfView.getAnnotationEditor();
            if (editor != null) {
                // CREATED_ANNOTATION marks an annotation whose creation just completed.
                if (pdfView.getEditorState() == BasePDFView.EditorState.CREATED_ANNOTATION) {
                    Annotation annot = editor.getAnnotation();
                    if (annot instanceof TextAnnotation) {
                        String contents = annot.getContents();
                        // A new note left empty is discarded by closing without keeping it.
                        if (contents == null || contents.length() == 0) {
                            this.closeAnnotationEditor(false);
                            return;
                        }

                        // Outside the long-press path, a finished new note is committed, marked as
                        // new, and opened again for editing so it stays selected.
                        if (!this.pendingNoteInsert) {
                            editor.setNew(true);
                            pdfView.closeAnnotationEditor(true);
                            pdfView.editAnnotation(editor.getPage(), annot, false);
                            return;
                        }

                        // On the long-press path the flag is cleared here, so the check below is
                        // false and the note stays open with its popup instead of being closed.
                        this.pendingNoteInsert = false;
                    }
                }

                // For any other annotation, a pending long-press insert is committed and closed;
                // otherwise the popup is shown again.
                if (this.pendingNoteInsert) {
                    this.pendingNoteInsert = false;
                    this.closeAnnotationEditor(true);
                } else {
                    this.showAnnotationPopup();
                }

            }
        }
    }

    /**
     * Line-ending, border-width and opacity changes each go to the open editor. The menu is
     * refreshed even when the editor reports a PDFError, which is printed and shown.
     */
    @Override
    public final void onLineEndingChanged(LineAnnotation.LineEnding le1, LineAnnotation.LineEnding le2) {
        try {
            AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
            editor.setLineEnding1(le1);
            editor.setLineEnding2(le2);
        } catch (PDFError e) {
            e.printStackTrace();
            Utils.showError(this, e);
        }

        this.getViewer().updateMenu();
    }

    @Override
    public final void onBorderWidthChanged(float width) {
        try {
            this.getPDFView().getAnnotationEditor().setBorderWidth(width);
        } catch (PDFError e) {
            e.printStackTrace();
            Utils.showError(this, e);
        }

        this.getViewer().updateMenu();
    }

    @Override
    public final void onOpacityChanged(int opacity) {
        try {
            this.getPDFView().getAnnotationEditor().setOpacity(opacity);
        } catch (PDFError e) {
            e.printStackTrace();
            Utils.showError(this, e);
        }

        this.getViewer().updateMenu();
    }

    @Override
    public final PDFOutline getOutline() {
        return this.outline;
    }

    @Override
    public final void dismissAnnotationPopup() {
        if (this.annotationPopup != null) {
            this.annotationPopup.dismiss();
        }

    }

    /**
     * Expects showAnnotationPopup to have created the popup and an editor to be open.
     */
    @Override
    public final void updateAnnotationPopup() {
        this.annotationPopup.update(this.getPDFView().getAnnotationEditor());
        this.getViewer().updateMenu();
    }

    @Override
    public final void onAnnotationEditorChanged(AnnotationEditor editor) {
        // Only API 24 (Nougat) and above pass editor changes on to the viewer.
        if (isAndroidNougatOrLater()) {
            this.getViewer().onAnnotationEditorChanged(editor);
        }

    }

    @Override
    public final void onEditorStateChanged() {
        this.getViewer().updateMenu();
    }

    /**
     * Refreshes the menu only while the redo item is currently enabled.
     */
    @Override
    public final void onUndoRedoChanged() {
        if (this.getViewer().getToolbar().getMenu().findItem(R.id.menu_redo).isEnabled()) {
            this.getViewer().updateMenu();
        }

    }

    public static boolean isAndroidNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Only a press on the open annotation editor itself starts a drag. The drag is prepared with
     * the viewer's sign mode and starts at the touch point; a PDFError means the event isn't
     * taken.
     */
    public final boolean onAnnotationPointerDown(View view, float x, float y) {
        PDFView pdfView = this.getPDFView();
        PdfViewer viewer = this.getViewer();
        if (pdfView != null && viewer != null) {
            AnnotationEditor editor = pdfView.getAnnotationEditor();
            if (!(view instanceof AnnotationEditor) || editor == null) {
                return false;
            } else {
                try {
                    this.getAnnotationManager().prepareDrag(pdfView, editor.getAnnotation(), viewer.isSignMode());
                    this.getAnnotationManager().startDrag(pdfView, new PDFPoint(x, y));
                    return true;
                } catch (PDFError e) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Builds the popup for the given menu type, decides which items show, places it in window
     * coordinates relative to the view that holds the selection, and shows it. Any type not
     * handled below throws UnsupportedOperationException.
     */
    @Override
    public final boolean showContextMenu(BasePDFView.ContextMenuType type, Point point) {
        // A long press on empty space, a text selection or a graphics selection commits and closes
        // any open annotation editor first.
        if (type == BasePDFView.ContextMenuType.LONG_PRESS_ON_EMPTY || type == BasePDFView.ContextMenuType.SELECTION || type == BasePDFView.ContextMenuType.GRAPHICS_SELECTION) {
            this.closeAnnotationEditor(true);
        }

        int[] offset = new int[2];
        int xInScreen;
        int yInScreen;
        View parent;
        if (type == BasePDFView.ContextMenuType.LONG_PRESS_ON_EMPTY) {
            // A long press on empty space puts the popup with its bottom at the pressed point: a
            // view at window y 100, a press at y 300 and a popup 80 high give 320.
            this.showPopupMenu(R.layout.pdf_cursor_popup, point.x, point.y);
            parent = this.getPDFView();
            parent.getLocationInWindow(offset);
            View pasteAnnotation = this.contextPopup.getContentView().findViewById(R.id.popup_paste_annotation);
            if (pasteAnnotation != null && this.getAnnotationManager() != null) {
                // The paste item is shown only when the annotation clipboard holds something.
                pasteAnnotation.setVisibility(!this.getAnnotationManager().items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            // measure(0, 0) measures unconstrained, so the popup's full height is known before it
            // is shown.
            this.contextPopup.getContentView().measure(0, 0);
            int m = this.contextPopup.getContentView().getMeasuredHeight();
            xInScreen = offset[0] + point.x;
            yInScreen = offset[1] + point.y - m;
        } else {
            SelectionCursors selectionCursors = null;
            int x;
            int y;
            if (type == BasePDFView.ContextMenuType.SELECTION) {
                this.showPopupMenu(R.layout.pdf_selection_popup, point.x, point.y);
                SelectionOverlay textSelectionView = this.getPDFView().getTextSelectionView();
                parent = textSelectionView;
                selectionCursors = textSelectionView.getSelectionCursors();
                // Dictionary and web lookups show only with selected text, and the dictionary item
                // also needs the feature to be available.
                boolean canLookUp = selectionCursors.selection.hasSelection();
                View v = this.contextPopup.getContentView().findViewById(R.id.popup_pdf_highlight);
                Drawable drawable = null;
                if (v instanceof ImageButtonWithTooltip) {
                    drawable = ((ImageButtonWithTooltip) v).getDrawable();
                }

                View lookupDictionary = this.contextPopup.getContentView().findViewById(R.id.popup_lookup_dictionary);
                lookupDictionary.setVisibility(FeatureConfig.isDictionaryAvailable() && canLookUp ? View.VISIBLE : View.GONE);
                lookupDictionary.setFocusable(false);
                View lookupWeb = this.contextPopup.getContentView().findViewById(R.id.popup_lookup_web);
                lookupWeb.setVisibility(canLookUp ? View.VISIBLE : View.GONE);
                lookupWeb.setFocusable(false);
                // Recolors the colored rectangle in the highlight icon with the current highlight
                // color, scaling the rectangle's insets from the largest icon size to the actual
                // bitmap.
                if (drawable instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) drawable;
                    BitmapDrawable baseImage = (BitmapDrawable) layerDrawable.findDrawableByLayerId(R.id.colored_popup_bitmap);
                    int dw = baseImage.getIntrinsicWidth();
                    int dh = baseImage.getIntrinsicHeight();
                    int maxBitmapWidth = this.getResources().getDimensionPixelSize(R.dimen.popup_hightlight_icon_w);
                    int maxBitmapHeight = this.getResources().getDimensionPixelSize(R.dimen.popup_hightlight_icon_h);
                    int coloredRectIndex = 0;

                    // The loop only searches: it stops at the first layer whose id is
                    // changeable_color_rect_id.
                    for (; coloredRectIndex < layerDrawable.getNumberOfLayers() && layerDrawable.getId(coloredRectIndex) != R.id.changeable_color_rect_id; ++coloredRectIndex) {
                    }

                    int paddingLeft = this.getResources().getDimensionPixelSize(R.dimen.popup_hightlight_colored_rect_left);
                    int paddingTop = this.getResources().getDimensionPixelSize(R.dimen.popup_hightlight_colored_rect_top);
                    int paddingRight = this.getResources().getDimensionPixelSize(R.dimen.popup_hightlight_colored_rect_right);
                    int paddingBottom = this.getResources().getDimensionPixelSize(R.dimen.popup_hightlight_colored_rect_bottom);
                    // Each inset is scaled by the bitmap's share of the maximum size: an inset of
                    // 6 with a 24 px bitmap and a 48 px maximum becomes 3.
                    layerDrawable.setLayerInset(coloredRectIndex, paddingLeft * dw / maxBitmapWidth, paddingTop * dh / maxBitmapHeight, paddingRight * dw / maxBitmapWidth, paddingBottom * dh / maxBitmapHeight);
                    ((GradientDrawable) layerDrawable.getDrawable(coloredRectIndex)).setColor(this.getAnnotationProperties().getColor(HighlightAnnotation.class) | 0xff000000);
                }

                x = 0;
                y = 0;
            } else if (type == BasePDFView.ContextMenuType.TEXT_EDIT) {
                // Text editing inside an annotation: without selection cursors there is nothing to
                // place the menu at, so nothing is shown and false is returned.
                AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
                parent = editor;
                selectionCursors = editor.getSelectionCursors();
                if (selectionCursors == null) {
                    return false;
                }

                this.showPopupMenu(R.layout.pdf_text_edit_popup, point.x, point.y);
                boolean isWidget = parent instanceof FormEditor;
                // Moving the cursors by the annotation view's visible left and top puts the
                // selection points in the editor's coordinates, which the placement code below
                // expects.
                PDFMatrix m = new PDFMatrix();
                AnnotationView view = editor.getAnnotationView();
                m.translate(view.getVisibleLeft(), view.getVisibleTop());
                selectionCursors.pageMatrix = m;
                selectionCursors.update();
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService("clipboard");
                // Copy, cut and lookups need a selection; format and delete show only without one
                // and never for a form-field editor; paste depends on the viewer's canPaste.
                boolean selected = selectionCursors.selection.start != selectionCursors.selection.end;
                if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
                    clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).length();
                }

                View copyItem = this.contextPopup.getContentView().findViewById(R.id.popup_pdf_text_copy);
                copyItem.setVisibility(selected ? View.VISIBLE : View.GONE);
                copyItem.setFocusable(false);
                View cutItem = this.contextPopup.getContentView().findViewById(R.id.popup_pdf_text_cut);
                cutItem.setVisibility(selected ? View.VISIBLE : View.GONE);
                cutItem.setFocusable(false);
                View pasteItem = this.contextPopup.getContentView().findViewById(R.id.popup_pdf_text_paste);
                pasteItem.setVisibility(this.getViewer().canPaste() ? View.VISIBLE : View.GONE);
                pasteItem.setFocusable(false);
                View formatItem = this.contextPopup.getContentView().findViewById(R.id.popup_pdf_text_format);
                formatItem.setVisibility(!selected && !isWidget ? View.VISIBLE : View.GONE);
                formatItem.setFocusable(false);
                View lookupDictionary = this.contextPopup.getContentView().findViewById(R.id.popup_text_lookup_dictionary);
                lookupDictionary.setVisibility(FeatureConfig.isDictionaryAvailable() && selected ? View.VISIBLE : View.GONE);
                lookupDictionary.setFocusable(false);
                View lookupWeb = this.contextPopup.getContentView().findViewById(R.id.popup_text_lookup_web);
                lookupWeb.setVisibility(selected ? View.VISIBLE : View.GONE);
                lookupWeb.setFocusable(false);
                View deleteItem = this.contextPopup.getContentView().findViewById(R.id.popup_pdf_text_delete);
                deleteItem.setVisibility(!selected && !isWidget ? View.VISIBLE : View.GONE);
                deleteItem.setFocusable(false);
                x = 0;
                y = 0;
            } else if (type != BasePDFView.ContextMenuType.REFLOW_SELECTION) {
                if (type != BasePDFView.ContextMenuType.GRAPHICS_SELECTION) {
                    throw new UnsupportedOperationException();
                }

                // Graphics selection places the popup above the point. If that goes above the top,
                // it goes below the selection rectangle, and if it then overflows the view, at the
                // view's middle.
                this.showPopupMenu(R.layout.pdf_image_selection_popup, point.x, point.y);
                GraphicsSelectionView graphicsSelectionView = this.getPDFView().getGraphicsSelectionView();
                parent = graphicsSelectionView;
                int mh = this.contextPopup.getContentView().getMeasuredHeight();
                int mw = this.contextPopup.getContentView().getMeasuredWidth();
                x = point.x;
                y = point.y - mh;
                if (y < 0) {
                    Rect selectionRect = graphicsSelectionView.getRectInView();
                    if (selectionRect != null) {
                        y = selectionRect.bottom;
                        if (mh + y > parent.getHeight() || mw + x > parent.getWidth()) {
                            y = parent.getHeight() / 2;
                            x = parent.getWidth() / 2;
                        }
                    }
                }
            } else {
                // Reflow selection: the cursors are moved by the selected page's top minus the
                // current scroll, so they match what is on screen.
                this.showPopupMenu(R.layout.pdf_reflow_selection_popup, point.x, point.y);
                PDFReflowView reflowView = this.getReflowView();
                parent = reflowView;
                selectionCursors = this.getReflowView().getSelectionCursors();
                selectionCursors.setOffset(0.0F, reflowView.getPageTop(this.getReflowView().getSelectionPage()) - reflowView.getScrollY());
                selectionCursors.update();
                boolean hasSelection = selectionCursors.selection.hasSelection();
                View lookupDictionary = this.contextPopup.getContentView().findViewById(R.id.popup_reflow_lookup_dictionary);
                lookupDictionary.setVisibility(FeatureConfig.isDictionaryAvailable() && hasSelection ? View.VISIBLE : View.GONE);
                lookupDictionary.setFocusable(false);
                View lookupWeb = this.contextPopup.getContentView().findViewById(R.id.popup_reflow_lookup_web);
                lookupWeb.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
                lookupWeb.setFocusable(false);
                x = 0;
                y = 0;
            }

            // For the selection types, the popup goes above the selection start. If that goes
            // above the top, it goes below the selection end plus the handle height; if that
            // overflows, it is centered. For example, a start at y 40 with a 100 px popup gives
            // -60, so with the end at 200 and a 30 px handle it goes to 230, and a parent only 280
            // high leads to centering.
            parent.getLocationInWindow(offset);
            this.contextPopup.getContentView().measure(0, 0);
            int mw = this.contextPopup.getContentView().getMeasuredWidth();
            int mh = this.contextPopup.getContentView().getMeasuredHeight();
            if (selectionCursors != null) {
                int selectionHeight = selectionCursors.startHandle.getDrawable().getIntrinsicHeight();
                Point ssc = selectionCursors.selection.startPoint;
                Point sec = selectionCursors.selection.endPoint;
                x = ssc.x;
                y = ssc.y - mh;
                if (y < 0) {
                    x = sec.x;
                    y = selectionHeight + sec.y;
                    if (y + mh > parent.getHeight()) {
                        x = parent.getWidth() / 2 - mw / 2;
                        y = parent.getHeight() / 2 - mh / 2;
                    }
                }
            }

            // The position within the parent view is turned into window coordinates using the
            // parent's window offset.
            xInScreen = x + offset[0];
            yInScreen = y + offset[1];
        }

        new StringBuilder("showContextMenu ").append(xInScreen).append(" ").append(yInScreen).append(" ").append(point);
        this.contextPopup.show(parent, xInScreen, yInScreen, 0);
        return true;
    }

    @Override
    public final boolean dismissContextMenu() {
        // Returns whether a menu was actually closed.
        if (this.contextPopup != null && this.contextPopup.isShowing()) {
            this.contextPopup.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Destroys any previous popup before building the new one. The click listener keeps the
     * pressed point, so items such as add note or paste act at that point.
     */
    private void showPopupMenu(int layout, int x, int y) {
        if (this.contextPopup != null) {
            this.contextPopup.destroy();
        }

        this.contextPopup = new ContextPopup(layout, this);
        PdfDocumentController.ContextMenuClickListener listener = new PdfDocumentController.ContextMenuClickListener(x, y);
        this.contextPopup.setOnItemClickListener(listener);
    }

    /**
     * Fills in a free-text font size in both property sets, normal and sign mode, only where none
     * is set yet (0); a size the user already chose is kept.
     */
    private void setDefaultFontSize(int size) {
        if (this.annotationProperties.getFontSize(FreeTextAnnotation.class) == 0) {
            this.annotationProperties.setFontSize(FreeTextAnnotation.class, size);
        }

        if (this.signAnnotationProperties.getFontSize(FreeTextAnnotation.class) == 0) {
            this.signAnnotationProperties.setFontSize(FreeTextAnnotation.class, size);
        }

    }

    /**
     * Shows the zoom as a percentage in the left toast (the right one for right-to-left layouts).
     * Nothing is shown while the page's size isn't known or the page isn't opened yet.
     */
    final void updateZoomLabel() {
        if (this.document != null) {
            PDFView pdfView = this.getPDFView();
            float zoom;
            if (pdfView != null) {
                int page = pdfView.getCurrentPage();
                BasePDFView.PageInfo geom = pdfView.getPageInfo(page);
                VisiblePage vp = pdfView.getVisiblePage(page);
                if (geom == null || geom.getWidth() == 0.0F || vp == null || !vp.opened) {
                    return;
                }

                // The zoom is the view scale times the page's user unit, converted from 72 points
                // per inch to the screen's dpi and divided by the page density. Scale 2 at 144 dpi
                // with unit and density 1 gives 2 × 72 / 144 = 1.0, which is 100 %.
                zoom = pdfView.getScale() * geom.getUserUnit() * 72.0F / (float) this.getScreenDpi() / geom.getDensity();
            } else {
                PDFReflowView reflowView = this.getReflowView();
                if (reflowView == null) {
                    zoom = 0.0F;
                } else {
                    float scale = reflowView.getScale();
                    // In reflow mode the zoom is the reflow scale times the gesture factor;
                    // without any view it is 0, and nothing is shown.
                    zoom = reflowView.getScaleGestureFactor() * scale;
                }
            }

            if (zoom != 0.0F) {
                BottomPopupsFragment.ToastPopup popup;
                // 1 is View.LAYOUT_DIRECTION_RTL, which swaps the two toasts.
                if (VersionCompatibilityUtils.get().getLayoutDirection(this.getResources().getConfiguration()) == 1) {
                    popup = this.getViewer().getRightToast();
                } else {
                    popup = this.getViewer().getLeftToast();
                }

                // Adding 0.5 before truncating rounds: 1.234 becomes 123 %. The text is rewritten
                // only when the rounded value changes, but each call shows the toast and restarts
                // its auto-hide.
                int percentRounded = (int) (zoom * 100.0F + 0.5D);
                if (percentRounded != this.lastZoomPercent) {
                    String zoomText = String.format("%d %%", percentRounded);
                    this.lastZoomPercent = percentRounded;
                    popup.setMessage(zoomText);
                }

                popup.show();
                popup.scheduleAutoHide();
            }
        }
    }

    /**
     * Page labels appear only while the thumbnails panel is open or animating. They use the toast
     * opposite the zoom label.
     */
    private void updatePageLabel() {
        if (this.document != null && this.getViewer() != null) {
            if (this.getViewer().thumbnailsPanel.isAnimating() || this.getViewer().thumbnailsPanel.isOpen) {
                int page = this.getCurrentPageIndex();
                BottomPopupsFragment.ToastPopup popup;
                if (VersionCompatibilityUtils.get().getLayoutDirection(this.getResources().getConfiguration()) == 1) {
                    popup = this.getViewer().getLeftToast();
                } else {
                    popup = this.getViewer().getRightToast();
                }

                if (page != this.lastDisplayedPage) {
                    this.lastDisplayedPage = page;
                    int count = this.document.pageCount();
                    // With page labels, the text reads like "iv (4 / 120)"; without them, "4 /
                    // 120". The index is 0-based, so 1 is added.
                    String pageLabel = this.document.hasPageLabels() ? String.format("%s (%d / %d)", this.getPageLabel(page), page + 1, count) : String.format("%d / %d", page + 1, count);
                    popup.setMessage(pageLabel);
                }

                if (!popup.isShowing) {
                    popup.show();
                }

                popup.scheduleAutoHide();
            }
        }
    }

    @Override
    public final void setDocumentSigner(DocumentActivity.DocumentSigner documentSigner) {
        this.getViewer().setDocumentSigner(documentSigner);
    }

    /**
     * Only a result of -1, Activity.RESULT_OK, with data replaces the content properties and
     * reloads every content-profile list.
     */
    public final void handleActivityResult(int resultCode, Intent data) {
        if (data != null && resultCode == -1) {
            this.contentProperties = (ContentProperties) data.getSerializableExtra("CONTENT_PROPERTIES");
            ContentProfilesListFragment.reloadAll();
        }

    }

    /**
     * Runs onAllowed when the document grants the permission. If the permission can be gained with
     * the full-access password, it asks for it. Otherwise it runs onDenied, or shows the error
     * built from code -993 when there is none.
     */
    final void runIfPermitted(PDFDocument.PDFPermission permission, Runnable onAllowed, Runnable onDenied) {
        PDFDocument doc = this.document;
        if (doc.isPermissionGranted(permission)) {
            onAllowed.run();
        } else if (doc.requiresFullAccess(permission)) {
            new PdfDocumentController.PasswordPromptCallback(permission, onAllowed, onDenied).show();
        } else {
            if (onDenied != null) {
                onDenied.run();
            } else {
                Utils.showError(this, new PDFError(-993));
            }

        }
    }

    @Override
    public final SignaturePanel getSignaturePanel() {
        // Null when the viewer has no content view or the view with that id isn't a
        // SignaturePanel.
        View panel = this.getViewer().contentView;
        if (panel != null) {
            View signaturePanelContainer = panel.findViewById(R.id.pdf_signature_panel);
            if (signaturePanelContainer instanceof SignaturePanel) {
                return (SignaturePanel) signaturePanelContainer;
            }
        }

        return null;
    }

    @Override
    public final void openDocumentTask(int revision, long documentPosition) {
        PdfViewer viewer = this.getViewer();
        PDFDocument document = this.originalDocument;
        viewer.savedState = viewer.captureState();
        BackgroundTasks.execute(viewer.new OpenRevisionTask(document, documentPosition, revision));
    }

    /**
     * An annotation action mode takes precedence over the revision action mode.
     */
    public final ActionMode getActiveActionMode() {
        if (this.annotationActionMode != null) {
            return this.annotationActionMode;
        } else {
            return this.revisionActionMode != null ? this.revisionActionMode : null;
        }
    }

    /**
     * Marks that ending revision mode should reopen the original. With the ribbon shown, a banner
     * is used, and its dismissal decides the reopen from the banner's closeRevision. Otherwise an
     * action mode titled with the revision number is used.
     */
    public final void showRevisionBanner() {
        this.reopenOriginal = true;
        PdfViewer viewer = this.getViewer();
        if (viewer.getToolbarController().isRibbonShown()) {
            viewer.updateMenu();
            android.support.v7.app.AppCompatActivity host = viewer.getActionBarHost();
            this.revisionBanner = new RevisionBanner(host);
            this.revisionBanner.setListener(new RevisionBanner.Listener() {
                @Override
                public final void onDismissed(RevisionBanner banner) {
                    PdfDocumentController.this.revisionBanner = null;
                    PdfDocumentController.this.reopenOriginal = banner.closeRevision;
                    PdfDocumentController.this.reloadRevision();
                }
            });
        } else {
            PdfViewer revisionViewer = this.getViewer();
            this.document.getEndOffset();
            revisionViewer.startActionMode(new RevisionActionModeCallback(), String.format(this.getResources().getString(R.string.pdf_doc_revision_menu), this.revision));
        }

    }

    /**
     * The flag is set before the action mode finishes, because onDestroyActionMode calls
     * reloadRevision, which reads it. A dismissed banner then sets the flag again from its own
     * closeRevision.
     */
    public final void closeRevisionMode(boolean reopenOriginal) {
        this.reopenOriginal = reopenOriginal;
        ActionMode activeActionMode = this.getActiveActionMode();
        if (activeActionMode != null) {
            activeActionMode.finish();
        }

        if (this.revisionBanner != null) {
            this.revisionBanner.dismiss();
        }

    }

    /**
     * Reopens the original at revision 0 with no URI, after saving the viewer state; when the flag
     * is false, the current revision stays.
     */
    public final void reloadRevision() {
        if (this.reopenOriginal) {
            PdfViewer viewer = this.getViewer();
            PDFDocument document = this.originalDocument;
            PDFOutline outline = this.originalOutline;
            viewer.savedState = viewer.captureState();
            viewer.openDocument(document, outline, 0, (Uri) null);
        }

    }

    /**
     * Moves to the annotation's page only when another page is current, then opens its comments or
     * selects it, depending on forReplies.
     */
    @Override
    public final void onAnnotationSelected(int page, PDFObjectIdentifier ann, boolean forReplies) {
        if (this.getCurrentPageIndex() != page) {
            this.goToPage(page);
        }

        if (this.getPDFView() != null) {
            if (forReplies) {
                this.getPDFView().openAnnotationComments(page, ann);
            } else {
                this.getPDFView().selectAnnotation(page, ann);
            }

        }
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.updateRunnable.run();
    }

    @Override
    public final void showError(Throwable e) {
        showErrorFor(this.activity, e);
    }

    @Override
    public final void showFindError(String message) {
        ErrorReporter.report(this.activity, new Message(message, false), null);
    }

    @Override
    public final DefaultAnnotationProperties getAnnotationProperties() {
        return this.getViewer().isSignMode() ? this.signAnnotationProperties : this.annotationProperties;
    }

    /**
     * Falls back to the general error reporter for anything that handlePdfError doesn't take.
     */
    public static void showErrorFor(Activity activity, Throwable t) {
        if (!handlePdfError(activity, t)) {
            ErrorReporter.report(activity, t, null);
        }

    }

    /**
     * Every PDFError and DBException is reported here and counted as handled; other throwables
     * return false.
     */
    public static boolean handlePdfError(Activity activity, Throwable t) {
        if (t instanceof PDFError) {
            PDFError e = (PDFError) t;
            // Code -984 is reported as a CanceledException, code -993 as a message with its flag
            // false, and -983 as such a message whose dismissal exits the viewer found through
            // getFrom.
            if (e.errorCode() == -984) {
                ErrorReporter.report(activity, new CanceledException(), null);
                return true;
            }

            if (e.errorCode() == -993) {
                ErrorReporter.report(activity, new Message(Utils.getErrorMessage(activity, t), false), null);
                return true;
            }

            if (e.errorCode() == -983) {
                String msg = Utils.getErrorMessage(activity, t);
                PdfDocumentController controller = getFrom(activity);
                ErrorReporter.report(activity, new Message(msg, false), new PdfDocumentController.ViewerDismissListener(controller != null ? controller.viewer : null));
                return true;
            }

            // Errors that carry details get a dialog with the message, optional details text and,
            // when a details action exists, a button that runs it.
            if (e.getDetailsRunnable() != null || e.getDetailsText() != null) {
                String msg = Utils.getErrorMessage(activity, t);
                String detailsText = e.getDetailsText();
                final Runnable details = e.getDetailsRunnable();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View errorView = LayoutInflater.from(activity).inflate(R.layout.error, (ViewGroup) null);
                ((TextView) errorView.findViewById(R.id.text)).setText(msg);
                TextView detailsView = (TextView) errorView.findViewById(R.id.detailsText);
                if (detailsText != null) {
                    detailsView.setText(detailsText);
                    detailsView.setVisibility(View.VISIBLE);
                }

                builder.setTitle(R.string.error_dialog_title).setView(errorView).setPositiveButton(R.string.close, null);
                if (details != null) {
                    builder.setNeutralButton(R.string.show_details, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            details.run();
                        }
                    });
                }

                builder.show();
                return true;
            }

            // Any other PDFError, and a DBException, is reported as its message with the flag
            // true.
            ErrorReporter.report(activity, new Message(Utils.getErrorMessage(activity, t), true), null);
            return true;
        } else if (t instanceof PDFPersistenceExceptions.DBException) {
            ErrorReporter.report(activity, new Message(Utils.getErrorMessage(activity, t), true), null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills the signature's build data from this application's package: a fixed name, the version
     * code as revision and the version name as text. If the package info can't be read, the error
     * is logged and none of these three is set. The OS entry and trusted mode are always set.
     */
    @Override
    public final PDFSignatureBuildData buildSignatureData() {
        PDFSignatureBuildData data = new PDFSignatureBuildData();

        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            data.setName("DocumentStudio");
            data.setRevision(packageInfo.versionCode);
            data.setRevisionText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            PDFTrace.e("Error getting pacakge info", e);
        }

        data.setOS("Android " + Build.VERSION.RELEASE);
        data.setTrustedMode(true);
        return data;
    }

    /**
     * Returns 0 when there is no adapter or no current view.
     */
    public final int getCurrentPageIndex() {
        DocumentAdapter adapter = (DocumentAdapter) this.pager.getAdapter();
        if (adapter == null) {
            return 0;
        } else {
            BasePDFView view = this.getCurrentView();
            return view == null ? 0 : view.getCurrentPage();
        }
    }

    /**
     * Replacing the pager moves the listeners to the new one. The two toasts get click handlers,
     * so that in left-to-right layouts the right toast opens the go-to-page dialog and the left
     * one the zoom dialog; right-to-left layouts swap them.
     */
    final void setPager(ViewPager newPager) {
        if (this.pager != newPager) {
            if (this.pager != null) {
                this.pager.removeOnPageChangeListener(this.pageChangeListener);
            }

            this.pager = newPager;
            if (newPager != null) {
                newPager.addOnLayoutChangeListener(this);
                this.getViewer().getRightToast().clickListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (VersionCompatibilityUtils.get().getLayoutDirection(PdfDocumentController.this.getResources().getConfiguration()) == 1) {
                            PdfDocumentController.this.getViewer().showZoomDialog();
                        } else {
                            PdfDocumentController.this.showGoToPageDialog();
                        }

                    }
                };
                this.getViewer().getLeftToast().clickListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (VersionCompatibilityUtils.get().getLayoutDirection(PdfDocumentController.this.getResources().getConfiguration()) == 1) {
                            PdfDocumentController.this.showGoToPageDialog();
                        } else {
                            PdfDocumentController.this.getViewer().showZoomDialog();
                        }

                    }
                };
            }

        }
    }

    /**
     * Scales the current page, or the page pair in a double-page view (both widths plus the
     * margin), to the width that the page size provider reports, then scrolls back to the page. A
     * 1080 px wide view over a 540 px wide page gives scale 2.
     */
    public final void fitWidthZoom() {
        PDFView pdfView = this.getPDFView();
        if (pdfView != null) {
            int page = pdfView.getCurrentPage();
            BasePDFView.PageInfo geom = pdfView.getPageInfo(page);
            if (geom == null) {
                return;
            }

            float pageWidth = geom.getScaledWidth();
            if (pdfView instanceof DoublePDFView) {
                BasePDFView.PageInfo doubleGeom = pdfView.getPageInfo(page + 1);
                if (doubleGeom != null) {
                    pageWidth += doubleGeom.getScaledWidth() + pdfView.getPageMargin();
                }
            }

            // A zero width would divide by zero, so the scale is left as it is.
            if (pageWidth == 0.0F) {
                return;
            }

            pdfView.setScale(pdfView.getPageSizeProvider().getWidth(pdfView) / pageWidth);
            pdfView.scrollToPage(page);
            this.updateZoomLabel();
        }

    }

    /**
     * Takes a fraction (1.0 for 100 %) and inverts the conversion in updateZoomLabel: 1.0 at 144
     * dpi with unit and density 1 gives scale 2. In reflow mode the value is passed straight on as
     * the scale.
     */
    public final void setZoom(float percent) {
        PDFView pdfView = this.getPDFView();
        if (pdfView != null) {
            BasePDFView.PageInfo geom = pdfView.getPageInfo(pdfView.getCurrentPage());
            if (geom == null) {
                return;
            }

            pdfView.setScale(percent * (float) this.getScreenDpi() / 72.0F / geom.getUserUnit() * geom.getDensity());
            this.updateZoomLabel();
        } else if (this.getReflowView() != null) {
            this.getReflowView().setScale(percent);
            this.updateZoomLabel();
        }

    }

    /**
     * Reads the metrics again on each call, so a display change is picked up, but reuses one
     * DisplayMetrics object.
     */
    final int getScreenDpi() {
        if (this.displayMetrics == null) {
            this.displayMetrics = new DisplayMetrics();
        }

        this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        return this.displayMetrics.densityDpi;
    }

    /**
     * A tap while a new annotation is being placed creates it; any other tap toggles fullscreen.
     */
    final void toggleFullscreenOrCreateAnnotation() {
        PdfViewer viewer = this.getViewer();
        if (this.getViewMode() != DocumentAdapter.EViewMode.REFLOW && this.getPDFView().getEditorState() == BasePDFView.EditorState.CREATING_ANNOTATION) {
            this.createAnnotationFromEditor();
        } else {
            viewer.getToolbarController().setFullscreen(!viewer.getToolbarController().isFullscreen());
        }

    }

    /**
     * Runs when a page becomes current: it sets the default free-text size from the page text,
     * runs a pending page action meant for this page, and, once after opening, hands the font list
     * to the viewer.
     */
    final void onPageSelected(int page) {
        if (this.getPDFView() != null) {
            VisiblePage vp = this.getPDFView().getVisiblePage(page);
            BasePDFView.TextMetrics pt;
            if (vp != null && vp.pageText != null) {
                pt = new BasePDFView.TextMetrics();
                pt.avgCharHeight = vp.pageText.getAvgCharHeight();
            } else {
                pt = null;
            }

            // The average character height is clamped to 15..72, and 20 is used without page text:
            // a height of 10.7 becomes 10 and then 15. setDefaultFontSize only uses it where no
            // size is set yet.
            this.setDefaultFontSize(Math.max(15, Math.min(pt == null ? 20 : (int) pt.avgCharHeight, 72)));
        }

        // The pending action runs only when it is enabled, waiting and meant for exactly this
        // page.
        PendingPageAction pageAction = this.getViewer().pendingPageAction;
        if (pageAction != null && pageAction.enabled && pageAction.waiting && page == pageAction.pageIndex) {
            pageAction.execute();
        }

        // For a CachedPdfDocument, the requested fonts go to the viewer and the flag is cleared.
        // For any other document, null is passed and the flag stays set, so later calls pass null
        // again.
        if (this.documentJustOpened) {
            PDFDocument doc = this.document;
            if (doc instanceof CachedPdfDocument) {
                Set requestedFonts = ((CachedPdfDocument) doc).requestedFonts;
                this.updateFonts(new ArrayList<String>(requestedFonts));
                this.documentJustOpened = false;
                return;
            }

            this.updateFonts((List<String>) null);
        }

    }

    private void updateFonts(List<String> fonts) {
        PdfViewer v = this.getViewer();
        if (v != null) {
            v.setDocumentFonts(fonts);
        }

    }

    /**
     * Moves to the destination's page first. Continuous mode then goes to the exact destination,
     * reflow applies only the destination's zoom, and paged modes stop at the page.
     */
    @Override
    public final void goToDestination(PDFDestination pdfDestination) {
        if (pdfDestination != null) {
            DocumentAdapter adapter = (DocumentAdapter) this.pager.getAdapter();
            if (adapter != null) {
                this.goToPage(pdfDestination.getPage());
                DocumentAdapter.EViewMode mode = this.getViewMode();
                if (mode == DocumentAdapter.EViewMode.CONTINUOUS) {
                    PDFView pdfView = this.getPDFView();
                    if (pdfView == null) {
                        return;
                    }

                    pdfView.goToDestination(pdfDestination);
                } else if (mode == DocumentAdapter.EViewMode.REFLOW) {
                    PDFReflowView view = this.getReflowView();
                    if (view == null) {
                        return;
                    }

                    view.setScale(pdfDestination.getZoom());
                }

            }
        }
    }

    @Override
    public final JSEngine getJsEngine() {
        return this.jsEngine;
    }

    /**
     * Reloads that page in the comments list and tells every listener that the content changed.
     */
    @Override
    public final void onPageIndexChanged(int page) {
        if (this.annotationListAdapter != null) {
            this.annotationListAdapter.reloadPage(page);
        }

        for (DocumentActivity.DocumentListener documentListener : this.documentListeners) {
            documentListener.onContentChanged();
        }

    }

    /**
     * Handles the requests made by this controller. 12002 carries content properties; 12003 saves
     * the chosen file into the open attachment annotation in the background; 12004 is the file
     * picker started for a newly placed attachment. Other codes return false.
     */
    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 12002) {
            this.handleActivityResult(resultCode, data);
            return true;
        } else if (requestCode == 12003) {
            // Nothing is saved unless the result is OK and an editor is still open.
            if (resultCode == -1 && this.getPDFView().getAnnotationEditor() != null) {
                Uri uri = data.getData();
                FileAttachmentAnnotation annotation = (FileAttachmentAnnotation) this.getPDFView().getAnnotationEditor().getAnnotation();
                BackgroundTasks.execute(new AttachmentSaveTask(this, annotation, uri));
            }

            return true;
        } else if (requestCode == 12004) {
            if (this.getPDFView() == null || this.getPDFView().getAnnotationEditor() == null) {
                return true;
            } else if (resultCode != -1) {
                try {
                    this.getPDFView().getAnnotationEditor().deleteAnnotation();
                    this.closeAnnotationEditor(false);
                } catch (PDFError e) {
                    e.printStackTrace();
                }

                return true;
            } else {
                Uri uri = data.getData();
                FileAttachmentAnnotation annotation = (FileAttachmentAnnotation) this.getPDFView().getAnnotationEditor().getAnnotation();
                BackgroundTasks.execute(new AttachmentInsertTask(this, annotation, uri));
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * 60 is ComponentCallbacks2.TRIM_MEMORY_MODERATE; at that level and above, the thumbnail cache
     * is resized from the current free memory.
     */
    @Override
    public final void onTrimMemory(int level) {
        if (level >= 60) {
            this.updateThumbnailCache();
        }

    }

    @Override
    public final void onFocusChanged(boolean hasFocus) {
        // In desktop mode, regaining window focus shows the soft keyboard again for an annotation
        // text editor, 100 ms later so the window has settled.
        if (hasFocus && VersionCompatibilityUtils.isDesktopMode()) {
            PDFView pdfView = this.getPDFView();
            AnnotationEditor editor = pdfView == null ? null : pdfView.getAnnotationEditor();
            AnnotationView ntView = editor == null ? null : editor.getAnnotationView();
            final TextEditor textEditor = ntView == null ? null : ntView.getTextEditor();
            if (textEditor != null) {
                AppContext.HANDLER.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        textEditor.showKeyboard();
                    }
                }, 100L);
            }
        }

    }

    /**
     * Created lazily for the current document; setDocument releases it, so a new document gets a
     * new adapter.
     */
    @Override
    public final CommentsAdapter getAnnotationListAdapter() {
        if (this.document == null) {
            return null;
        } else {
            if (this.annotationListAdapter == null) {
                this.annotationListAdapter = new CommentsAdapter(this.document) {
                    @Override
                    public final View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        ImageView icon = (ImageView) v.findViewById(R.id.icon);
                        CommentsAdapter.CommentItem annot = this.getComment(position);
                        if (icon != null) {
                            icon.setVisibility(View.VISIBLE);
                            // Icons are matched on the exact class, so subclasses of these types,
                            // and any other type, show no icon.
                            if (annot.annotationClass == FreeTextAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_freetext);
                            } else if (annot.annotationClass == TextAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_note);
                            } else if (annot.annotationClass == HighlightAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_highlight);
                            } else if (annot.annotationClass == StrikeOutAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_strikeout);
                            } else if (annot.annotationClass == UnderlineAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_underline);
                            } else if (annot.annotationClass == CircleAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_circle);
                            } else if (annot.annotationClass == SquareAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_square);
                            } else if (annot.annotationClass == LineAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_line);
                            } else if (annot.annotationClass == InkAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_freedraw);
                            } else if (annot.annotationClass == StampAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_stamp);
                            } else if (annot.annotationClass == SoundAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_sound);
                            } else if (annot.annotationClass == FileAttachmentAnnotation.class) {
                                icon.setImageResource(R.drawable.ic_pdf_lp_attachment);
                            } else {
                                icon.setVisibility(View.GONE);
                            }
                        }

                        return v;
                    }
                };
            }

            return this.annotationListAdapter;
        }
    }

    @Override
    public final Drawable createPageDrawable() {
        return new PageBackgroundDrawable();
    }

    /**
     * Key codes are Android KeyEvent constants. Ctrl is tracked by hand through CTRL_LEFT and
     * CTRL_RIGHT because onKeyUp consults that state too. DPAD_UP and PAGE_UP leave fullscreen.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent evt) {
        KeyState keyState = this.keyState;
        keyState.leftCtrlPressed |= keyCode == KeyEvent.KEYCODE_CTRL_LEFT;
        keyState.rightCtrlPressed |= keyCode == KeyEvent.KEYCODE_CTRL_RIGHT;
        // Stored for onKeyUp's Alt handling before any early return.
        this.lastKeyCode = keyCode;
        PdfViewer viewer = this.getViewer();
        if (this.getPDFView() != null && viewer != null) {
            // Moving up a line or page leaves fullscreen so the toolbars show again.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                viewer.getToolbarController().setFullscreen(false);
            }

            // Zoom keys are handled on key down and consumed again on key up. Star and pound count
            // as zoom keys only in desktop mode.
            if (keyCode == KeyEvent.KEYCODE_PLUS || keyCode == KeyEvent.KEYCODE_EQUALS || keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_NUMPAD_ADD || keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT || VersionCompatibilityUtils.isDesktopMode() && (keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_POUND)) {
                this.zoomByKey(evt, keyCode);
            }

            AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
            // ENTER goes to routeAnnotationKey here for editors other than free text.
            if (editor != null && keyCode == KeyEvent.KEYCODE_ENTER && !(editor instanceof FreeTextEditor)) {
                this.routeAnnotationKey(keyCode, evt);
            }

            // Ctrl+V pastes on key down. It is the only key this method consumes.
            if (keyCode == KeyEvent.KEYCODE_V && this.document != null && this.getPDFView() != null && this.getViewer() != null && evt.isCtrlPressed()) {
                this.getViewer().paste();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Moves focus between the page view and the ribbon. From fullscreen with the ribbon, it leaves
     * fullscreen and focuses the ribbon. From the page, it goes to the ribbon. Otherwise the page
     * takes focus, and an open annotation's view takes it in turn.
     */
    private void toggleFocus() {
        PdfViewer viewer = this.getViewer();
        if (viewer != null && this.getPDFView() != null) {
            AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
            if (viewer.getToolbarController().isRibbonShown()) {
                if (viewer.getToolbarController().isFullscreen()) {
                    viewer.getToolbarController().setFullscreen(false);
                    viewer.getRibbonView().takeFocus();
                } else if (this.getPDFView().hasFocus()) {
                    viewer.getRibbonView().takeFocus();
                } else {
                    this.getPDFView().requestFocus();
                    if (editor != null && editor.getAnnotation() != null) {
                        editor.getAnnotationView().requestFocus();
                    }
                }
            } else if (this.getPDFView().hasFocus()) {
                viewer.getRibbonView().takeFocus();
            } else {
                this.getPDFView().requestFocus();
                if (editor != null && editor.getAnnotation() != null) {
                    editor.getAnnotationView().requestFocus();
                }
            }

            this.getViewer().updateMenu();
        }

    }

    /**
     * Most shortcuts act on key up. The Ctrl keys are cleared here before the checks, so a Ctrl
     * release isn't itself seen as held.
     */
    @Override
    @TargetApi(16)
    public final boolean onKeyUp(int keyCode, KeyEvent evt) {
        KeyState keyState = this.keyState;
        keyState.leftCtrlPressed &= keyCode != KeyEvent.KEYCODE_CTRL_LEFT;
        keyState.rightCtrlPressed &= keyCode != KeyEvent.KEYCODE_CTRL_RIGHT;
        PdfViewer viewer = this.getViewer();
        // The focus-switch shortcut is handled before everything else, but only when a viewer
        // exists.
        if (KeyUtils.isShortcut(evt, keyCode, KeyUtils.FOCUS_SWITCH)) {
            if (viewer != null) {
                this.toggleFocus();
                return true;
            }
        } else {
            // Without Ctrl, an open annotation editor gets the key first, for example to start
            // typing in a free-text box.
            if (!evt.isCtrlPressed() && !this.keyState.isCtrlPressed() && this.routeAnnotationKey(keyCode, evt)) {
                return true;
            }

            switch (keyCode) {
                // Soft-left, Menu and F10 break out of the switch to the toggleFocus call at the
                // end, as does a lone Alt.
                case KeyEvent.KEYCODE_SOFT_LEFT:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_F10:
                    break;
                // Shift+Alt+5 strikes out the selected text, but only while a text selection view
                // exists.
                case KeyEvent.KEYCODE_5:
                    if (this.document != null && this.getPDFView() != null && this.getPDFView().getTextSelectionView() != null && evt.isShiftPressed() && evt.isAltPressed()) {
                        this.getViewer().runAnnotationAction(new PdfDocumentController.MarkupAnnotationAction(StrikeOutAnnotation.class), false);
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_I:
                    if (evt.isCtrlPressed() && this.document != null && this.getPDFView().getAnnotationEditor() != null) {
                        FontRegistry.loadFontFamilies();
                        AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
                        FontRegistry.FontEntry font = FontRegistry.getFontEntry(editor.getFontTypeface());
                        if (font != null) {
                            if (keyCode == KeyEvent.KEYCODE_B) {
                                TextStyleHelper.setStyle(editor, font.familyName, 1);
                            } else if (keyCode == KeyEvent.KEYCODE_I) {
                                TextStyleHelper.setStyle(editor, font.familyName, 2);
                            }
                        }

                        this.getViewer().updateMenu();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_C:
                    if (evt.isCtrlPressed() && this.document != null) {
                        this.getViewer().copy();
                        return true;
                    }

                    return false;
                // Ctrl+D duplicates the selected annotation, except form fields and free text
                // being typed. The copy is pasted at the annotation view's x plus its width and y
                // plus its height, or at the middle of the page view when no page lies there.
                case KeyEvent.KEYCODE_D:
                    if (evt.isCtrlPressed() && this.document != null) {
                        AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
                        if (editor != null && !(editor.getAnnotation() instanceof WidgetAnnotation) && (!(editor instanceof FreeTextEditor) || ((FreeTextEditor) editor).getState() != FreeTextEditor.EState.EDIT_TEXT)) {
                            Annotation annot = editor.getAnnotation();
                            int annotCenterX = (int) editor.getAnnotationView().getX() + editor.getAnnotationView().getWidth();
                            int annotCenterY = (int) editor.getAnnotationView().getY() + editor.getAnnotationView().getHeight();
                            if (this.getPDFView().findPageAt(annotCenterX, annotCenterY) == null) {
                                annotCenterX = this.getPDFView().getWidth() / 2;
                                annotCenterY = this.getPDFView().getHeight() / 2;
                            }

                            // Copied with the current sign mode; the editor is closed with the
                            // original kept before the copy is pasted.
                            this.getAnnotationManager().copy(annot, this.getViewer().isSignMode());
                            this.closeAnnotationEditor(true);
                            this.getViewer().pasteAnnotation(this.getPDFView(), new PDFPoint((float) annotCenterX, (float) annotCenterY));
                        }

                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_F:
                    if (evt.isCtrlPressed() && this.document != null) {
                        this.showSearch();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_G:
                    if (evt.isCtrlPressed() && this.document != null) {
                        this.showGoToPageDialog();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_H:
                    if (this.document != null && this.getPDFView() != null && this.getPDFView().getTextSelectionView() != null && evt.isCtrlPressed() && evt.isAltPressed()) {
                        this.getViewer().runAnnotationAction(new PdfDocumentController.MarkupAnnotationAction(HighlightAnnotation.class), false);
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_M:
                    if (this.document != null && this.getPDFView() != null && this.getViewer() != null && evt.isCtrlPressed() && evt.isAltPressed()) {
                        this.showAnnotationPropertiesDialog();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_P:
                    if (evt.isCtrlPressed() && this.document != null) {
                        viewer.print();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_S:
                    if (evt.isCtrlPressed() && this.document != null) {
                        viewer.save();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_U:
                    if (this.document != null && this.getPDFView() != null && this.getPDFView().getTextSelectionView() != null && evt.isCtrlPressed()) {
                        this.getViewer().runAnnotationAction(new PdfDocumentController.MarkupAnnotationAction(UnderlineAnnotation.class), false);
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_X:
                    if (this.document != null && this.getPDFView() != null && this.getViewer() != null && evt.isCtrlPressed()) {
                        this.getViewer().cut();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_Y:
                    if (evt.isCtrlPressed() && this.document != null && this.document.canRedo()) {
                        viewer.redo();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_Z:
                    if (evt.isCtrlPressed() && this.document != null && this.document.canUndo()) {
                        viewer.undo();
                        return true;
                    }

                    return false;
                // A release of the same Alt key that was last pressed down toggles focus; Alt
                // released after other keys is ignored.
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    if (this.lastKeyCode == keyCode) {
                        break;
                    }

                    return false;
                // Delete removes the selected annotation, except form fields and free text being
                // typed, and closes its editor without keeping it. The key is consumed whenever a
                // document is open and Alt isn't held.
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (this.document != null && !evt.isAltPressed()) {
                        AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
                        if (editor != null && !(editor.getAnnotation() instanceof WidgetAnnotation) && (!(editor instanceof FreeTextEditor) || ((FreeTextEditor) editor).getState() != FreeTextEditor.EState.EDIT_TEXT)) {
                            try {
                                editor.deleteAnnotation();
                            } catch (PDFError e) {
                            }

                            this.getPDFView().closeAnnotationEditor(false);
                        }

                        return true;
                    }

                    return false;
                // Consumes the zoom keys that onKeyDown already acted on.
                case KeyEvent.KEYCODE_MINUS:
                case KeyEvent.KEYCODE_EQUALS:
                case KeyEvent.KEYCODE_PLUS:
                case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                case KeyEvent.KEYCODE_NUMPAD_ADD:
                    if (evt.isCtrlPressed() || VersionCompatibilityUtils.isDesktopMode()) {
                        return true;
                    }

                    return false;
                // Ctrl+[ lowers the editor's font size by one while it is above 4, so 4 is the
                // lowest reachable size. The size is truncated first: 12.5 becomes 11.
                case KeyEvent.KEYCODE_LEFT_BRACKET:
                    if (!evt.isCtrlPressed() && !this.keyState.isCtrlPressed() || this.document == null) {
                        return false;
                    } else {
                        AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
                        if (editor != null) {
                            try {
                                if (editor.getFontSize() > 4.0F) {
                                    editor.setFontSize((int) editor.getFontSize() - 1);
                                }
                            } catch (PDFError e) {
                                e.printStackTrace();
                            }
                        }

                        this.getViewer().updateMenu();
                        return true;
                    }
                // Ctrl+] raises the font size by one while it is below 72, truncating first in the
                // same way.
                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                    if (!evt.isCtrlPressed() && !this.keyState.isCtrlPressed() || this.document == null) {
                        return false;
                    } else {
                        AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
                        if (editor != null) {
                            try {
                                if (editor.getFontSize() < 72.0F) {
                                    editor.setFontSize((int) editor.getFontSize() + 1);
                                }
                            } catch (PDFError e) {
                            }
                        }

                        this.getViewer().updateMenu();
                        return true;
                    }
                case KeyEvent.KEYCODE_SEARCH:
                    if (this.document != null) {
                        this.showSearch();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_F1:
                    if (this.getPDFView() != null && this.getViewer() != null) {
                        this.getViewer().showHelp();
                        return true;
                    }

                    return false;
                // Plain F2 or F3 ends typing in a free-text box through handleBack and is always
                // consumed. Shift+F2 opens the annotation properties dialog.
                case KeyEvent.KEYCODE_F2:
                case KeyEvent.KEYCODE_F3:
                    if (!evt.isCtrlPressed() && !evt.isShiftPressed() && this.document != null) {
                        AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
                        if (editor != null && editor instanceof FreeTextEditor && ((FreeTextEditor) editor).getState() == FreeTextEditor.EState.EDIT_TEXT) {
                            this.getPDFView().handleBack();
                        }

                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_F2 && evt.isShiftPressed()) {
                        this.showAnnotationPropertiesDialog();
                        return true;
                    }

                    return false;
                // F6 moves focus to the thumbnails, leaving fullscreen first when the ribbon is
                // shown; releasing F6 there hands focus back.
                case KeyEvent.KEYCODE_F6:
                    if (this.document != null && this.getPDFView() != null && this.getViewer() != null) {
                        if (viewer.getToolbarController().isRibbonShown() && viewer.getToolbarController().isFullscreen()) {
                            viewer.getToolbarController().setFullscreen(false);
                        }

                        this.focusThumbnails(true);
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_F12:
                    if (this.document != null) {
                        viewer.saveAs();
                        return true;
                    }

                    return false;
                case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                    if (evt.isCtrlPressed() && this.document != null) {
                        this.fitWidthZoom();
                        return true;
                    }

                    return false;
                default:
                    return false;
            }

            // Reached only through the breaks above.
            if (viewer != null) {
                this.toggleFocus();
                return true;
            }
        }

        return false;
    }

    /**
     * The dialog opens read-only when the document forbids modifying annotations.
     */
    private void showAnnotationPropertiesDialog() {
        if (this.annotationPopup != null) {
            this.annotationPopup.dismiss();
        }

        AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
        if (editor != null) {
            AnnotationTextEditDialog.newInstance(editor.getAnnotation(), !this.document.isPermissionGranted(PDFDocument.PDFPermission.ANNOTS_MODIFY)).show(this.activity.getSupportFragmentManager(), "Annotation properties");
        }

    }

    /**
     * Zooms the page view to the next zoom stop above the current one, or the last one below it.
     * The stops are ZOOM_LEVELS merged with the fit-page and fit-width zooms, and the result is
     * clamped to the view's limits. Needs Ctrl or desktop mode.
     */
    private boolean zoomByKey(KeyEvent evt, int keyCode) {
        if (!evt.isCtrlPressed() && !VersionCompatibilityUtils.isDesktopMode()) {
            return false;
        }

        // Minus, numpad minus and pound zoom out; every other zoom key zooms in.
        boolean zoomIn = keyCode != KeyEvent.KEYCODE_MINUS && keyCode != KeyEvent.KEYCODE_NUMPAD_SUBTRACT && keyCode != KeyEvent.KEYCODE_POUND;
        PDFView pdfView = this.getPDFView();
        if (pdfView == null) {
            return false;
        }

        int page = pdfView.getCurrentPage();
        float currentZoom = this.percentOf(page, pdfView.getScale());
        BasePDFView.PageInfo geom = pdfView.getPageInfo(page);
        float fitPageScale;
        // The fit-page zoom fits the width and then shrinks further if the page is still taller
        // than the view: a page 1.5 times too tall divides the scale by 1.5.
        if (geom != null && geom.getWidth() != 0.0F) {
            fitPageScale = pdfView.getPageSizeProvider().getWidth(pdfView) / (geom.getWidth() * geom.getUserUnit());
            float viewHeight = pdfView.getPageSizeProvider().getHeight(pdfView);
            float pageHeight = geom.getHeight() * geom.getUserUnit() * fitPageScale;
            if (pageHeight > viewHeight) {
                fitPageScale /= pageHeight / viewHeight;
            }
        } else {
            fitPageScale = 0.0F;
        }

        float fitPageZoom = this.percentOf(page, fitPageScale);
        BasePDFView.PageInfo pg = pdfView.getPageInfo(page);
        // Starts as the fit-width zoom and ends as the zoom to apply.
        float nextZoom = this.percentOf(page, pg != null && pg.getWidth() != 0.0F ? pdfView.getPageSizeProvider().getWidth(pdfView) / (pg.getWidth() * pg.getUserUnit()) : 0.0F);
        // When fit-width and fit-page nearly match, only the fit-page candidate is used.
        boolean widthEqualsPage = nearlyEqual(fitPageZoom, nextZoom);
        float previousZoom = ZOOM_LEVELS[0];
        int i = 1;

        // Walks the zoom levels merged with the fit-page and fit-width zooms.
        while (true) {
            if (i < ZOOM_LEVELS.length) {
                boolean isLast = i == ZOOM_LEVELS.length - 1;
                float step = ZOOM_LEVELS[i];
                boolean stepIsFitPage = nearlyEqual(step, fitPageZoom);
                boolean stepMatches = nearlyEqual(step, nextZoom);
                float pendingZoom = 1000.0F;
                // The fit-page zoom becomes the candidate as soon as the next stop is at or above
                // it. The nearly equal stop is skipped, and fitPageZoom is set to 1000 so it is
                // offered only once.
                if (!isLast && (stepIsFitPage || fitPageZoom < step)) {
                    if (!stepIsFitPage) {
                        pendingZoom = nextZoom;
                        nextZoom = fitPageZoom;
                        fitPageZoom = 1000.0F;
                    } else {
                        pendingZoom = nextZoom;
                        nextZoom = fitPageZoom;
                        fitPageZoom = 1000.0F;
                        ++i;
                    }
                } else if (!isLast && !widthEqualsPage && (stepMatches || nextZoom < step)) {
                    if (stepMatches) {
                        ++i;
                    }
                } else {
                    pendingZoom = nextZoom;
                    nextZoom = step;
                    ++i;
                }

                // A candidate equal to the current zoom is passed over, and the value held in
                // pendingZoom returns.
                if (nearlyEqual(currentZoom, nextZoom) && !isLast) {
                    nextZoom = pendingZoom;
                    continue;
                }

                // Candidates at or below the current zoom are remembered in previousZoom; that is
                // where a zoom-out lands. At 100 % with fit-page 80 % and fit-width 110 %, zooming
                // out gives 80 % and zooming in gives 110 %.
                if (!(currentZoom < nextZoom)) {
                    previousZoom = nextZoom;
                    nextZoom = pendingZoom;
                    continue;
                }

                if (!zoomIn) {
                    nextZoom = previousZoom;
                    break;
                }

                // Reaching the final 1000 stop while zooming in, or running out of stops, keeps
                // the current zoom.
                if (!isLast) {
                    break;
                }
            }

            nextZoom = currentZoom;
            break;
        }

        // Without known limits, both 0, nothing is changed and the key isn't counted as handled.
        float minZoom = this.percentOf(page, pdfView.getMinScale());
        float maxZoom = this.percentOf(page, pdfView.getMaxScale());
        if (minZoom != 0.0F && maxZoom != 0.0F) {
            if (nextZoom < minZoom) {
                this.setZoom(minZoom);
            } else if (nextZoom > maxZoom) {
                this.setZoom(maxZoom);
            } else {
                this.setZoom(nextZoom);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes the editor used while placing without keeping it, then creates the annotation at the
     * middle of the page view, with the account's user name as author.
     */
    private void createAnnotationFromEditor() {
        AnnotationEditor annEditor = this.getPDFView().getAnnotationEditor();
        if (annEditor != null) {
            Class annotationClass = annEditor.getAnnotationClass();
            String author = AccountInfo.getUserName("");
            this.getPDFView().closeAnnotationEditor(false);
            this.getPDFView().createAnnotation(annotationClass, this.getPDFView().getWidth() / 2, this.getPDFView().getHeight() / 2, author);
        }

    }

    /**
     * Gives an open annotation editor first claim on a key and returns true when it took it.
     */
    private boolean routeAnnotationKey(int keyCode, KeyEvent evt) {
        if (this.getPDFView() == null || this.getViewer() == null) {
            return false;
        }

        AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
        if (editor == null) {
            return false;
        } else if (this.getPDFView().hasFocus() && this.getPDFView().getEditorState() == BasePDFView.EditorState.CREATING_ANNOTATION) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                this.createAnnotationFromEditor();
                return true;
            } else {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER && evt.isAltPressed()) {
            if (editor instanceof FreeTextEditor && ((FreeTextEditor) editor).getState() == FreeTextEditor.EState.EDIT_TEXT || editor.getAnnotation() != null && editor.getAnnotation() instanceof WidgetAnnotation) {
                return false;
            }

            this.setDefaultFontSize(20);
            AnnotationPropertiesAdapter adapter = new AnnotationPropertiesAdapter(this, editor);
            AlertDialog dialog = AnnotationPopupMenu.createPropertiesDialog(this.activity, adapter);
            if (this.annotationPopup != null) {
                this.annotationPopup.dialog = dialog;
            }

            AnnotationPopupMenu.showDialog(dialog);
            return true;
        } else if (!(editor instanceof FreeTextEditor)) {
            return false;
        } else if (((FreeTextEditor) editor).getState() == FreeTextEditor.EState.EDIT_TEXT) {
            return false;
        } else {
            // Android key codes for digits, star and pound, letters, comma and period, space, a
            // range of punctuation keys and the numeric keypad.
            boolean textKeys = keyCode >= 7 && keyCode <= 18 || keyCode >= 29 && keyCode <= 56 || keyCode >= 68 && keyCode <= 77 || keyCode >= 144 && keyCode <= 159 || keyCode >= 161 && keyCode <= 163 || keyCode == 62;
            // Enter without Alt, or F3, starts typing at the end of a free-text box that isn't in
            // text mode.
            if (!evt.isAltPressed() && keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_F3) {
                try {
                    if (editor.getAnnotation() != null && ((FreeTextEditor) editor).getState() != FreeTextEditor.EState.EDIT_TEXT) {
                        if (this.annotationPopup != null && this.annotationPopup.isShowing()) {
                            this.annotationPopup.dismiss();
                        }

                        ((FreeTextEditor) editor).setState(FreeTextEditor.EState.EDIT_TEXT);
                    }

                    ((FreeTextEditor) editor).beginTextInputAtEnd();
                } catch (PDFError e) {
                }

                return true;
            }

            // F2 without Shift, or any text key, switches the free-text box to typing; errors are
            // dropped and the key is still consumed.
            if (keyCode == KeyEvent.KEYCODE_F2 && !evt.isShiftPressed()) {
                try {
                    if (this.annotationPopup != null && this.annotationPopup.isShowing()) {
                        this.annotationPopup.dismiss();
                    }

                    ((FreeTextEditor) editor).setState(FreeTextEditor.EState.EDIT_TEXT);
                    ((FreeTextEditor) editor).beginTextInput();
                } catch (PDFError e) {
                    e.printStackTrace();
                }

                return true;
            }

            if (!textKeys) {
                return false;
            }

            try {
                if (this.annotationPopup != null && this.annotationPopup.isShowing()) {
                    this.annotationPopup.dismiss();
                }

                ((FreeTextEditor) editor).setState(FreeTextEditor.EState.EDIT_TEXT);
                ((FreeTextEditor) editor).beginTextInput();
            } catch (PDFError e) {
            }

            return true;
        }
    }

    /**
     * Converts a view scale on the given page into a zoom fraction like updateZoomLabel does, but
     * returns 100 when there is no view or no page info.
     */
    private float percentOf(int page, float scaleOnOnePage) {
        PDFView pdfView = this.getPDFView();
        if (pdfView == null) {
            return 100.0F;
        } else {
            BasePDFView.PageInfo geom = pdfView.getPageInfo(page);
            if (geom == null) {
                return 100.0F;
            } else {
                return scaleOnOnePage * 72.0F * geom.getUserUnit() / (float) this.getScreenDpi() / geom.getDensity();
            }
        }
    }

    /**
     * Tolerance of 0.02, which is two percentage points in zoom fractions.
     */
    private static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) < 0.02;
    }

    /**
     * When the document allows certifying, a list popup offers the signature types. Position 0
     * chooses certification and any other position approval. Otherwise approval starts directly.
     */
    @Override
    public final void showSignatureChoice(final PDFObjectIdentifier field, final PDFObjectIdentifier annot, final int pageRotation) {
        if (this.document.isCertifyAllowed()) {
            AnnotationView ntView = this.getPDFView().getAnnotationEditor().getAnnotationView();
            List signatureTypes = Arrays.asList(this.getResources().getStringArray(R.array.pdf_sign_field_sig_types));
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PDFSignatureConstants.SigType sigType = position == 0 ? PDFSignatureConstants.SigType.CERTIFICATION : PDFSignatureConstants.SigType.APPROVAL;
                    PdfDocumentController.this.startSignature(sigType, field, annot, pageRotation);
                }
            };
            final CheckablePopupWindow popup = new CheckablePopupWindow(ntView, this.activity.getWindow().getDecorView(), signatureTypes, R.layout.pdf_textlist_dropdown_item, listener);
            // Shown on a later pass of the main loop and remembered weakly as the viewer's active
            // popup.
            AppContext.HANDLER.post(new Runnable() {
                @Override
                public final void run() {
                    popup.show(51, 0, 0);
                    PdfDocumentController.this.getViewer().activePopup = new WeakReference<>(popup);
                }
            });
        } else {
            this.startSignature(PDFSignatureConstants.SigType.APPROVAL, field, annot, pageRotation);
        }

    }

    /**
     * Opens the quick-sign popup on the next pass of the main loop. Picking a profile opens
     * SignatureAddDialog with the type, field, annotation, profile and page rotation in its
     * arguments; dismissing the popup closes the editor without keeping it.
     */
    final void startSignature(final PDFSignatureConstants.SigType sigType, final PDFObjectIdentifier field, final PDFObjectIdentifier annot, final int pageRotation) {
        final QuickSign.ProfileSelectionListener profileSelected = new QuickSign.ProfileSelectionListener() {
            @Override
            public final void onProfileSelected(ContentProfile profile) {
                SignatureAddDialog dialog = new SignatureAddDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("SIG_PROFILE_SIG_TYPE", sigType.toPersistent());
                bundle.putSerializable("SIG_ADD_FIELD_ID", field);
                bundle.putSerializable("SIG_ADD_ANNOT_ID", annot);
                Bundle profileBundle = new Bundle();
                profile.saveToBundle(profileBundle);
                bundle.putBundle("SIG_ADD_CONTENT_PROFILE", profileBundle);
                bundle.putInt("SIG_ADD_PAGE_ROTATION", pageRotation);
                dialog.setArguments(bundle);
                dialog.show(PdfDocumentController.this.activity.getSupportFragmentManager(), (String) null);
            }
        };
        final PopupWindow.OnDismissListener onDismiss = new PdfDocumentController.PopupDismissListener();
        AppContext.HANDLER.post(new Runnable() {
            @Override
            public final void run() {
                // The editor is read when the runnable runs, so if it has closed in the meantime
                // no popup appears.
                AnnotationEditor pdfEditor = PdfDocumentController.this.getPDFView().getAnnotationEditor();
                if (pdfEditor != null) {
                    QuickSign.QuickSignPopup popup = QuickSign.showQuickSignPopup(PdfDocumentController.this, pdfEditor.getAnnotationView(), profileSelected, onDismiss);
                    PdfDocumentController.this.getViewer().activePopup = new WeakReference<>(popup.popup);
                }
            }
        });
    }

    /**
     * Plays one stream at a time and returns null while another is playing; the finished listener
     * clears the player so the next call can start.
     */
    public final AudioPlayer playAudio(int streamId, int len) {
        if (this.audioPlayer != null) {
            return null;
        } else {
            this.audioPlayer = new AudioPlayer(this.document, streamId, len);
            this.audioPlayer.listener = new AudioPlayer.OnFinishedListener() {
                @Override
                public final void onFinished() {
                    PdfDocumentController.this.audioPlayer = null;
                }
            };
            this.audioPlayer.play();
            return this.audioPlayer;
        }
    }

    /**
     * Runs when the view scrolls or changes. Each call re-shows the annotation popup so it follows
     * the editor, and closes the context menu.
     */
    @Override
    public final void onViewChanged(View v) {
        if (this.annotationPopup != null && this.annotationPopup.isShowing()) {
            this.annotationPopup.dismiss();
        }

        if (this.getPDFView() != null) {
            AnnotationEditor editor = this.getPDFView().getAnnotationEditor();
            if (editor != null && editor.getAnnotation() != null) {
                this.showAnnotationPopup();
            }
        }

        int page = this.getCurrentPageIndex();
        // Work tied to the page runs only when the current page differs from the one seen last.
        if (page != this.lastScrollPage) {
            if (this.getViewMode() == DocumentAdapter.EViewMode.CONTINUOUS) {
                AppContext.HANDLER.removeCallbacks(this.thumbnailScrollRunnable);
                AppContext.HANDLER.postDelayed(this.thumbnailScrollRunnable, 300L);
                // Thumbnails follow the scroll only while their panel is closed and not moving, so
                // a panel the user is browsing isn't pulled along.
                if (this.thumbnails.getAdapter() != null) {
                    PdfViewer viewer = this.getViewer();
                    if (viewer != null && !viewer.thumbnailsPanel.isOpen && !viewer.thumbnailsPanel.isAnimating()) {
                        ((ThumbnailAdapter) this.thumbnails.getAdapter()).scrollToPage(page, this.thumbnails);
                    }
                }
            }

            this.updatePageLabel();
            this.lastScrollPage = page;
        }

        this.dismissContextMenu();
        if (this.getViewer() != null && v instanceof BasePDFView) {
            PdfViewer viewer = this.getViewer();
            BasePDFView pdfView = (BasePDFView) v;
            viewer.scrollTracker.onViewScrolled(pdfView);
        }

    }

    /**
     * Copies the current selection and returns true when a copy was started or a password was
     * asked for. Sources are tried in order: selected graphics, the edited annotation, then page
     * text, or in reflow mode the selected page's text. A refused permission clears the selection
     * instead.
     */
    public final boolean extractSelectedText(boolean keepSelection, Runnable onFinished) {
        PDFView pdfView = this.getPDFView();
        String text;
        PDFTextFormatting formatting;
        if (pdfView != null) {
            SelectionOverlay textSelectionView = pdfView.getTextSelectionView();
            if (textSelectionView == null) {
                GraphicsSelectionView graphicsSelection = pdfView.getGraphicsSelectionView();
                if (graphicsSelection != null) {
                    int graphicsId = graphicsSelection.getGraphicsIndex();
                    this.runIfPermitted(PDFDocument.PDFPermission.EXTRACT, new PdfDocumentController.CopyTextRunnable("", (PDFTextFormatting) null, graphicsId, graphicsSelection.isAnnotationGraphics, false, keepSelection, onFinished), new PdfDocumentController.ClearSelectionRunnable(onFinished));
                    return true;
                }

                if (pdfView.isEditingAnnotation()) {
                    AnnotationEditor editor = pdfView.getAnnotationEditor();
                    Annotation annot = editor.getAnnotation();
                    AnnotationView ntView = editor.getAnnotationView();
                    // Shapes, ink and stamps outside sign mode are copied as images; other
                    // annotations copy their text.
                    boolean isStamp = annot instanceof StampAnnotation && !this.getViewer().isSignMode();
                    if (annot instanceof ShapeAnnotation || annot instanceof InkAnnotation || isStamp) {
                        this.runIfPermitted(PDFDocument.PDFPermission.EXTRACT, new PdfDocumentController.AnnotationRenderRunnable(annot, editor.getPage(), isStamp, keepSelection, onFinished), new PdfDocumentController.ClearSelectionRunnable(onFinished));
                        return true;
                    }

                    if (ntView == null) {
                        return false;
                    }

                    String all = ntView.getTextContent();
                    if (all == null) {
                        return false;
                    }

                    int start;
                    int end;
                    // In text-edit mode only the selection is copied, clamped to the text: start
                    // -1 and end 50 on a 30-character text give 0 to 30. Otherwise the whole text
                    // is copied.
                    if (this.getViewer().isTextEditMode()) {
                        TextSelection selection = editor.getSelectionCursors().selection;
                        start = Math.max(0, selection.start);
                        end = Math.min(selection.end, all.length());
                    } else {
                        end = all.length();
                        start = 0;
                    }

                    if (start != end) {
                        PDFTextFormatting annotFormatting;
                        try {
                            annotFormatting = new PDFTextFormatting();
                        } catch (PDFError e) {
                            return false;
                        }

                        String selected = all.substring(start, end);
                        TextEditor.CharMapping map = ntView.getCharMapping();
                        // Text in a symbol font is mapped back to characters through the view's
                        // character mapping.
                        String mapped = map != null ? FontRegistry.fromSymbolCodes(selected, map) : selected;
                        PDFTextFormatting formatting_x = !annot.getFormatting(start, end, annotFormatting) ? null : annotFormatting;
                        this.runIfPermitted(PDFDocument.PDFPermission.EXTRACT, new PdfDocumentController.CopyTextRunnable(mapped, formatting_x, -1, false, true, keepSelection, onFinished), new PdfDocumentController.ClearSelectionRunnable(onFinished));
                        return true;
                    }
                }

                return false;
            }

            try {
                formatting = new PDFTextFormatting();
            } catch (PDFError e) {
                return false;
            }

            text = textSelectionView.getSelectedText(formatting);
        } else {
            if (this.getReflowView() == null) {
                return false;
            }

            PDFReflowView reflowView = this.getReflowView();
            // Only a selection page that lies within the reflow view's pages gives text.
            if (reflowView.selectionPage >= 0 && reflowView.selectionPage < reflowView.pages.size()) {
                PDFText pageText = reflowView.pages.get(reflowView.selectionPage).pdfText;
                text = pageText.extractText(pageText.getSelectionStart(), pageText.getSelectionEnd(), null);
            } else {
                text = null;
            }

            formatting = null;
        }

        // Empty or missing text copies nothing and returns false.
        if (text != null && text.length() != 0) {
            this.runIfPermitted(PDFDocument.PDFPermission.EXTRACT, new PdfDocumentController.CopyTextRunnable(text, formatting, -1, false, false, keepSelection, onFinished), new PdfDocumentController.ClearSelectionRunnable(onFinished));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Commits any open editor first. The dialog offers page labels only when the document has
     * labels that aren't all plain numbers.
     */
    public final void showGoToPageDialog() {
        this.closeAnnotationEditor(true);
        GoToPageDialog dialog = GoToPageDialog.newInstance(this.getCurrentPageIndex(), this.document.pageCount());
        if (this.document.hasPageLabels() && !this.document.allLabelsAreDecimals()) {
            dialog.usePageLabels = true;
        }

        dialog.show(this.activity.getSupportFragmentManager(), "GoToPageDialog");
    }

    /**
     * Null in reflow mode, which callers use to turn annotation paste and drop off there.
     */
    public final AnnotationClipboard getAnnotationManager() {
        return this.getViewMode() == DocumentAdapter.EViewMode.REFLOW ? null : this.annotationClipboard;
    }

    /**
     * Refreshes the menu only when an editor was actually open.
     */
    public final void closeAnnotationEditor(boolean stopEditing) {
        PDFView pdfView = this.getPDFView();
        if (pdfView != null) {
            if (pdfView.getAnnotationEditor() != null) {
                pdfView.closeAnnotationEditor(stopEditing);
                this.getViewer().updateMenu();
            }

        }
    }

    /**
     * Expects a page view to exist whenever a restore is pending; the editor is moved with the
     * scroll when one is open.
     */
    @Override
    public final void restoreScrollPosition() {
        PDFView pdfView = this.getPDFView();
        if (this.pendingScrollRestore) {
            pdfView.scrollTo(pdfView.getScrollX(), this.savedScrollY);
            this.pendingScrollRestore = false;
            if (pdfView.isEditingAnnotation()) {
                pdfView.updateEditorPosition();
            }
        }

    }

    /**
     * Sizes the thumbnail bitmap cache from free memory and grows or shrinks the loader's window
     * of pages around the current one.
     */
    public final void updateThumbnailCache() {
        if (this.thumbnails.getAdapter() == null) {
            return;
        }

        this.thumbnails.getLayoutManager();
        ActivityManager.MemoryInfo memoryInfo = this.getMemoryInfo();
        // Smoothed estimate of the available memory in megabytes.
        long availableMb = this.memoryBudget = (long) ((memoryInfo.availMem / 1048576L + this.memoryBudget) * 0.1);
        ThumbnailAdapter adapter = (ThumbnailAdapter) this.thumbnails.getAdapter();
        int width = 140;
        if (adapter != null) {
            if (this.thumbnails.getWidth() != 0) {
                width = this.thumbnails.getWidth();
            } else {
                width = this.getViewer().thumbnailsPanel.getMinWidth();
            }
        }

        // The cache holds the budget times items per unit, where the unit is 10^6 divided by width
        // × 2·width × 4. Width 140 gives 156800, about 6.4 items per unit, so a budget of 100
        // gives 637, capped at 100.
        int maxItems = (int) (availableMb * (adapter == null ? 12.0F : 1E06F / (width * (width << 1) * 4.0F)));
        if (maxItems > 100) {
            maxItems = 100;
        }

        boolean lowMemory = memoryInfo.lowMemory;
        int requested = 0;
        // Under the system's low-memory flag, the budget drops to 0 before the minimum below
        // raises it.
        if (lowMemory) {
            maxItems = 0;
        }

        ThumbnailAdapter thumbnailAdapter = (ThumbnailAdapter) this.thumbnails.getAdapter();
        if (thumbnailAdapter.loader != null) {
            ThumbnailLoader loader = thumbnailAdapter.loader;
            if (loader.controller.document != null) {
                // No more items than pages are kept, but never fewer than the loader's minimum
                // while the document is that short.
                if (maxItems > loader.getPageCount()) {
                    if (loader.getPageCount() < loader.minCacheSize) {
                        maxItems = loader.minCacheSize;
                    } else {
                        maxItems = loader.getPageCount();
                    }
                }

                if (loader.cacheSize != maxItems) {
                    // An empty cache only takes the new size, at least the minimum.
                    if (loader.items.isEmpty()) {
                        loader.cacheSize = maxItems < loader.minCacheSize ? loader.minCacheSize : maxItems;
                        return;
                    }

                    // The size change is split around the window, with the odd item going after:
                    // growing from 10 to 15 requests 2 before and 3 after.
                    int cacheSizeDifference = Math.abs(loader.cacheSize - maxItems);
                    int requestBefore = cacheSizeDifference / 2;
                    int requestAfter;
                    if (cacheSizeDifference % 2 == 1) {
                        requestAfter = requestBefore + 1;
                    } else {
                        requestAfter = requestBefore;
                    }

                    // Shrinking centers the window on the current page, not below page 0, and
                    // trims the cache; with fewer slots than pages, not every page is cached any
                    // more.
                    if (loader.cacheSize > maxItems) {
                        if (maxItems < loader.minCacheSize) {
                            maxItems = loader.minCacheSize;
                        }

                        if (maxItems < loader.getPageCount()) {
                            loader.allCached = false;
                        }

                        loader.firstPage = loader.adapter.currentPage - maxItems / 2;
                        if (loader.firstPage < 0) {
                            loader.firstPage = 0;
                        }

                        loader.trimCache();
                    }

                    if (loader.cacheSize < maxItems) {
                        // Requests that would go below page 0 are moved to the end: with the first
                        // page at 1 and 2 requested before, 1 goes before and the other after.
                        int newFirst = loader.firstPage - requestBefore;
                        if (newFirst < 0) {
                            int overflow = -newFirst;
                            requestAfter += overflow;
                            requestBefore -= overflow;
                        }

                        int overflowAfter = loader.firstPage + requestAfter - loader.getPageCount();
                        if (overflowAfter >= loader.getPageCount()) {
                            requestBefore += overflowAfter - loader.getPageCount();
                            requestAfter -= overflowAfter - loader.getPageCount();
                        }

                        // Each added item takes the page just before the current first entry, or
                        // just after the last one, in the loader's page-ordered map.
                        for (int i = 0; i < requestBefore; i++) {
                            loader.items.put(loader.items.firstEntry().getValue().page - 1, loader.new Item(loader.items.firstEntry().getValue().page - 1));
                        }

                        loader.firstPage -= requestBefore;
                        for (; requested < requestAfter; requested++) {
                            loader.items.put(loader.items.lastEntry().getValue().page + 1, loader.new Item(loader.items.lastEntry().getValue().page + 1));
                        }
                    }

                    loader.cacheSize = maxItems;
                }
            }
        }
    }

    /**
     * Queries the activity manager for the current memory state.
     */
    protected final ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) this.getSystemService("activity")).getMemoryInfo(mi);
        return mi;
    }

    /**
     * Installs the thumbnail list: key handling, focus handling, a vertical layout manager and an
     * adapter starting at the current page, then sizes the cache once. It stays unfocusable until
     * focusThumbnails asks for focus.
     */
    public final void setupThumbnails(RecyclerView thumbnailsView, int currentPage) {
        this.thumbnails = thumbnailsView;
        this.thumbnails.setNestedScrollingEnabled(false);
        this.thumbnails.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View v, int keyCode, KeyEvent evt) {
                // Releasing F6 gives focus back to the page.
                if (evt.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_F6) {
                    PdfDocumentController.this.focusThumbnails(false);
                    return true;
                } else {
                    ThumbnailAdapter adapter = (ThumbnailAdapter) PdfDocumentController.this.thumbnails.getAdapter();
                    RecyclerView recyclerView = PdfDocumentController.this.thumbnails;
                    // Up and Page Up or Down move one page from the selected thumbnail, ignoring
                    // moves past either end; Home and End go to the first and last page. All four
                    // keys are consumed on key down.
                    if (evt.getAction() == KeyEvent.ACTION_DOWN) {
                        int nextIndex;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_PAGE_UP:
                                nextIndex = adapter.selectedPosition - 1;
                                if (nextIndex >= 0 && nextIndex < adapter.getItemCount()) {
                                    adapter.controller.goToPage(nextIndex);
                                }

                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_PAGE_DOWN:
                                nextIndex = adapter.selectedPosition + 1;
                                if (nextIndex >= 0 && nextIndex < adapter.getItemCount()) {
                                    adapter.controller.goToPage(nextIndex);
                                }

                                return true;
                            case KeyEvent.KEYCODE_MOVE_HOME:
                                adapter.controller.goToPage(0);
                                return true;
                            case KeyEvent.KEYCODE_MOVE_END:
                                adapter.controller.goToPage(adapter.getItemCount() - 1);
                                return true;
                            default:
                                break;
                        }
                    }

                    return false;
                }
            }
        });
        this.thumbnails.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (PdfDocumentController.this.thumbnails != null && PdfDocumentController.this.thumbnails.getAdapter() != null) {
                    // Losing focus makes the list unfocusable again, so only F6 brings focus back
                    // to it. The selected thumbnail is redrawn with the new focus state.
                    if (!hasFocus) {
                        PdfDocumentController.this.thumbnails.setFocusable(false);
                    }

                    ThumbnailAdapter adapter = (ThumbnailAdapter) PdfDocumentController.this.thumbnails.getAdapter();
                    RecyclerView recyclerView = PdfDocumentController.this.thumbnails;
                    adapter.hasFocus = hasFocus;
                    ThumbnailAdapter.ThumbnailHolder selected = (ThumbnailAdapter.ThumbnailHolder) recyclerView.findViewHolderForAdapterPosition(adapter.selectedPosition);
                    if (selected != null) {
                        selected.setSelected(true, hasFocus);
                    }
                }

            }
        });
        this.thumbnails.setFocusable(false);
        PdfDocumentController.ExtraSpaceLayoutManager layoutManager = new PdfDocumentController.ExtraSpaceLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.thumbnails.setLayoutManager(layoutManager);
        this.thumbnails.setAdapter(new ThumbnailAdapter(this, currentPage));
        this.updateThumbnailCache();
    }

    /**
     * Moving focus away goes to the open annotation view if there is one, otherwise to the page
     * view.
     */
    public final void focusThumbnails(boolean focus) {
        if (this.thumbnails != null && this.getPDFView() != null) {
            if (focus) {
                this.thumbnails.setFocusable(true);
                this.thumbnails.requestFocusFromTouch();
            } else {
                if (this.getPDFView().getAnnotationEditor() != null && this.getPDFView().getAnnotationEditor().getAnnotationView() != null) {
                    this.getPDFView().getAnnotationEditor().getAnnotationView().requestFocus();
                } else {
                    this.getPDFView().requestFocus();
                }

                this.thumbnails.setFocusable(false);
            }

        }
    }

    /**
     * Marks the page in the thumbnail adapter without scrolling the list.
     */
    public final void setCurrentPageNoScroll(int page) {
        if (this.thumbnails != null && this.thumbnails.getAdapter() != null) {
            ((ThumbnailAdapter) this.thumbnails.getAdapter()).setCurrentPage(page, false);
        }

    }

    /**
     * On a PDFError the 1-based page number is used instead; without a document, null is returned.
     */
    public final String getPageLabel(int page) {
        if (this.document != null) {
            try {
                return this.document.getPageLabel(page);
            } catch (PDFError e) {
                e.printStackTrace();
                return Integer.toString(page + 1);
            }
        } else {
            return null;
        }
    }

    @Override
    public final void notifyDocumentClosed() {
        for (DocumentActivity.DocumentListener documentListener : this.documentListeners) {
            documentListener.onDocumentClosed();
        }

    }

    /**
     * extraSpace -1 means the default extra layout space; 0 or more replaces it.
     */
    private final class ExtraSpaceLayoutManager extends LinearLayoutManager {
        int extraSpace = -1;

        public ExtraSpaceLayoutManager(Context context) {
            super(context);
        }

        @Override
        protected final int getExtraLayoutSpace(RecyclerView.State state) {
            return this.extraSpace >= 0 ? this.extraSpace : super.getExtraLayoutSpace(state);
        }
    }

    /**
     * Holds the controller and clipboard only weakly, so the registration doesn't keep a closed
     * screen alive.
     */
    static final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
        WeakReference<PdfDocumentController> controllerRef;
        WeakReference<ClipboardManager> clipboardRef;

        public ClipboardChangeListener(WeakReference<PdfDocumentController> controller, WeakReference<ClipboardManager> clipboard) {
            this.controllerRef = controller;
            this.clipboardRef = clipboard;
        }

        /**
         * Once either the controller or its viewer is gone, the listener unregisters itself,
         * provided the clipboard still exists.
         */
        @Override
        public final void onPrimaryClipChanged() {
            PdfDocumentController controller = this.controllerRef.get();
            PdfViewer viewer = controller == null ? null : controller.getViewer();
            ClipboardManager clipboard = this.clipboardRef.get();
            if (clipboard == null) {
                return;
            }

            if (controller != null && viewer != null) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item.getText() != null) {
                        AnnotationClipboard manager = controller.getAnnotationManager();
                        PdfClipboard pdfClipboard = new PdfClipboard(controller);
                        // New clip text that doesn't carry a PdfClipboard marker clears the
                        // annotation clipboard and refreshes the menu.
                        if (manager != null && !PdfClipboard.matchesMarker(item.getText(), pdfClipboard.marker)) {
                            manager.clear();
                            viewer.updateMenu();
                        }
                    }
                }
            } else {
                clipboard.removePrimaryClipChangedListener(this);
            }

        }
    }

    /**
     * Used when a copy isn't permitted: it clears the current view's selection and still runs the
     * caller's callback.
     */
    private final class ClearSelectionRunnable implements Runnable {
        private Runnable callback;

        public ClearSelectionRunnable(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public final void run() {
            PdfDocumentController.this.getCurrentView().clearSelection();
            if (this.callback != null) {
                this.callback.run();
            }

        }
    }

    /**
     * Copies once the permission check passes. The text is written to the PdfClipboard first; then
     * selected graphics go to a background task, and text goes through PdfClipboard.copyText with
     * or without formatting.
     */
    private final class CopyTextRunnable implements Runnable {
        private final String text;
        private final PDFTextFormatting formatting;
        private final int graphicsIndex;
        private final boolean isAnnotationGraphics;
        private final boolean keepSelection;
        private final boolean useFontName;
        private final Runnable onFinished;

        public CopyTextRunnable(String text, PDFTextFormatting formatting, int graphicsIndex, boolean isAnnotationGraphics, boolean useFontName, boolean keepSelection, Runnable onFinished) {
            this.text = text;
            this.formatting = formatting;
            this.graphicsIndex = graphicsIndex;
            this.isAnnotationGraphics = isAnnotationGraphics;
            this.keepSelection = keepSelection;
            this.useFontName = useFontName;
            this.onFinished = onFinished;
        }

        @Override
        public final void run() {
            PdfClipboard clipboard = new PdfClipboard(PdfDocumentController.this);
            try {
                // A failed clipboard write is ignored, and the copy below still runs.
                clipboard.open();
                try {
                    clipboard.write(this.text);
                } finally {
                    clipboard.close();
                }
            } catch (IOException e) {
            }

            try {
                if (this.graphicsIndex >= 0) {
                    if (PdfDocumentController.this.getViewer() != null) {
                        // A running copy of other graphics is cancelled; a running copy of the
                        // same graphics is left to finish instead of starting a second one. The
                        // task gets onFinished, so it isn't run here.
                        if (PdfDocumentController.this.graphicsCopyTask != null && (PdfDocumentController.this.graphicsCopyTask.graphicsIndex != this.graphicsIndex || PdfDocumentController.this.graphicsCopyTask.isAnnotationGraphics != this.isAnnotationGraphics)) {
                            BackgroundTasks.cancel(PdfDocumentController.this.graphicsCopyTask);
                            PdfDocumentController.this.graphicsCopyTask = null;
                        }

                        if (PdfDocumentController.this.graphicsCopyTask == null) {
                            PdfDocumentController.this.graphicsCopyTask = new GraphicsCopyTask(PdfDocumentController.this.document, PdfDocumentController.this, this.graphicsIndex, this.isAnnotationGraphics, this.keepSelection, this.onFinished);
                            BackgroundTasks.execute(PdfDocumentController.this.graphicsCopyTask);
                        }
                    }

                    return;
                }

                if (this.formatting != null) {
                    // With useFontName, the font comes from the first span's font name, and only
                    // when the formatting has paragraphs and spans.
                    FontRegistry.FontEntry font = this.useFontName && this.formatting.getParagraphsCount() > 0 && this.formatting.getSpansCount() > 0 ? FontRegistry.getFontEntry(this.formatting.getSpan(0).getStringProp(PDFTextFormatting.EProperty.FontName)) : null;
                    PdfClipboard.copyText(this.text, this.formatting, font, this.keepSelection);
                    // The page selection is cleared after copying unless the caller asked to keep
                    // it.
                    if (!this.keepSelection) {
                        PdfDocumentController.this.getCurrentView().clearSelection();
                    }

                    if (this.onFinished != null) {
                        this.onFinished.run();
                    }

                    return;
                }

                PdfClipboard.copyText(this.text, (PDFTextFormatting) null, (FontRegistry.FontEntry) null, this.keepSelection);
                if (this.onFinished != null) {
                    this.onFinished.run();
                }
            } catch (PDFError e) {
            }

        }
    }

    /**
     * Copies the edited annotation as a picture: shapes and ink as vector graphics, stamps through
     * a background AnnotationCopyTask. A marker string chosen by isStamp is written to the
     * clipboard first.
     */
    private final class AnnotationRenderRunnable implements Runnable {
        private Annotation annotation;
        private boolean keepSelection;
        private VisiblePage page;
        private boolean isStamp;
        private Runnable onFinished;

        public AnnotationRenderRunnable(Annotation annot, VisiblePage page, boolean isStamp, boolean keepSelection, Runnable onFinished) {
            this.annotation = annot;
            this.keepSelection = keepSelection;
            this.page = page;
            this.isStamp = isStamp;
            this.onFinished = onFinished;
        }

        @Override
        public final void run() {
            PdfClipboard clipboard = new PdfClipboard(PdfDocumentController.this);
            try {
                clipboard.open();
                try {
                    clipboard.write(this.isStamp ? "\ue005" : "\ue00c");
                } finally {
                    clipboard.close();
                }
            } catch (IOException e) {
            }

            // Non-stamp annotations are copied as vector graphics sized by the annotation
            // rectangle, scaled by the page's zoom.
            if (!this.isStamp) {
                try {
                    PDFVectorGraphics graphics = new PDFVectorGraphics();
                    // throwError turns a non-zero code into a PDFError, which the catch below
                    // drops. The graphics are sized by the annotation's page rectangle and scaled
                    // by the screen dpi and the page zoom.
                    int errorCode = this.annotation.drawVectorGraphics(graphics);
                    PDFError.throwError(errorCode);
                    PDFVectorGraphics graphics_x = errorCode == 0 ? graphics : null;
                    PDFRect rect = new PDFRect();
                    this.page.pdfPage.getAnnotationRect(this.annotation, rect);
                    PdfClipboard.copyGraphics(graphics_x, rect.width(), rect.height(), PdfDocumentController.this.getScreenDpi(), this.page.getZoom(), this.keepSelection);
                } catch (PDFError e) {
                }

                if (this.onFinished != null) {
                    this.onFinished.run();
                }

            } else {
                // A running copy of another stamp is cancelled; a running copy of the same
                // annotation id is left to finish.
                if (PdfDocumentController.this.annotationCopyTask != null && !PdfDocumentController.this.annotationCopyTask.annotation.getId().equals(this.annotation.getId())) {
                    BackgroundTasks.cancel(PdfDocumentController.this.annotationCopyTask);
                    PdfDocumentController.this.annotationCopyTask = null;
                }

                if (PdfDocumentController.this.annotationCopyTask == null) {
                    PdfDocumentController.this.annotationCopyTask = new AnnotationCopyTask(PdfDocumentController.this.document, PdfDocumentController.this, this.annotation, this.page, this.keepSelection, this.onFinished);
                    BackgroundTasks.execute(PdfDocumentController.this.annotationCopyTask);
                }

            }
        }
    }

    /**
     * Closing the quick-sign popup without a choice closes the editor and drops the pending
     * signature.
     */
    private final class PopupDismissListener implements PopupWindow.OnDismissListener {
        private PopupDismissListener() {
        }

        @Override
        public final void onDismiss() {
            PdfDocumentController.this.closeAnnotationEditor(false);
        }
    }

    /**
     * Exits the viewer when the error dialog closes. Without a viewer nothing happens; the
     * reference is weak so the dialog doesn't keep the viewer alive.
     */
    private static final class ViewerDismissListener implements DialogInterface.OnDismissListener {
        private WeakReference<PdfViewer> viewerRef;

        ViewerDismissListener(PdfViewer viewer) {
            if (viewer != null) {
                this.viewerRef = new WeakReference<>(viewer);
            }

        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            PdfViewer viewer = this.viewerRef == null ? null : this.viewerRef.get();
            if (viewer != null) {
                viewer.exit();
            }

        }
    }

    final class RevisionActionModeCallback implements ActionMode.Callback {
        public RevisionActionModeCallback() {
        }

        /**
         * Stores the mode so getActiveActionMode and closeRevisionMode can reach it.
         */
        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            PdfDocumentController.this.revisionActionMode = mode;
            mode.getMenuInflater().inflate(R.menu.pdf_doc_revision, menu);
            mode.invalidate();
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            PdfDocumentController.this.getViewer().onPrepareOptionsMenu(menu);
            return true;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return PdfDocumentController.this.getViewer().onMenuItemSelected(item, (View) null);
        }

        /**
         * Ending revision mode closes any editor and reopens the original when reopenOriginal asks
         * for it, except while setDocument is switching documents.
         */
        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            PdfDocumentController.this.revisionActionMode = null;
            PdfDocumentController.this.closeAnnotationEditor(false);
            if (!PdfDocumentController.this.documentLoading) {
                PdfDocumentController.this.reloadRevision();
            }

        }
    }

    /**
     * Asks for the full-access password until the permission is granted or the dialog is
     * cancelled, then runs the matching callback.
     */
    final class PasswordPromptCallback implements PasswordDialog.Listener {
        PDFDocument.PDFPermission permission;
        Runnable onGranted;
        Runnable onCancelled;

        PasswordPromptCallback(PDFDocument.PDFPermission permission, Runnable onGranted, Runnable onCancelled) {
            this.permission = permission;
            this.onGranted = onGranted;
            this.onCancelled = onCancelled;
        }

        /**
         * A null password means the dialog was cancelled.
         */
        @Override
        public final void onPasswordEntered(String password) {
            if (password == null) {
                if (this.onCancelled != null) {
                    this.onCancelled.run();
                }

            } else {
                PDFDocument doc = PdfDocumentController.this.document;
                int errorCode = doc.setPassword(password);
                // Codes 0 and -993 are both taken as a password that was accepted; any other code
                // is shown as an error and ends the prompting.
                if (errorCode != 0 && errorCode != -993) {
                    Utils.showError(PdfDocumentController.this.activity, new PDFError(errorCode));
                } else if (!doc.isPermissionGranted(this.permission)) {
                    this.show();
                } else {
                    this.onGranted.run();
                }

            }
        }

        final void show() {
            String title = PdfDocumentController.this.getResources().getString(R.string.edit_protected_file_dialog_title);
            String message = PdfDocumentController.this.getResources().getString(R.string.pdf_msg_enter_full_access_password);
            PasswordDialog.show(PdfDocumentController.this.activity, this, null, title, message);
        }
    }

    /**
     * Runs the item chosen in a context popup. x and y are the point the popup was opened for, in
     * page-view coordinates, and are used to place new notes, free text and pasted annotations.
     */
    final class ContextMenuClickListener implements View.OnClickListener {
        int x;
        int y;

        ContextMenuClickListener(int x, int y) {
            this.x = x;
            this.y = y;
        }

        private void openMarkupAction(Class<? extends TextMarkupAnnotation> annotationClass) {
            PdfDocumentController.this.getViewer().runAnnotationAction(PdfDocumentController.this.new MarkupAnnotationAction(annotationClass), false);
        }

        @Override
        public final void onClick(View v) {
            PdfDocumentController.this.dismissContextMenu();
            int id = v.getId();
            // Adding a note here sets pendingNoteInsert, which makes the recording and
            // edit-finished paths commit the new note at once.
            if (id == R.id.popup_add_pdf_note) {
                PdfDocumentController.this.pendingNoteInsert = true;
                PdfDocumentController.this.getViewer().addAnnotation(TextAnnotation.class, this.x, this.y);
                return;
            }

            if (id == R.id.popup_add_pdf_free_text) {
                PdfDocumentController.this.getViewer().addAnnotation(FreeTextAnnotation.class, this.x, this.y);
                return;
            }

            if (id == R.id.popup_pdf_highlight) {
                this.openMarkupAction(HighlightAnnotation.class);
                return;
            }

            if (id == R.id.popup_pdf_strikeout) {
                this.openMarkupAction(StrikeOutAnnotation.class);
                return;
            }

            if (id == R.id.popup_pdf_underline) {
                this.openMarkupAction(UnderlineAnnotation.class);
                return;
            }

            if (id == R.id.popup_pdf_copy) {
                PdfDocumentController.this.getViewer().copy();
                return;
            }

            if (id == R.id.popup_paste_annotation) {
                PdfDocumentController.this.getViewer().pasteAnnotation(PdfDocumentController.this.getPDFView(), new PDFPoint((float) this.x, (float) this.y));
                return;
            }

            // Copy and cut go through the viewer; paste inserts the first item of the system
            // clipboard, as text, into the annotation's text editor.
            if (id == R.id.popup_pdf_text_cut || id == R.id.popup_pdf_text_copy || id == R.id.popup_pdf_text_paste) {
                AnnotationView ntView = PdfDocumentController.this.getPDFView().getAnnotationEditor().getAnnotationView();
                ClipboardManager clipboard = (ClipboardManager) PdfDocumentController.this.getSystemService("clipboard");
                if (id == R.id.popup_pdf_text_copy) {
                    PdfDocumentController.this.getViewer().copy();
                } else if (id == R.id.popup_pdf_text_cut) {
                    PdfDocumentController.this.getViewer().cut();
                } else if (id == R.id.popup_pdf_text_paste) {
                    CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(PdfDocumentController.this.activity);
                    ntView.getTextEditor().paste(text);
                }

                return;
            }

            // Hides the soft keyboard and opens the properties dialog for the edited annotation,
            // storing the dialog on the popup.
            if (id == R.id.popup_pdf_text_format) {
                ((InputMethodManager) PdfDocumentController.this.getSystemService("input_method")).hideSoftInputFromWindow(PdfDocumentController.this.getPDFView().getWindowToken(), 0);
                PdfDocumentController.this.setDefaultFontSize(20);
                AnnotationEditor editor = PdfDocumentController.this.getPDFView().getAnnotationEditor();
                if (editor != null) {
                    AnnotationPropertiesAdapter adapter = new AnnotationPropertiesAdapter(PdfDocumentController.this, editor);
                    AlertDialog dialog = AnnotationPopupMenu.createPropertiesDialog(PdfDocumentController.this.activity, adapter);
                    PdfDocumentController.this.annotationPopup.dialog = dialog;
                    AnnotationPopupMenu.showDialog(dialog);
                }

                return;
            }

            // Removes the annotation with an undo state: the editor is closed with its changes
            // kept, the document state pushed, the annotation removed from its page, the page
            // serialized and reloaded.
            if (id == R.id.popup_pdf_text_delete) {
                try {
                    AnnotationEditor annotationEditor = PdfDocumentController.this.getPDFView().getAnnotationEditor();
                    if (annotationEditor != null) {
                        Annotation annotation = annotationEditor.getAnnotation();
                        PDFView base = PdfDocumentController.this.getPDFView();
                        base.closeAnnotationEditor(true);
                        base.getDocument().pushState();
                        int page = annotation.getPage();
                        PDFPage pg = base.getVisiblePage(page).pdfPage;
                        pg.removeAnnotation(annotation);
                        pg.serialize();
                        base.reloadPage(page);
                    }
                } catch (PDFError e) {
                    e.printStackTrace();
                }

                PdfDocumentController.this.getPDFView().closeAnnotationEditor(true);
                return;
            }

            // Dictionary and web lookups take the page's selected text, the annotation editor's
            // selection, or the reflow selection, matching the popup that was opened.
            if (id == R.id.popup_lookup_dictionary || id == R.id.popup_lookup_web) {
                SelectionOverlay textSelectionView = PdfDocumentController.this.getPDFView().getTextSelectionView();
                if (textSelectionView != null) {
                    String text = textSelectionView.getSelectedText(null);
                    if (id == R.id.popup_lookup_dictionary) {
                        ExternalLinkLauncher.lookupInDictionary(PdfDocumentController.this.viewer, text);
                        return;
                    }

                    ExternalLinkLauncher.searchWeb(PdfDocumentController.this.viewer, text);
                }

                return;
            }

            if (id == R.id.popup_text_lookup_dictionary || id == R.id.popup_text_lookup_web) {
                if (PdfDocumentController.this.getPDFView().isEditingAnnotation()) {
                    SelectionCursors cursors = PdfDocumentController.this.getPDFView().getAnnotationEditor().getSelectionCursors();
                    if (cursors != null) {
                        int start = cursors.selection.start;
                        int end = cursors.selection.end;
                        String text = cursors.selection.text.extractText(start, end, null);
                        if (id == R.id.popup_text_lookup_dictionary) {
                            ExternalLinkLauncher.lookupInDictionary(PdfDocumentController.this.viewer, text);
                            return;
                        }

                        ExternalLinkLauncher.searchWeb(PdfDocumentController.this.viewer, text);
                    }
                }

                return;
            }

            if (id == R.id.popup_reflow_lookup_dictionary || id == R.id.popup_reflow_lookup_web) {
                TextSelection selection = PdfDocumentController.this.getReflowView().getSelection();
                if (selection != null) {
                    String text = selection.text.extractText(selection.start, selection.end, null);
                    if (id == R.id.popup_reflow_lookup_dictionary) {
                        ExternalLinkLauncher.lookupInDictionary(PdfDocumentController.this.viewer, text);
                        return;
                    }

                    ExternalLinkLauncher.searchWeb(PdfDocumentController.this.viewer, text);
                }
            }

        }
    }

    /**
     * Adds a text markup of the given type over the current text selection, with the account's
     * user name as author.
     */
    public final class MarkupAnnotationAction extends PdfViewer.AnnotationAction {
        private boolean editAfterAdding;

        MarkupAnnotationAction(Class<? extends TextMarkupAnnotation> annotationClass, boolean editAfterAdding) {
            super(annotationClass);
            this.editAfterAdding = editAfterAdding;
        }

        MarkupAnnotationAction(Class<? extends TextMarkupAnnotation> annotationClass) {
            this(annotationClass, false);
        }

        @Override
        public final void run() {
            PDFView base = PdfDocumentController.this.getPDFView();

            try {
                base.getTextSelectionView().addMarkup((Class) this.annotationClass, AccountInfo.getUserName(""));
            } catch (PDFError e) {
                e.printStackTrace();
                Utils.showError(PdfDocumentController.this.activity, e);
            }

            PdfDocumentController.this.getViewer().updateMenu();
            // With editAfterAdding, an annotation of the same type is started for editing and gets
            // an annotation action mode.
            if (this.editAfterAdding) {
                String author = AccountInfo.getUserName("");
                base.startAnnotationCreation(this.annotationClass, author);
                PdfDocumentController.this.startAnnotationActionMode(base.getAnnotationEditor());
            }

        }
    }

    /**
     * Document adapter that creates a ReflowFragment in reflow mode and a PageFragment in every
     * other mode.
     */
    static final class RevisionPagerAdapter extends DocumentAdapter {
        PageUpdateListener listener;

        public RevisionPagerAdapter(FragmentManager fm, PDFDocument document, DocumentAdapter.EViewMode mode) {
            super(fm, document, mode);
        }

        @Override
        public final Fragment createFragment() {
            if (this.viewMode == DocumentAdapter.EViewMode.REFLOW) {
                return new ReflowFragment();
            }

            return new PageFragment();
        }

        /**
         * Tells the listener, if set, after every pager update has finished.
         */
        @Override
        public final void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (this.listener != null) {
                this.listener.onUpdateFinished();
            }

        }

        public interface PageUpdateListener {
            void onUpdateFinished();
        }
    }
}
