/*
 * Hosts a PDF document in a fragment: the layout's pager, thumbnails list, loading placeholder and
 * annotation bar are handed to a PdfDocumentController, which is created on attach and registered
 * as the activity's callbacks until destroy. Opening runs OpenTask in the background; a locked
 * document brings up a password dialog, and each entered password repeats the task until the
 * document unlocks or the dialog is dismissed. A finished opening goes through openDocument, which
 * passes the document to the controller and restores any saved page. Saving goes either through a
 * one-shot document signer, which reopens the saved file afterwards, or through a background save
 * that first embeds fill-and-sign annotations. Menu commands are dispatched by onMenuItemSelected,
 * and updateMenu refreshes their enabled states.
 */
package com.dalnevia.office.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.ui.BottomPopupsFragment;
import com.dalnevia.office.ui.GoToPageDialog;
import com.dalnevia.office.ui.MSDragShadowBuilder;
import com.dalnevia.office.ui.controls.toolbar.ToolbarController;
import com.dalnevia.office.ui.toolbar.layout.ToolbarsLayout;
import com.dalnevia.libfilemng.PasswordDialog;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFOutline;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.CircleAnnotation;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.HighlightAnnotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.SoundAnnotation;
import com.fenlerel.pdf.annotation.SquareAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.annotation.StrikeOutAnnotation;
import com.fenlerel.pdf.annotation.TextAnnotation;
import com.fenlerel.pdf.annotation.UnderlineAnnotation;
import com.fenlerel.pdf.ui.BackgroundTasks;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.DocumentActivity;
import com.fenlerel.pdf.ui.DocumentAdapter;
import com.fenlerel.pdf.ui.GraphicsSelectionView;
import com.fenlerel.pdf.ui.LineEndingDialog;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.SelectionOverlay;
import com.fenlerel.pdf.ui.ThicknessDialog;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.dalnevia.office.ui.OpacityDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PDF module's screen: the document in a pager of page views (continuous, single, double or
 * reflowed pages), thumbnails, outline and comments, and the commands of its menu (annotations,
 * search, go to page, signatures, security, save and print). Its document controller takes the
 * activity's events and the views' requests.
 */
public class PdfViewer extends BottomPopupsFragment<PdfViewer.Presenter> implements GoToPageDialog.OnPageSelectedListener,
        GoToPageDialog.PageLabelProvider
{
    /** The annotation kind each menu command adds. */
    public static final Map<Integer, Class<? extends Annotation>> annotationClassesById = new HashMap<Integer, Class<? extends Annotation>>();

    /**
     * Fills the menu-id-to-annotation-class table; its keys decide which ids onMenuItemSelected
     * hands to startAnnotationCreation and which ids get a toolbar entry in createContentView.
     */
    static
    {
        annotationClassesById.put(R.id.menu_add_note, TextAnnotation.class);
        annotationClassesById.put(R.id.menu_add_free_text, FreeTextAnnotation.class);
        annotationClassesById.put(R.id.menu_highlight, HighlightAnnotation.class);
        annotationClassesById.put(R.id.menu_strikeout, StrikeOutAnnotation.class);
        annotationClassesById.put(R.id.menu_underline, UnderlineAnnotation.class);
        annotationClassesById.put(R.id.menu_free_hand_draw, InkAnnotation.class);
        annotationClassesById.put(R.id.menu_square, SquareAnnotation.class);
        annotationClassesById.put(R.id.menu_circle, CircleAnnotation.class);
        annotationClassesById.put(R.id.menu_line, LineAnnotation.class);
        // Stamp and sound are in the table, but startAnnotationCreation does not start a placement
        // for them: stamp opens the quick-sign popup, and sound first checks the microphone
        // permission.
        annotationClassesById.put(R.id.menu_stamp, StampAnnotation.class);
        annotationClassesById.put(R.id.menu_sound, SoundAnnotation.class);
        annotationClassesById.put(R.id.menu_file_attachment, FileAttachmentAnnotation.class);
    }

    /** The viewer's presenter for the host screen: nothing to sync. */
    public static final class Presenter implements com.dalnevia.office.ui.common.base.UiModel
    {
        /**
         * Both flags are only recorded by their setters here; nothing in this presenter acts on
         * them.
         */
        boolean toolbarLocked;
        boolean animationRunning;

        @Override
        public void setToolbarLocked(boolean locked)
        {
            toolbarLocked = locked;
        }

        @Override
        public void setAnimationRunning(boolean running)
        {
            animationRunning = running;
        }

        @Override
        public void onResume()
        {
        }

        @Override
        public void onDestroy()
        {
        }

        @Override
        public void onVisibleAgain()
        {
        }

        @Override
        public void onMultiWindowModeChanged(boolean inMultiWindowMode)
        {
        }

        @Override
        public void onOverlayClosed()
        {
        }

        /**
         * Reports that nothing needs syncing, which is why sync below is empty.
         */
        @Override
        public boolean isSyncNeeded()
        {
            return false;
        }

        @Override
        public void sync()
        {
        }
    }

    /** Something done on the document's annotations, where annotations may be changed. */
    public abstract static class AnnotationAction implements Runnable
    {
        /**
         * The annotation kind the action concerns; the anonymous subclasses in this fragment also
         * capture their own class or type for run.
         */
        protected final Class<? extends Annotation> annotationClass;

        protected AnnotationAction(Class<? extends Annotation> annotationClass)
        {
            this.annotationClass = annotationClass;
        }
    }

    /** A bar of an annotation being added: done (keep it) and cancel. */
    final class AnnotationToolbar
    {
        /**
         * In createContentView every annotation id wraps this same bar view, so show or hide on
         * any entry changes the one shared bar.
         */
        private final View bar;

        AnnotationToolbar(View bar)
        {
            this.bar = bar;
        }

        void show()
        {
            bar.setVisibility(View.VISIBLE);
        }

        void hide()
        {
            bar.setVisibility(View.GONE);
        }
    }

    /** The thumbnails panel at the side: open or closed. */
    public static final class ThumbnailsPanel extends FrameLayout
    {
        public boolean isOpen;

        public ThumbnailsPanel(Context context, android.util.AttributeSet attrs)
        {
            super(context, attrs);
        }

        public boolean isAnimating()
        {
            // An animation that is set and has not ended counts as running; with no animation set,
            // the panel is not animating.
            return getAnimation() != null && !getAnimation().hasEnded();
        }

        public int getMinWidth()
        {
            return getMinimumWidth();
        }

        /**
         * Keeps the flag and the visibility together; GONE also takes the panel out of the layout,
         * so the pages get its width back.
         */
        void setOpen(boolean open)
        {
            isOpen = open;
            setVisibility(open ? VISIBLE : GONE);
        }
    }

    /** The side drawer of the outline and comments. */
    static final class DrawerState
    {
        /**
         * Set true by showSidePanel and back to false by the drawer listener when the drawer
         * closes.
         */
        boolean opened;
    }

    /** Hides the toolbars while the user scrolls down the pages, shows them scrolling up. */
    final class ScrollTracker
    {
        /**
         * -1 means there is no baseline yet, so the first scroll only records its position.
         */
        private int lastY = -1;

        void onViewScrolled(BasePDFView view)
        {
            // The baseline moves only when a jump is larger than a quarter of the view height
            // (integer division), so smaller moves add up. Example: height 800 gives a threshold
            // of 200; scrolling from 0 to 250 goes fullscreen and sets the baseline to 250; going
            // back to 40 differs by 210, so fullscreen is turned off.
            int y = view.getScrollY();
            if (lastY >= 0 && Math.abs(y - lastY) > view.getHeight() / 4)
            {
                getToolbarController().setFullscreen(y > lastY);
                lastY = y;
            }
            else if (lastY < 0)
                lastY = y;
        }
    }

    public PdfDocumentController controller;
    public Activity hostActivity;
    public View contentView;
    /** A view shown over the pages until the current one has rendered. */
    public View contentViewSwitcher;
    public ThumbnailsPanel thumbnailsPanel;
    DrawerState drawer = new DrawerState();
    public final ScrollTracker scrollTracker = new ScrollTracker();
    public Dialog openDialog;
    public WeakReference<PopupWindow> activePopup;
    /**
     * The password that opened revision 0; it is reused to open older revisions and to reopen the
     * file after a signed save.
     */
    public String documentPassword;
    /**
     * The page to come back to; openDocument reads its "page" key once and then clears it.
     */
    public Bundle savedState;
    public PendingPageAction pendingPageAction;
    public FontsBizLogic.FontSelection fontSelection;
    public boolean actionModeActive;
    public boolean formFillRequested;
    public boolean hasPendingAnnotation;
    public int pendingAnnotationPage;
    public int pendingAnnotationObject;
    public int pendingAnnotationGeneration;
    public String pendingText;
    /** Fill and sign: the annotations made are remembered, to be written into the pages on saving. */
    public boolean notifyCreatedAnnotations;
    /**
     * Made by openDocument for revision 0 in sign mode; a plain background save embeds its
     * annotations before writing.
     */
    public QuickSign.AnnotationCache annotationCache;
    /**
     * Filled in createContentView with one entry per annotation menu id.
     */
    final Map<Integer, AnnotationToolbar> toolbarsById = new HashMap<Integer, AnnotationToolbar>();
    /**
     * The bar currently shown, if any; hideActiveToolbar hides it and clears this field.
     */
    AnnotationToolbar activeToolbar;
    private ToolbarController toolbarController;
    private ToolbarsLayout toolbarsLayout;
    private ViewPager pager;
    private ProgressBar searchProgress;
    /**
     * One-shot: saveFile takes it and clears it, so only the next save is signed.
     */
    private DocumentActivity.DocumentSigner documentSigner;
    /**
     * While true, copy first tries the edited text's own copy command.
     */
    private boolean textEditing;
    private boolean searchActive;
    private List<String> documentFonts;
    private Menu menu;

    /**
     * The context must be an Activity, because the cast throws otherwise. The controller made here
     * becomes the activity's callbacks, and onDestroy clears that only if it is still this
     * controller. Sign mode is read once from the intent and decides whether created annotations
     * are remembered.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        hostActivity = (Activity) context;
        Utils.documentActivityProvider = new DocumentActivityProviderImpl();
        controller = new PdfDocumentController(this, activity);
        activity.callbacks = controller;
        notifyCreatedAnnotations = isSignMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Fonts load asynchronously, so fontSelection stays null until the callback runs.
        FontsBizLogic.loadFonts(getActivity(), new FontsBizLogic.FontsCallback()
        {
            @Override
            public void onFontsLoaded(FontsBizLogic.FontSelection selection)
            {
                fontSelection = selection;
            }
        });
    }

    @Override
    public Presenter createPresenter()
    {
        return new Presenter();
    }

    @Override
    public String getFileTypeName()
    {
        return "PDF";
    }

    /**
     * Needs the controller from onAttach, which the click listeners and the pager and thumbnails
     * setup below use; every looked-up id must exist in the layout.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup ads, Bundle bundle)
    {
        contentView = inflater.inflate(R.layout.pdf_viewer, ads, false);
        pager = (ViewPager) contentView.findViewById(R.id.pdf_pager);
        searchProgress = (ProgressBar) contentView.findViewById(R.id.pdf_search_progress);
        thumbnailsPanel = (ThumbnailsPanel) contentView.findViewById(R.id.pdf_thumbnails_panel);
        contentViewSwitcher = contentView.findViewById(R.id.pdf_loading);
        View bar = contentView.findViewById(R.id.pdf_annotation_toolbar);
        bar.findViewById(R.id.pdf_annotation_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An editor still creating an annotation that already holds one is switched to
                // CREATED_ANNOTATION first, so closing with true keeps the new annotation as
                // created.
                PDFView view = controller.getPDFView();
                if (view != null && view.getEditorState() == BasePDFView.EditorState.CREATING_ANNOTATION && view.getAnnotationEditor() != null
                        && view.getAnnotationEditor().getAnnotation() != null)
                    view.setEditorState(BasePDFView.EditorState.CREATED_ANNOTATION);
                controller.closeAnnotationEditor(true);
                hideActiveToolbar();
            }
        });
        bar.findViewById(R.id.pdf_annotation_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel closes the view's editor with false directly rather than through the
                // controller, so the edit is dropped.
                PDFView view = controller.getPDFView();
                if (view != null)
                    view.closeAnnotationEditor(false);
                hideActiveToolbar();
            }
        });
        // Each id gets its own AnnotationToolbar object, but all of them wrap the single bar found
        // above.
        for (Integer id : annotationClassesById.keySet())
            toolbarsById.put(id, new AnnotationToolbar(bar));
        controller.setPager(pager);
        controller.setupThumbnails((RecyclerView) contentView.findViewById(R.id.pdf_thumbnails), 0);
        return contentView;
    }

    /** The document is opened in the background; a password it needs is asked for first. */
    @Override
    protected void openDocument(String path)
    {
        // With no path, only a message is shown and no task starts.
        if (path == null)
        {
            Utils.showMessage(activity, getString(R.string.pdf_error_no_document));
            return;
        }
        // Offset 0 and revision 0 open the whole file as the current document; the first attempt
        // has no password, so a locked file leads to the "enter password" prompt.
        BackgroundTasks.execute(new OpenTask(new File(path), 0, 0, null));
    }

    /** Opens a file (revision: the part of it up to endOffset) and shows it. */
    final class OpenTask extends BackgroundTasks.BackgroundTask
    {
        /**
         * The file, the offset up to which it is read, and the revision number are kept so a retry
         * with a password can rebuild the same task.
         */
        final File file;
        final long endOffset;
        final int revision;
        String password;
        PDFDocument document;
        PDFOutline outline;

        OpenTask(File file, long endOffset, int revision, String password)
        {
            this.file = file;
            this.endOffset = endOffset;
            this.revision = revision;
            this.password = password;
        }

        @Override
        public void doInBackground() throws Exception
        {
            // Opened documents get a "pdf" cache folder; mkdirs does nothing harmful when it
            // already exists.
            File cache = new File(hostActivity.getCacheDir(), "pdf");
            cache.mkdirs();
            document = CachedPdfDocument.openWithOffset(hostActivity, file, endOffset, cache);
            // A password is applied only when the document asks for one. A wrong one leaves
            // requiresPassword true, so the outline is read only from an unlocked document.
            if (document.requiresPassword() && password != null)
                document.setPassword(password);
            if (!document.requiresPassword())
                outline = new PDFOutline(document);
        }

        @Override
        public void onRequestFinished(Throwable error)
        {
            // A result that arrives after the fragment lost its activity, or after the task was
            // cancelled, is dropped.
            if (activity == null || isCancelled())
                return;
            if (error != null)
            {
                PdfDocumentController.showErrorFor(activity, error);
                return;
            }
            // Still locked: askPassword words its prompt by whether this attempt carried a
            // password (null means enter, otherwise wrong).
            if (document.requiresPassword())
            {
                askPassword(this);
                return;
            }
            // Only revision 0 records the password, because it is the one reused for older
            // revisions and reopening; likewise only revision 0 counts as the document being
            // loaded.
            if (revision == 0)
                documentPassword = password;
            PdfViewer.this.openDocument(document, outline, revision, Uri.fromFile(file));
            if (revision == 0)
                onDocumentLoaded();
        }
    }

    private void askPassword(final OpenTask task)
    {
        // The first prompt asks for a password; after a failed one it says the password was wrong.
        String message = getString(task.password == null ? R.string.pdf_msg_enter_password : R.string.pdf_msg_wrong_password);
        openDialog = PasswordDialog.show(activity, new PasswordDialog.Listener()
        {
            @Override
            public void onPasswordEntered(String password)
            {
                openDialog = null;
                // A null password means the dialog was dismissed, and the viewer closes instead of
                // showing a locked document.
                if (password == null)
                {
                    exit();
                    return;
                }
                // Retries with the same file, offset and revision, plus the typed password; this
                // loops until it unlocks or the user cancels.
                BackgroundTasks.execute(new OpenTask(task.file, task.endOffset, task.revision, password));
            }
        }, null, getString(R.string.pdf_title_password), message);
    }

    /** Shows the document (revision 0: the one of the file, else an older signed revision). */
    public final void openDocument(PDFDocument document, PDFOutline outline, int revision, Uri uri)
    {
        // The placeholder is shown over the pages until switchContentView hides it.
        if (contentViewSwitcher != null)
            contentViewSwitcher.setVisibility(View.VISIBLE);
        controller.setDocument(document, outline, revision);
        // The saved page is applied once and then cleared, so later openings, such as an older
        // revision, do not jump back to it.
        if (savedState != null)
        {
            controller.goToPage(savedState.getInt("page"));
            savedState = null;
        }
        // The annotation cache is made only for the file's own revision, in sign mode, with a real
        // document.
        if (revision == 0 && isSignMode() && document != null)
            annotationCache = new QuickSign.AnnotationCache(document);
        updateMenu();
    }

    /** Opens an older revision of the document (the part of the file up to position). */
    final class OpenRevisionTask extends BackgroundTasks.DocumentTask
    {
        final long position;
        final int revision;
        PDFDocument revisionDocument;
        PDFOutline outline;

        /**
         * The revision is read from the current data file path, which afterSave points at the
         * saved file, up to position, using the password recorded for revision 0.
         */
        OpenRevisionTask(PDFDocument document, long position, int revision)
        {
            super(document);
            this.position = position;
            this.revision = revision;
        }

        @Override
        public void doInBackground() throws Exception
        {
            File cache = new File(hostActivity.getCacheDir(), "pdf");
            revisionDocument = CachedPdfDocument.openWithOffset(hostActivity, new File(documentInfo._dataFilePath), position, cache);
            if (revisionDocument.requiresPassword() && documentPassword != null)
                revisionDocument.setPassword(documentPassword);
            outline = new PDFOutline(revisionDocument);
        }

        @Override
        public void onRequestFinished(Throwable error)
        {
            // Unlike OpenTask, this has no cancellation check and no password prompt; an error is
            // shown and nothing else opens.
            if (activity == null)
                return;
            if (error != null)
                PdfDocumentController.showErrorFor(activity, error);
            else
                openDocument(revisionDocument, outline, revision, null);
        }
    }

    /** The state to come back to after another revision showed. */
    public final Bundle captureState()
    {
        // Only the current page index is captured, under the key openDocument reads.
        Bundle state = new Bundle();
        state.putInt("page", controller.getCurrentPageIndex());
        return state;
    }

    /** Hides the view shown over the pages once the current page has rendered. */
    public final void switchContentView(View placeholder, boolean animate)
    {
        // Hides the placeholder at once.
        placeholder.setVisibility(View.GONE);
    }

    // saving

    /** The document is written next through the signer (signed, secured). */
    public final void setDocumentSigner(DocumentActivity.DocumentSigner signer)
    {
        // Setting a signer starts a save right away; saveFile then consumes it.
        documentSigner = signer;
        requestSave();
    }

    public final void save()
    {
        // The editor is closed with true first, so an annotation being edited is kept in the
        // document before it is written.
        controller.closeAnnotationEditor(true);
        requestSave();
    }

    /**
     * Like save, closes the editor first, then asks the base class for a save under a new name.
     */
    public final void saveAs()
    {
        controller.closeAnnotationEditor(true);
        requestSave(-1, true);
    }

    @Override
    protected void saveFile(final File file)
    {
        // Without a document, the save is reported as failed immediately.
        final PDFDocument document = controller.getDocument();
        if (document == null)
        {
            onSaveFinished(false, false);
            return;
        }
        // The signer is taken and cleared before use, so a failing signed save does not make the
        // next save signed too.
        final DocumentActivity.DocumentSigner signer = documentSigner;
        documentSigner = null;
        if (signer != null)
        {
            signer.startSave(activity, document, file, new DocumentActivity.SaveCallback()
            {
                @Override
                public void onSaveFinished(Throwable error, boolean success)
                {
                    afterSave(file, error, success, true);
                }
            });
            return;
        }
        // The plain save embeds cached fill-and-sign annotations into the pages, then writes the
        // document to the file's absolute path.
        BackgroundTasks.execute(new BackgroundTasks.DocumentTask(document)
        {
            @Override
            public void doInBackground() throws Exception
            {
                if (annotationCache != null)
                    annotationCache.embedAnnotations();
                document.save(file.getAbsolutePath());
            }

            @Override
            public void onRequestFinished(Throwable error)
            {
                afterSave(file, error, error == null, false);
            }
        });
    }

    /**
     * A success points the data path at the saved file. A signed save (reopen) captures the page
     * and reopens the file with the known password so the signed result shows; a plain save just
     * tells the controller the current page again. The base class and the menu are told in every
     * case where the activity is still there.
     */
    private void afterSave(File file, Throwable error, boolean success, boolean reopen)
    {
        if (activity == null)
            return;
        if (error != null)
            PdfDocumentController.showErrorFor(activity, error);
        if (success)
        {
            documentInfo._dataFilePath = file.getPath();
            if (reopen)
            {
                savedState = captureState();
                BackgroundTasks.execute(new OpenTask(file, 0, 0, documentPassword));
            }
            else
                controller.onPageIndexChanged(controller.getCurrentPageIndex());
        }
        onSaveFinished(success, false);
        updateMenu();
    }

    /**
     * Prints through the platform PrintManager, with an adapter built from the open document, its
     * name and the cache folder; without a document nothing happens.
     */
    public final void print()
    {
        PDFDocument document = controller.getDocument();
        if (document == null)
            return;
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        printManager.print(getDocumentName(), new PdfPrintAdapter(activity, document, getDocumentName(), activity.getCacheDir()), null);
    }

    public final void undo()
    {
        edit(true);
    }

    public final void redo()
    {
        edit(false);
    }

    /**
     * The editor is closed before the history changes. A PDFError is shown, but the pages, the
     * controller's page state and the menu are still refreshed, so undo and redo enablement
     * follows the document.
     */
    private void edit(boolean undo)
    {
        PDFDocument document = controller.getDocument();
        if (document == null)
            return;
        controller.closeAnnotationEditor(true);
        try
        {
            if (undo)
                document.undo();
            else
                document.redo();
        }
        catch (PDFError e)
        {
            Utils.showError(activity, e);
        }
        PDFView view = controller.getPDFView();
        if (view != null)
            view.refreshPages();
        controller.onPageIndexChanged(controller.getCurrentPageIndex());
        updateMenu();
    }

    /** Closes the viewer (its activity). */
    public final void exit()
    {
        if (activity != null)
            activity.finish();
    }

    // annotations

    public final boolean isSignMode()
    {
        // True only when an activity is attached and its intent's module extra equals "Fill"; a
        // missing extra gives false.
        return activity != null && "Fill".equals(activity.getIntent().getStringExtra("flurry_analytics_module"));
    }

    /** Adds an annotation of the class at the point of the page view (a note or free text from the menu at a point). */
    public final void addAnnotation(Class<? extends Annotation> type, int x, int y)
    {
        // With no page view there is nowhere to place the annotation.
        final PDFView view = controller.getPDFView();
        if (view == null)
            return;
        // Copied into final locals for the anonymous action.
        final Class<? extends Annotation> annotationClass = type;
        final int px = x, py = y;
        runAnnotationAction(new AnnotationAction(type)
        {
            @Override
            public void run()
            {
                // The author is the signed-in account's user name, with "" as the default.
                view.createAnnotation(annotationClass, px, py, com.dalnevia.office.account.AccountInfo.getUserName(""));
            }
        }, true);
    }

    /** Runs the action where the document lets annotations be changed (a password may be asked for). */
    public final void runAnnotationAction(AnnotationAction action, boolean closeEditor)
    {
        // Nothing runs without a document. The controller runs the action only once annotation
        // changes are permitted, which may first ask for a password.
        if (controller.getDocument() == null)
            return;
        if (closeEditor)
            controller.closeAnnotationEditor(true);
        controller.runIfPermitted(PDFDocument.PDFPermission.ANNOTS_MODIFY, action, null);
    }

    /** Waits for the user to place (or draw) an annotation of the menu command's kind. */
    private void startAnnotationCreation(int menuId)
    {
        // The map yields null for ids it lacks; onMenuItemSelected passes only ids it contains.
        final Class<? extends Annotation> type = annotationClassesById.get(menuId);
        final PDFView view = controller.getPDFView();
        if (view == null)
            return;
        if (type == StampAnnotation.class)
        {
            QuickSign.showQuickSignPopup(controller, contentView, null, null);
            return;
        }
        if (type == SoundAnnotation.class)
        {
            // With the microphone permission already granted, placement starts now; otherwise the
            // permission is requested with request code 0 and this call ends.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED)
                startRecording();
            else
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }
        // Highlight, strike-out and underline apply straight to an existing text selection,
        // without closing the editor; with no selection they fall through to interactive creation.
        if (HighlightAnnotation.class == type || StrikeOutAnnotation.class == type || UnderlineAnnotation.class == type)
        {
            if (view.getTextSelectionView() != null)
            {
                runAnnotationAction(controller.new MarkupAnnotationAction(type.asSubclass(com.fenlerel.pdf.annotation.TextMarkupAnnotation.class)), false);
                return;
            }
        }
        runAnnotationAction(new AnnotationAction(type)
        {
            @Override
            public void run()
            {
                view.startAnnotationCreation(type, com.dalnevia.office.account.AccountInfo.getUserName(""));
            }
        }, true);
    }

    /**
     * Pastes through the controller's annotation manager when there is one; a PDFError is shown,
     * and the menu is refreshed either way.
     */
    public final void pasteAnnotation(PDFView view, PDFPoint point)
    {
        try
        {
            if (controller.getAnnotationManager() != null)
                controller.getAnnotationManager().paste(view, point);
        }
        catch (PDFError e)
        {
            Utils.showError(activity, e);
        }
        updateMenu();
    }

    /** Whether there is something to paste (an annotation, or text into an edited text). */
    public final boolean canPaste()
    {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // True when the system clipboard holds any clip or the annotation manager holds copied
        // items.
        return clipboard.hasPrimaryClip() || (controller.getAnnotationManager() != null && !controller.getAnnotationManager().items.isEmpty());
    }

    public final void copy()
    {
        // While text is edited, its own copy command gets the first try; if it does not take it,
        // the selected page text is extracted.
        if (textEditing && editedTextCommand(android.R.id.copy))
            return;
        controller.extractSelectedText(false, null);
    }

    public final void cut()
    {
        // Cut works only on edited text.
        editedTextCommand(android.R.id.cut);
    }

    public final void paste()
    {
        // Without edited text taking the paste, an annotation is pasted at the view's centre, for
        // example (540, 960) in a 1080 by 1920 view.
        if (editedTextCommand(android.R.id.paste))
            return;
        PDFView view = controller.getPDFView();
        if (view != null)
            pasteAnnotation(view, new PDFPoint(view.getWidth() / 2f, view.getHeight() / 2f));
    }

    private boolean editedTextCommand(int id)
    {
        PDFView view = controller.getPDFView();
        AnnotationEditor editor = view != null ? view.getAnnotationEditor() : null;
        // Every step of the chain is null-checked; the result is whether the text editor performed
        // the action.
        return editor != null && editor.getAnnotationView() != null && editor.getAnnotationView().getTextEditor() != null
                && editor.getAnnotationView().getTextEditor().performAction(id, false);
    }

    public final void prepareAnnotationEditing()
    {
        hideActiveToolbar();
    }

    public final void setTextEditing(boolean editing)
    {
        textEditing = editing;
        updateMenu();
    }

    public final boolean isTextEditMode()
    {
        return textEditing;
    }

    public final boolean isAutoFitEnabled()
    {
        // Fitting is always on.
        return true;
    }

    public final void hideActiveToolbar()
    {
        if (activeToolbar != null)
            activeToolbar.hide();
        activeToolbar = null;
    }

    public final void onAnnotationEditorChanged(AnnotationEditor editor)
    {
        updateAnnotationPopup(editor);
    }

    /** Moves the annotation popup along with the editor; false without one. */
    public final boolean updateAnnotationPopup(AnnotationEditor editor)
    {
        // Without a showing annotation popup there is nothing to move.
        if (controller.annotationPopup == null || !controller.annotationPopup.isShowing())
            return false;
        controller.annotationPopup.update(editor);
        return true;
    }

    public final boolean updateTextSelectionPopup(SelectionOverlay selection)
    {
        if (selection == null)
            return false;
        // Repositions the selection's popup with 0 as its argument.
        selection.updatePopupPosition(0);
        return true;
    }

    public final void updateGraphicsSelectionPopup(GraphicsSelectionView view)
    {
        // A null view means the graphics selection is gone, so its context menu is dismissed.
        if (view == null)
            controller.dismissContextMenu();
    }

    public final boolean setDragState(View anchor, MSDragShadowBuilder.State state)
    {
        // Always reports that the drag state was accepted.
        return true;
    }

    /** The microphone may be used: a sound annotation is placed next (its recording starts then). */
    public final void startRecording()
    {
        // Reached once the microphone may be used; placing the sound annotation goes through the
        // same permission-checked path as the other annotations.
        final PDFView view = controller.getPDFView();
        if (view == null)
            return;
        runAnnotationAction(new AnnotationAction(SoundAnnotation.class)
        {
            @Override
            public void run()
            {
                view.startAnnotationCreation(SoundAnnotation.class, com.dalnevia.office.account.AccountInfo.getUserName(""));
            }
        }, true);
    }

    public final ActionMode startActionMode(ActionMode.Callback callback, String title)
    {
        // The activity must be an AppCompatActivity. The title is set only when a mode started and
        // a title was given.
        ActionMode mode = ((AppCompatActivity) activity).startSupportActionMode(callback);
        if (mode != null && title != null)
            mode.setTitle(title);
        return mode;
    }

    public final AppCompatActivity getActionBarHost()
    {
        return (AppCompatActivity) activity;
    }

    public final String getCurrentFolder()
    {
        // The folder's URI as text, or null when the folder has none.
        return documentInfo._dir.uri != null ? documentInfo._dir.uri.toString() : null;
    }

    public final void setDocumentFonts(List<String> fonts)
    {
        documentFonts = fonts;
    }

    // toolbars and menus

    public final ToolbarController getToolbarController()
    {
        // Made on first use and kept.
        if (toolbarController == null)
            toolbarController = new ToolbarController(this);
        return toolbarController;
    }

    public final ToolbarsLayout getToolbarsLayout()
    {
        if (toolbarsLayout == null)
            toolbarsLayout = new ToolbarsLayout(this);
        return toolbarsLayout;
    }

    /** The toolbar whose menu holds the viewer's commands. */
    public final android.support.v7.widget.Toolbar getToolbar()
    {
        android.support.v7.widget.Toolbar toolbar = getTwoRowToolbar();
        // The redo item serves as the sign that the viewer's menu is already in the toolbar, so it
        // is inflated there only once.
        if (toolbar != null && toolbar.getMenu().findItem(R.id.menu_redo) == null)
            new MenuInflater(activity).inflate(R.menu.pdf_viewer_menu, toolbar.getMenu());
        return toolbar;
    }

    /** The ribbon as a view that takes the keyboard's focus. */
    public final RibbonView getRibbonView()
    {
        // A new, stateless object on each call.
        return new RibbonView();
    }

    /** The ribbon for the keyboard: focus moves to its first item. */
    public final class RibbonView
    {
        public void takeFocus()
        {
            View toolbar = getTwoRowToolbar();
            if (toolbar != null)
                toolbar.requestFocus();
        }
    }

    public final void refreshToolbar()
    {
        updateMenu();
    }

    public final void refreshUi(int what)
    {
        updateMenu();
    }

    /** The commands' states follow the document and the editor. */
    public final void updateMenu()
    {
        // Invalidates the activity's options menu and also prepares the two-row toolbar's menu
        // directly, so both show the same states.
        if (activity == null)
            return;
        activity.supportInvalidateOptionsMenu();
        android.support.v7.widget.Toolbar toolbar = getToolbar();
        if (toolbar != null)
            onPrepareOptionsMenu(toolbar.getMenu());
    }

    public final void updateViewModeMenu()
    {
        updateMenu();
    }

    public final void onViewModeChanged()
    {
        getToolbarController().setFullscreen(false);
    }

    public final void setSearchActive(boolean active)
    {
        searchActive = active;
    }

    public final void setSearchProgressVisible(boolean visible)
    {
        if (searchProgress != null)
            searchProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void showZoomDialog()
    {
        // The chosen label is turned into a zoom factor, for example "125" gives 1.25f.
        final String[] zooms = {"50", "75", "100", "125", "150", "200", "300", "400"};
        new AlertDialog.Builder(activity).setTitle(R.string.pdf_menuitem_zoom).setItems(zooms, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                controller.setZoom(Integer.parseInt(zooms[which]) / 100f);
            }
        }).show();
    }

    public final void showHelp()
    {
        Utils.showMessage(activity, getString(R.string.pdf_help_text));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.pdf_viewer_menu, menu);
        this.menu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The open flag short-circuits, so undo, redo, paste and night mode are never asked of a
        // missing document.
        PDFDocument document = controller.getDocument();
        boolean open = document != null;
        setEnabled(menu, R.id.menu_undo, open && document.canUndo());
        setEnabled(menu, R.id.menu_redo, open && document.canRedo());
        setEnabled(menu, R.id.menu_save, open);
        setEnabled(menu, R.id.menu_save_as, open);
        setEnabled(menu, R.id.menu_print, open);
        setEnabled(menu, R.id.menu_paste, open && canPaste());
        MenuItem night = menu.findItem(R.id.menu_night_mode);
        if (night != null)
            night.setChecked(open && controller.isNightMode());
    }

    private static void setEnabled(Menu menu, int id, boolean enabled)
    {
        MenuItem item = menu.findItem(id);
        if (item != null)
            item.setEnabled(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Commands not handled here go to the base fragment.
        return onMenuItemSelected(item, null) || super.onOptionsItemSelected(item);
    }

    /** Runs the command of the menu item (view: the view it was picked in, or null). */
    public final boolean onMenuItemSelected(MenuItem item, View view)
    {
        int id = item.getItemId();
        PDFDocument document = controller.getDocument();
        // Without a document, only the thumbnails toggle may run.
        if (document == null && id != R.id.menu_thumbnails)
            return false;
        // Annotation commands return before the menu refresh at the end of this method.
        if (annotationClassesById.containsKey(id))
        {
            startAnnotationCreation(id);
            return true;
        }
        if (id == R.id.menu_save)
            save();
        else if (id == R.id.menu_save_as)
            saveAs();
        else if (id == R.id.menu_print)
            print();
        else if (id == R.id.menu_undo)
            undo();
        else if (id == R.id.menu_redo)
            redo();
        else if (id == R.id.menu_search)
            controller.showSearch();
        else if (id == R.id.menu_go_to_page)
            controller.showGoToPageDialog();
        else if (id == R.id.menu_copy)
            copy();
        else if (id == R.id.menu_paste)
            paste();
        else if (id == R.id.menu_night_mode)
            controller.setNightMode(!controller.isNightMode());
        else if (id == R.id.menu_view_continuous)
            controller.setViewMode(DocumentAdapter.EViewMode.CONTINUOUS);
        else if (id == R.id.menu_view_single)
            controller.setViewMode(DocumentAdapter.EViewMode.SINGLE_PAGE);
        else if (id == R.id.menu_view_double)
            controller.setViewMode(DocumentAdapter.EViewMode.DOUBLE_PAGE);
        else if (id == R.id.menu_view_double_title)
            controller.setViewMode(DocumentAdapter.EViewMode.DOUBLE_PAGE_WITH_TITLE);
        else if (id == R.id.menu_view_reflow)
            controller.setViewMode(DocumentAdapter.EViewMode.REFLOW);
        else if (id == R.id.menu_zoom)
            showZoomDialog();
        else if (id == R.id.menu_fit_width)
            controller.fitWidthZoom();
        else if (id == R.id.menu_thumbnails)
            thumbnailsPanel.setOpen(!thumbnailsPanel.isOpen);
        else if (id == R.id.menu_outline)
            showSidePanel(new OutlineFragmentWrapper());
        else if (id == R.id.menu_comments)
            showSidePanel(new CommentsListFragmentWrapper());
        else if (id == R.id.menu_signatures)
            new com.fenlerel.pdf.ui.SignaturesListFragment().show(activity.getSupportFragmentManager(), "SIGNATURES_LIST");
        else if (id == R.id.menu_signature_profiles)
            new SignatureProfilesFragment().show(activity.getSupportFragmentManager(), "SIGNATURE_PROFILES");
        else if (id == R.id.menu_sign)
        {
            // signed without a visible field: the document gets an invisible signature field
            com.fenlerel.pdf.ui.SignatureAddDialog sign = new com.fenlerel.pdf.ui.SignatureAddDialog();
            Bundle args = new Bundle();
            // The signature type is passed in its persistent integer form, under the key the
            // dialog reads.
            args.putInt("SIG_PROFILE_SIG_TYPE", com.fenlerel.pdf.signatures.PDFSignatureConstants.SigType.APPROVAL.toPersistent());
            sign.setArguments(args);
            sign.show(activity.getSupportFragmentManager(), "SIGN");
        }
        else if (id == R.id.menu_security)
            controller.runIfPermitted(PDFDocument.PDFPermission.SECURITY_CHANGE, new Runnable()
            {
                @Override
                public void run()
                {
                    SecurityFragmentWrapper security = new SecurityFragmentWrapper();
                    security.callback = controller;
                    security.show(activity.getSupportFragmentManager(), "SECURITY");
                }
            }, null);
        else if (id == R.id.menu_opacity || id == R.id.menu_thickness || id == R.id.menu_line_endings)
            showPropertyDialog(id);
        else
            return false;
        // Each command handled by the chain above refreshes the menu states.
        updateMenu();
        return true;
    }

    /**
     * Needs an editor holding an annotation; each dialog starts from that annotation's current
     * value and reports to the controller.
     */
    private void showPropertyDialog(int id)
    {
        PDFView view = controller.getPDFView();
        AnnotationEditor editor = view != null ? view.getAnnotationEditor() : null;
        if (editor == null || editor.getAnnotation() == null)
            return;
        if (id == R.id.menu_opacity)
        {
            OpacityDialog dialog = new OpacityDialog();
            // The colour is made fully opaque, because opacity is passed separately.
            dialog.setBaseColor(editor.getColor() | 0xff000000, editor.getOpacity());
            dialog.listener = controller;
            dialog.show(activity.getSupportFragmentManager(), "OPACITY");
        }
        else if (id == R.id.menu_thickness)
        {
            ThicknessDialog dialog = new ThicknessDialog();
            dialog.setWidth(editor.getBorderWidth());
            dialog.listener = controller;
            dialog.show(activity.getSupportFragmentManager(), "THICKNESS");
        }
        else
        {
            LineEndingDialog dialog = new LineEndingDialog();
            dialog.setLineEndings(editor.getLineEnding1(), editor.getLineEnding2());
            dialog.listener = controller;
            dialog.show(activity.getSupportFragmentManager(), "LINE_ENDINGS");
        }
    }

    /** The panel of the outline and comments, moved into the host's right drawer. */
    private View sidePanel;

    /** Shows a list (outline, comments) in the drawer at the end of the screen. */
    private void showSidePanel(android.support.v4.app.Fragment fragment)
    {
        // On the first call the panel is taken out of its layout parent, kept in sidePanel and
        // given a drawer listener; later calls reuse it, so only one listener is ever added.
        boolean attached = sidePanel != null;
        if (!attached)
        {
            sidePanel = contentView.findViewById(R.id.pdf_side_panel);
            ((ViewGroup) sidePanel.getParent()).removeView(sidePanel);
            sidePanel.setVisibility(View.VISIBLE);
            getDrawerLayout().addDrawerListener(new android.support.v4.widget.DrawerLayout.SimpleDrawerListener()
            {
                @Override
                public void onDrawerClosed(View view)
                {
                    drawer.opened = false;
                }
            });
        }
        // The panel goes into the host's right drawer, unlocked, filling the drawer's width, and
        // the requested list replaces whatever list it held.
        showInRightDrawer(sidePanel, android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED);
        sidePanel.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getChildFragmentManager().beginTransaction().replace(R.id.pdf_side_panel, fragment).commitAllowingStateLoss();
        // a drawer just added slides from where it is first laid out: it opens at once
        getDrawerLayout().openDrawer(Gravity.END, attached);
        // Recorded as open; the drawer listener resets it when the drawer closes.
        drawer.opened = true;
    }

    // go to page

    @Override
    public void onPageSelected(int page)
    {
        // Page numbers from the go-to-page dialog are passed straight to the controller.
        controller.goToPage(page);
    }

    @Override
    public int pageForLabel(String label)
    {
        PDFDocument document = controller.getDocument();
        // A linear search that returns the first page whose label matches, or -1 when none does or
        // there is no document.
        for (int i = 0; document != null && i < document.pageCount(); i++)
            if (label.equals(controller.getPageLabel(i)))
                return i;
        return -1;
    }

    @Override
    public String labelForPage(int page)
    {
        return controller.getPageLabel(page);
    }

    @Override
    public void onDestroy()
    {
        // The controller is told the document closed and then drops it.
        controller.notifyDocumentClosed();
        controller.setDocument(null, null, 0);
        // a thumbnail cache update still pending finds no list to fill
        if (contentView != null)
            ((RecyclerView) contentView.findViewById(R.id.pdf_thumbnails)).setAdapter(null);
        // Unregisters only when the activity still points at this controller, so callbacks that
        // something else registered are left in place.
        if (activity != null && activity.callbacks == controller)
            activity.callbacks = null;
        super.onDestroy();
    }

    /** The signature profiles list: a profile opens in the signature profile editor. */
    public static class SignatureProfilesFragment extends com.fenlerel.pdf.ui.SignatureProfilesListFragment
    {
        /**
         * Opens the editor for the chosen profile, passing its signature type in persistent form
         * and its id as arguments.
         */
        @Override
        public void openProfile(com.fenlerel.pdf.signatures.PDFSignatureConstants.SigType sigType, long profileId)
        {
            com.fenlerel.pdf.ui.SignatureEditFragment editor = new com.fenlerel.pdf.ui.SignatureEditFragment();
            Bundle args = new Bundle();
            args.putInt("SIG_PROFILE_SIG_TYPE", sigType.toPersistent());
            args.putLong("SIG_PROFILE_ID", profileId);
            editor.setArguments(args);
            editor.show(getFragmentManager(), "SIGNATURE_PROFILE_EDIT");
        }
    }
}
