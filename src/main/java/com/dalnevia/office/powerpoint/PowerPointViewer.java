/*
 * Hosts the presentation editor inside the host's two-row fragment. On open it copies a blank
 * template or takes the given path, then picks a loader by the recognized format inside a per-open
 * temp-file set. It asks for passwords through a latch that blocks the loader thread until a
 * dialog on the main thread answers. Once loaded, onLoaded binds the presentation to the slide
 * view, thumbnail cache, slides pane, hit finder, spell checker and notes formatter. Later changes
 * are posted to a main-thread handler, which refreshes those views and the menu. Saving runs on
 * its own thread while holding the presentation's monitor and posts the result back.
 */
package com.dalnevia.office.powerpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintManager;
import android.text.Spannable;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFiles;
import com.dalnevia.office.CallbacksActivity;
import com.dalnevia.office.documentLoader.LoadCallback;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.pdf.PageView;
import com.dalnevia.office.pdfExport.PdfExportListener;
import com.dalnevia.office.pdfExport.PdfExportTask;
import com.dalnevia.office.powerpoint.animations.SlideAnimator;
import com.dalnevia.office.powerpoint.commands.CreateNotesCommand;
import com.dalnevia.office.powerpoint.fontsize.FontSizeSelector;
import com.dalnevia.office.powerpoint.formats.Recognizer;
import com.dalnevia.office.powerpoint.formats.drawml.OdpLoader;
import com.dalnevia.office.powerpoint.formats.encrypted.EncryptedPptxLoader;
import com.dalnevia.office.powerpoint.loader.DocumentLoaderBase;
import com.dalnevia.office.powerpoint.loader.ExportListener;
import com.dalnevia.office.powerpoint.loader.PowerPointDocumentLoader;
import com.dalnevia.office.powerpoint.pdfExport.PrintToPdfAdapter;
import com.dalnevia.office.powerpoint.pdfExport.SlidesPdfExporter;
import com.dalnevia.office.powerpoint.save.SaveTask;
import com.dalnevia.office.powerpoint.save.ppt.PptSaver;
import com.dalnevia.office.powerpoint.save.pptx.PptxExporter;
import com.dalnevia.office.powerpoint.search.SearchResultListener;
import com.dalnevia.office.powerpoint.slideshowshare.CastPresentationController;
import com.dalnevia.office.powerpoint.thumbnails.SlidesPane;
import com.dalnevia.office.powerpoint.thumbnails.ThumbnailCache;
import com.dalnevia.office.powerpoint.transfer.DragSelection;
import com.dalnevia.office.powerpoint.ui.ContextMenuEditText;
import com.dalnevia.office.spellcheck.PowerPointSpellChecker;
import com.dalnevia.office.ui.TwoRowFragment;
import com.dalnevia.office.ui.controls.edit.EditModeController;
import com.dalnevia.office.ui.presenter.base.ContentPresenter;
import com.dalnevia.office.ui.ribbon.controller.RibbonController;
import com.dalnevia.office.util.SearchResultInfo;
import com.fenlerel.pptx.loader.PptxLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * The presentation module's editor: the slide view with its editors of shapes and text, the
 * slides pane (thumbnails), the notes, the outline, find, the slide show, undo and redo, save and
 * save as (ppt, pptx), export to PDF and print. It opens the file the host hands it (ppt, pptx, odp,
 * their encrypted forms) or a new presentation.
 */
public class PowerPointViewer extends TwoRowFragment<PowerPointViewer.Presenter>
        implements SlideViewV2.TouchEventListener, SlideViewV2.ModeChangeListener, SlideViewV2.RenderCallback,
        SlideAnimator.NavigationListener, SlideShow.ShapeListener, PageView.PageListener, SearchResultListener, ThumbnailCache.Listener,
        PrintToPdfAdapter.PrintHost
{
    /** The host's events for the editor's content. */
    public static final class Presenter implements ContentPresenter
    {
        /**
         * Each host event is a no-op and isSyncNeeded returns false, so this presenter never gives
         * the host anything to sync.
         */
        @Override public void onResume() { }
        @Override public void onDestroy() { }
        @Override public void onVisibleAgain() { }
        @Override public void onMultiWindowModeChanged(boolean inMultiWindowMode) { }
        @Override public void onOverlayClosed() { }
        @Override public boolean isSyncNeeded() { return false; }
        @Override public void sync() { }
    }

    /** Hides the keyboard of the text being edited. */
    public final class KeyboardHelper
    {
        public void hideKeyboard()
        {
            // getView is null before the content view exists and after it is destroyed, so the
            // keyboard is only hidden while the editor has a window.
            View view = getView();
            // The service is looked up through the application context, which does not depend on
            // the fragment still being attached.
            InputMethodManager manager = (InputMethodManager) AppContext.get().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null && manager != null)
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The gestures over the whole editor (the text selection's double tap). */
    public final class GestureHandler
    {
        public void cancel()
        {
            // Removing the detector stops the editor view from reporting the text selection's
            // gestures until a detector is attached again.
            getEditorView().setGestureDetector(null);
        }
    }

    /** Starts editing the text of the selected shape. */
    public final class EditActions
    {
        public void startEditing()
        {
            // With no slide view or no shape editor this does nothing.
            ShapeEditorView editor = slideView != null ? slideView.shapeEditor : null;
            if (editor != null)
                editor.enterEditMode();
        }
    }

    private static final int DIALOG_GOTO_SLIDE = 1;

    /**
     * Null until onLoaded runs; most commands below check it or hasSlides first and do nothing
     * while it is null.
     */
    public SlideShow document;
    /**
     * Replaced by a PowerPointTextSelectionMode while text selection is on. isTextSelectionMode
     * tests this field's runtime type, and the options menu is filled and prepared through
     * whichever finder it holds.
     */
    public ShapeHitFinder shapeHitFinder;
    public PowerPointSpellChecker spellChecker;
    public FontSizeSelector fontSizeSelector;
    /**
     * True from startSlideShow until stopSlideShow. While it is set, editing is locked, drags are
     * refused, focus targets the animator, and back or Escape end the show first.
     */
    public boolean slideShowMode;
    /** Editing is on (shapes and text can change). */
    public boolean editing = true;
    /** Touches on the slide select nothing (a slide show being prepared). */
    public boolean touchLocked;
    public final KeyboardHelper keyboardHelper = new KeyboardHelper();
    public final GestureHandler gestureHandler = new GestureHandler();
    public DragController.Host dragHost;

    private final EditActions editActions = new EditActions();
    private final EditModeController editModeController = new EditModeController();
    /**
     * Main-looper handler: loader callbacks, the shape listener, save results, PDF export
     * callbacks and print callbacks post through it, so their view work runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerPointRelativeLayoutWrapper root;
    private SlideViewV2 slideView;
    private ViewGroup slideContainer;
    private SlidesPane slidesPane;
    private ContextMenuEditText notesView;
    private TextFormatter notesFormatter;
    private View searchBar;
    private EditText searchText;
    private OutlineScrollView outlineView;
    private OutlineEditText outlineText;
    private View slideShowContainer;
    private SlideAnimator slideAnimator;
    private RibbonController ribbon;
    private ThumbnailCache thumbnails;
    private TempFileFactory tempFiles;
    /**
     * Kept so onDestroy can flag it cancelled and Finished can take the presentation from it.
     */
    private DocumentLoaderBase<?> loader;
    private boolean outlineMode;
    /**
     * Mirrors the slide show's auto play; onAutoPlayChanged and setPaused write it and isAnimating
     * reads it.
     */
    private boolean animating;
    /**
     * Set while a print run renders; finishExport detaches and clears it.
     */
    private SlidesPdfExporter printExporter;
    /**
     * Latch of the pending password prompt. It is volatile because the loader thread writes it and
     * onDestroy reads it on the main thread, counting it down so the loader is not left waiting.
     */
    private volatile CountDownLatch passwordAnswer;

    /** Pixels for density-independent pixels on this device. */
    public static int dpToPx(float dp)
    {
        // Rounds to the nearest pixel: 16 dp at a density of 2.75 gives 44 px.
        return Math.round(dp * AppContext.get().getResources().getDisplayMetrics().density);
    }

    // --- the host

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before any view or loader in this fragment calls PowerPointContext.get().
        PowerPointContext.init();
        // Lets the fragment add its items to the options menu handled below.
        setHasOptionsMenu(true);
    }

    @Override
    public String getFileTypeName()
    {
        return "PowerPoint";
    }

    @Override
    public Presenter createPresenter()
    {
        return new Presenter();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
    {
        // Inflated without attaching to the group; the returned root is handed back to the host.
        root = (PowerPointRelativeLayoutWrapper) inflater.inflate(R.layout.pp_viewer, group, false);
        root.setPowerPointViewer(this);
        slideContainer = (ViewGroup) root.findViewById(R.id.pp_slide_container);
        slideView = (SlideViewV2) root.findViewById(R.id.pp_slide_view);
        slidesPane = (SlidesPane) root.findViewById(R.id.pp_slides_pane);
        notesView = (ContextMenuEditText) root.findViewById(R.id.pp_notes);
        searchBar = root.findViewById(R.id.pp_search_bar);
        searchText = (EditText) root.findViewById(R.id.pp_search_text);
        outlineView = (OutlineScrollView) root.findViewById(R.id.pp_outline);
        outlineText = (OutlineEditText) root.findViewById(R.id.pp_outline_text);
        slideShowContainer = root.findViewById(R.id.pp_slideshow);
        slideAnimator = (SlideAnimator) root.findViewById(R.id.pp_slide_animator);
        ribbon = new RibbonController(searchBar);
        // Page changes of the slide view arrive at onPageChanged.
        slideView.setPageListener(this);
        slidesPane.setOnSlideClickListener(new SlidesPane.OnSlideClickListener()
        {
            @Override
            public void onSlideClick(int index)
            {
                // The pane reports 0-based indexes; showSlide ignores one out of range.
                showSlide(index);
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Any editor action on the find field, such as the keyboard's search key, searches
                // forward.
                search(true);
                return true;
            }
        });
        searchText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter is consumed on both the down and the up event, so it never reaches the
                // field as a line break. Only the down event searches, and Shift+Enter searches
                // backward.
                if (keyCode != KeyEvent.KEYCODE_ENTER)
                    return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    search(!event.isShiftPressed());
                return true;
            }
        });
        root.findViewById(R.id.pp_search_next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                search(true);
            }
        });
        root.findViewById(R.id.pp_search_prev).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                search(false);
            }
        });
        root.findViewById(R.id.pp_search_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideSearch();
            }
        });
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The back and key callbacks are registered only while the fragment is resumed; onPause
        // takes them away again.
        if (activity != null)
            activity.callbacks = activityEvents;
    }

    @Override
    public void onPause()
    {
        // Cleared only if they are still this editor's callbacks, so another fragment that
        // registered since keeps its own.
        if (activity != null && activity.callbacks == activityEvents)
            activity.callbacks = null;
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // With the flag set, the loader's Canceled callback returns early instead of finishing the
        // activity.
        if (loader != null)
            loader.cancelled = true;
        // Read once into a local because the field is volatile. Counting down releases a loader
        // thread blocked in providePassword, which then returns the still-null password.
        CountDownLatch pending = passwordAnswer;
        if (pending != null)
            pending.countDown();
        if (slideAnimator != null)
            slideAnimator.release();
        if (slideView != null)
            slideView.releaseDocument();
        // Undoes the assignment made in onLoaded.
        if (document != null)
            document.o = null;
        super.onDestroy();
    }

    // --- opening

    /** Opens the file at the path, or a new presentation (null). */
    @Override
    protected void openDocument(String path)
    {
        // Each open gets its own temp-file set, named with the current nanosecond clock so
        // successive opens get distinct names. The blank template, the loaders, the exporters and
        // the savers all write into it.
        tempFiles = TempFiles.create("pp" + System.nanoTime());
        try
        {
            // A null path means a new presentation, which starts from a copy of the blank template
            // in the temp files.
            if (path == null)
                path = blankTemplate();
            startLoader(path);
        }
        catch (Exception e)
        {
            // A failed template copy and an unrecognized file are reported the same way as a
            // loader error, and the activity closes after the report.
            onLoadFailed(e);
        }
    }

    /** The blank presentation a new presentation starts from, copied out of the module's assets. */
    private String blankTemplate() throws IOException
    {
        File file = tempFiles.createTempFile("new.ppt");
        // The template is read through the shared document source's assets.
        InputStream in = PowerPointContext.get().getAsset("templates/blank.ppt");
        OutputStream out = new FileOutputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        finally
        {
            in.close();
            out.close();
        }
        return file.getPath();
    }

    private void startLoader(String path) throws IOException
    {
        final LoaderListener listener = new LoaderListener();
        // Loaders that take a Uri get a file Uri of the same path.
        Uri uri = Uri.fromFile(new File(path));
        PowerPointContext source = PowerPointContext.get();
        // Each recognized format picks its loader. Encrypted ppt uses the same loader as plain
        // ppt, with true passed instead of false.
        switch (Recognizer.recognize(path))
        {
            case PPTX:
                loader = new PptxLoader(path, tempFiles, source, listener);
                break;
            case PASSWORD_PROTECTED_PPTX:
                loader = new EncryptedPptxLoader(uri, source, tempFiles, listener);
                break;
            case PPT:
                // The file is opened read-only and handed to the loader.
                loader = new PowerPointDocumentLoader(new RandomAccessFile(path, "r"), false, tempFiles, listener);
                break;
            case PASSWORD_PROTECTED_PPT:
                loader = new PowerPointDocumentLoader(new RandomAccessFile(path, "r"), true, tempFiles, listener);
                break;
            case ODP:
                loader = new OdpLoader(uri, tempFiles, source, listener);
                break;
            default:
                // Any other result throws, and openDocument turns it into the error report.
                throw new IOException("Not a presentation: " + path);
        }
        // From here on, results arrive through the listener's callbacks on the loader's thread,
        // and those callbacks post to the handler.
        loader.start();
    }

    /** Hears the loader (on its thread) and asks for a password on the main thread. */
    private final class LoaderListener implements ExportListener
    {
        @Override
        public String providePassword()
        {
            // Runs on the loader thread. It posts the dialog to the main thread and blocks on a
            // one-count latch until OK, Cancel, a back-press dismissal or onDestroy counts it
            // down. The one-element array carries the answer across the threads.
            final String[] password = new String[1];
            final CountDownLatch answered = new CountDownLatch(1);
            // Published so onDestroy can release this wait.
            passwordAnswer = answered;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    askPassword(password, answered);
                }
            });
            try
            {
                answered.await();
            }
            catch (InterruptedException e)
            {
                // Being interrupted while waiting counts as no password.
                return null;
            }
            // Null unless OK was pressed. The countDown in the OK handler happens-before await
            // returns, so the password written there is visible here.
            return password[0];
        }

        @Override
        public void NotifyProgress(int progress)
        {
        }

        @Override
        public void Finished()
        {
            // The presentation is taken from the loader on the loader's thread and passed into the
            // posted task, so onLoaded receives that exact object.
            final SlideShow presentation = loader.getPresentation();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onLoaded(presentation);
                }
            });
        }

        @Override
        public void Error(final Throwable e)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // onLoadFailed shows the report and finishes the activity once the report is
                    // dismissed.
                    onLoadFailed(e);
                }
            });
        }

        @Override
        public void Canceled()
        {
            // the user gave no password: nothing can be shown, the editor closes (not when it stopped the loader itself)
            if (loader.cancelled)
                return;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // By the time the post runs, the activity may already be gone or finishing.
                    if (activity != null && !activity.isFinishing())
                        activity.finish();
                }
            });
        }
    }

    private void askPassword(final String[] password, final CountDownLatch answered)
    {
        // Without an activity to host the dialog, the latch is released at once so the loader
        // thread does not block forever; the password stays null.
        if (activity == null || activity.isFinishing())
        {
            answered.countDown();
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_password, null);
        final EditText field = (EditText) view.findViewById(R.id.password);
        new AlertDialog.Builder(activity).setView(view).setTitle(R.string.pp_enter_password)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only OK writes the password. An empty field gives an empty string, not
                        // null.
                        password[0] = field.getText().toString();
                        answered.countDown();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel releases the loader with a null password.
                        answered.countDown();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back or a touch outside the dialog cancels it, and that also releases
                        // the waiting loader with no password.
                        answered.countDown();
                    }
                })
                .show();
    }

    private void onLoadFailed(Throwable e)
    {
        // Nothing is shown once the activity is gone or finishing.
        if (activity == null || activity.isFinishing())
            return;
        // The activity finishes when the report is dismissed, so a failed open ends the editor
        // rather than leaving it empty.
        ErrorReporter.report(activity, e, new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (activity != null)
                    activity.finish();
            }
        });
    }

    /** The presentation is read: the views show it. */
    void onLoaded(SlideShow presentation)
    {
        // A load that completes after the activity or view went away is dropped.
        if (activity == null || slideView == null)
            return;
        document = presentation;
        // A presentation without slides gets one before anything binds to it, so the slide view
        // and the pane have a slide to show.
        if (document._slides.isEmpty())
            addFirstSlide();
        document.o = this;
        // One cache serves both the slide view and the slides pane; its ready callbacks come to
        // onThumbnailReady.
        thumbnails = new ThumbnailCache(document, 0.2f);
        thumbnails.setListener(this);
        slideView.openDocument(document, thumbnails, this, this);
        slideView.setOnModeChangedListener(this);
        slideView.setOnTouchEventListener(this);
        // The hit finder starts in its shape-selecting form; enterTextSelection replaces it later.
        shapeHitFinder = new ShapeHitFinder(this);
        spellChecker = new PowerPointSpellChecker(activity);
        fontSizeSelector = new FontSizeSelector(slideView.getTextFormatter());
        // The notes get their own formatter, separate from the slide view's text formatter.
        notesFormatter = new TextFormatter(document, this);
        notesView.document = document;
        slidesPane.setThumbnails(document, thumbnails);
        // Editing is requested only when the document is not read-only, and the field is then read
        // back from the controller so both agree. Example: with editing true on a read-only file,
        // setEditMode(false) runs and editing becomes false.
        editModeController.setEditMode(editing && !isReadOnly());
        editing = editModeController.editMode;
        // showNotes returns early while notesFormatter is null, so it can only bind the notes from
        // this point on.
        showNotes();
        onDocumentLoaded();
        // the slide takes the keys once the host's views settled
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Skipped if a slide show has started in the meantime, so focus stays on the
                // animator.
                if (slideView != null && !slideShowMode)
                    slideView.requestFocus();
            }
        });
        invalidateMenu();
    }

    /** A presentation without slides (the blank template) gets a first, empty slide. */
    private void addFirstSlide()
    {
        Slide slide = new Slide(null, 256, 1);
        // The new slide takes the first master. A presentation with no master gets a fresh one
        // added first, so in both branches the slide ends up with a master sheet before it is
        // added.
        if (!document._masters.isEmpty())
            slide._masterSheet = document._masters.get(0);
        else
        {
            SlideMaster master = new SlideMaster(1);
            document.a(master);
            slide._masterSheet = master;
        }
        document.a(slide);
    }

    // --- slides

    public SlideViewV2 getSlideView()
    {
        return slideView;
    }

    /**
     * The same view serves for viewing and for editing.
     */
    public SlideViewV2 getSlideEditView()
    {
        return slideView;
    }

    public int getCurrentSlideIndex()
    {
        // 0 before the content view exists.
        return slideView != null ? slideView.getSlideIdx() : 0;
    }

    public boolean isDocumentLoaded()
    {
        return document != null;
    }

    public boolean hasSlides()
    {
        return document != null && !document._slides.isEmpty();
    }

    /** Shows a slide (0-based). */
    public void showSlide(int index)
    {
        // No view, no slides, or an index out of range does nothing, so callers can pass current+1
        // or -1 without checking. Example: stepping on from the last of 5 slides asks for index 5
        // and is ignored.
        if (slideView != null && hasSlides() && index >= 0 && index < document._slides.size())
            slideView.onSlideSelected(index);
    }

    /** Slides were added, removed or moved; the slide at the index shows. */
    void onSlidesChanged(int index)
    {
        // Every thumbnail is dropped, because slides may have shifted index.
        if (thumbnails != null)
            thumbnails.invalidateAll();
        slidesPane.refresh();
        // Clamped to the last slide: after removing the last of 5 slides (index 4), index 3 shows.
        // With no slides left this passes -1, which showSlide ignores.
        showSlide(Math.min(index, document._slides.size() - 1));
    }

    @Override
    public void onPageChanged()
    {
        // Each page change rebinds the notes, marks the current thumbnail in the pane and
        // refreshes the menu.
        showNotes();
        slidesPane.setCurrent(getCurrentSlideIndex());
        invalidateMenu();
    }

    @Override
    public void onRenderFinished()
    {
    }

    @Override
    public void onThumbnailReady(int slideIndex)
    {
        // Any ready thumbnail refreshes the whole pane.
        slidesPane.refresh();
    }

    /** A shape was added, removed or changed (null: the slides changed): the views show it. */
    @Override
    public void a(final Shape shape, boolean changed)
    {
        // The work is posted to the main thread, and the document and slide are checked again
        // there, since either may be gone by the time the task runs.
        if (document == null || slideView == null)
            return;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (document == null || slideView.getSlide() == null)
                    return;
                slideView.reloadPage();
                // A null shape means the slides themselves changed, so every thumbnail is dropped.
                // Otherwise only the current slide's thumbnail is redrawn, so a change is
                // reflected for the slide being shown.
                if (thumbnails != null && shape == null)
                    thumbnails.invalidateAll();
                else if (thumbnails != null)
                    thumbnails.invalidate(getCurrentSlideIndex());
                slidesPane.refresh();
                invalidateMenu();
            }
        });
    }

    // --- notes

    /** Shows the notes of the slide shown in the notes view. */
    private void showNotes()
    {
        Slide slide = slideView.getSlide();
        if (notesFormatter == null || slide == null)
            return;
        // Runs while the formatter still holds the previous slide's notes, before they are
        // detached or rebound.
        notesFormatter.flushTextChange();
        Notes notes = slide._notes;
        TextShape[] body = notes != null ? notes.c() : null;
        if (body == null || body.length == 0)
        {
            // the notes are made when the notes field has the focus (it may have it already)
            final int slideIndex = getCurrentSlideIndex();
            notesFormatter.detach();
            notesView.setText("");
            View.OnFocusChangeListener create = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Creates notes only while editing and while the field is not bound. Once
                    // createNotes has bound the field, editText is set, so a later focus does not
                    // create them a second time.
                    if (hasFocus && editing && notesFormatter.editText == null)
                        createNotes(slideIndex);
                }
            };
            notesView.setOnFocusChangeListener(create);
            // Called directly so a field that already has the focus gets its notes at once,
            // without waiting for a focus change.
            create.onFocusChange(notesView, notesView.hasFocus());
            return;
        }
        // A slide that has notes drops the create-on-focus listener left by an earlier slide
        // without notes.
        notesView.setOnFocusChangeListener(null);
        // Only the first text shape of the notes is bound to the field.
        bindNotes(body[0]);
    }

    private void bindNotes(TextShape body)
    {
        notesFormatter.shape = body;
        notesFormatter.editText = notesView;
        // Runs before the new text is set, so formatting from the previous notes does not carry
        // over.
        notesFormatter.resetFormatting();
        Spannable text = TextRunFactory.create(body, PowerPointContext.get(), getCurrentSlideIndex(), 2);
        // The notes field is scaled by the screen density.
        notesView.setScale(notesView.getResources().getDisplayMetrics().density);
        notesFormatter.setText(text, false);
    }

    private void createNotes(int slideIndex)
    {
        // The command is initialized for the slide, and its notes are bound to the field. The
        // command itself is kept on the formatter as pendingNotesCommand.
        CreateNotesCommand command = new CreateNotesCommand();
        command.init(document, slideIndex);
        TextShape[] body = command._notes.c();
        // If the new notes have no text shape, the field stays unbound.
        if (body == null || body.length == 0)
            return;
        bindNotes(body[0]);
        notesFormatter.pendingNotesCommand = command;
    }

    @Override
    public void onNotesMatch(TextShape notes, SearchResultInfo info)
    {
        // The notes are rebound first, so the field holds the matched slide's text before the
        // selection is set.
        showNotes();
        if (notesView != null && notes.selectedFrom >= 0)
        {
            // Both ends are clamped to the field's length: a match from 10 to 14 in a 12-character
            // field selects 10 to 12.
            int length = notesView.getText().length();
            notesView.setSelection(Math.min(notes.selectedFrom, length), Math.min(notes.selectedTo, length));
        }
    }

    @Override
    public void setNotesHighlighted(boolean highlighted)
    {
    }

    // --- editing

    public boolean isTextSelectionMode()
    {
        // The mode is not a flag; it is the runtime type of the current hit finder.
        return shapeHitFinder instanceof PowerPointTextSelectionMode;
    }

    /** Reading with text selection: shapes are not selected, text is. */
    public void enterTextSelection()
    {
        if (slideView == null || isTextSelectionMode())
            return;
        // Any shape editor is closed first, so no shape stays in edit mode while text is being
        // selected.
        slideView.leaveEditMode();
        shapeHitFinder = new PowerPointTextSelectionMode(this);
        // The new finder installs its own touch listener and gesture detector; exitTextSelection
        // removes both.
        shapeHitFinder.attachTouchListener();
        shapeHitFinder.attachGestureDetector();
        invalidateMenu();
    }

    public void exitTextSelection()
    {
        if (!isTextSelectionMode())
            return;
        // The old finder is deactivated before its listeners are taken away.
        shapeHitFinder.onDeactivate();
        setTouchListenerOf(getSlideContainer());
        getEditorView().setGestureDetector(null);
        // A fresh shape-selecting finder takes its place, and the slide is redrawn without the
        // text selection.
        shapeHitFinder = new ShapeHitFinder(this);
        slideView.invalidate();
        invalidateMenu();
    }

    private static void setTouchListenerOf(View view)
    {
        if (view != null)
            view.setOnTouchListener(null);
    }

    public EditModeController getEditModeController()
    {
        return editModeController;
    }

    public void setEditModeEnabled(boolean enabled)
    {
        // A read-only document never enters editing, whatever the argument.
        editing = enabled && !isReadOnly();
        editModeController.setEditMode(editing);
        // Leaving editing also closes any open shape editor.
        if (!editing && slideView != null)
            slideView.leaveEditMode();
        invalidateMenu();
    }

    public void updateEditToolbar(boolean editMode)
    {
        invalidateMenu();
    }

    public boolean isEditLocked()
    {
        // Locked when not editing or during a slide show; isDragEnabled below is exactly its
        // negation.
        return !editing || slideShowMode;
    }

    public boolean isDragEnabled()
    {
        return editing && !slideShowMode;
    }

    public EditActions getEditActions()
    {
        return editActions;
    }

    /**
     * Returns the same EditActions instance as getEditActions.
     */
    public EditActions getShapeTextEditor()
    {
        return editActions;
    }

    public SlidesPane getSlidesPane()
    {
        return slidesPane;
    }

    public ViewGroup getSlideContainer()
    {
        return slideContainer;
    }

    public PowerPointRelativeLayoutWrapper getEditorView()
    {
        return root;
    }

    /** Where the focus goes when the editor gets it. */
    public View getFocusTarget()
    {
        // The animator takes the focus while a slide show runs; otherwise the slide view does.
        return slideShowMode ? slideAnimator : slideView;
    }

    /** The text view being typed into: a shape's text, or the notes. */
    public View getTextInputView()
    {
        // A shape's text that is being edited comes first; otherwise the notes field, even when no
        // notes are bound to it.
        TextFormatter formatter = slideView != null ? slideView.getTextFormatter() : null;
        if (formatter != null && formatter.editText != null)
            return formatter.editText;
        return notesView;
    }

    public Object getRibbon()
    {
        return ribbon;
    }

    public boolean isRightToLeft()
    {
        // Follows the layout direction of the current configuration.
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void setEditAnchor(View anchor)
    {
    }

    public void onEditTextChanged()
    {
    }

    public void onTextFormatChanged()
    {
        invalidateMenu();
    }

    public void onActionPlaceholderTapped()
    {
        Toast.makeText(getContext(), R.string.pp_placeholder_action, Toast.LENGTH_SHORT).show();
    }

    /** The shape's editor menu: the options menu with the shape's items. */
    public void showEditorMenu()
    {
        invalidateMenu();
    }

    /** Runs once the editor's view is idle (after the current events). */
    public void runWhenIdle(Runnable runnable)
    {
        // Posting to the main handler runs the task after the events already queued; post below
        // does the same.
        handler.post(runnable);
    }

    public void post(Runnable runnable)
    {
        handler.post(runnable);
    }

    @Override
    public boolean onEmptyTap()
    {
        // Returns false in text selection, during a slide show, or without a view, so the tap is
        // left unhandled.
        if (slideView == null || isTextSelectionMode() || slideShowMode)
            return false;
        // While editing, a tap that landed on a shape selects that shape and consumes the tap.
        // Otherwise any editor is dismissed and the tap is still reported as not consumed.
        Shape pressed = slideView.pressedShape;
        if (pressed != null && editing)
        {
            slideView.selectShape(pressed);
            return true;
        }
        slideView.dismissEditor();
        return false;
    }

    @Override
    public void onModeChanged(ShapeEditorView editor, boolean isEdit, boolean isTextBackground, boolean animate)
    {
        // the editor closed: its text let go of the focus, the slide takes the keys again
        if (!isEdit)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The slide takes the focus back only outside a slide show and while the find
                    // bar is not focused, so closing an editor does not pull the focus away from
                    // the find field.
                    if (!slideShowMode && slideView != null && (searchBar == null || !searchBar.hasFocus()))
                        slideView.requestFocus();
                }
            });
        invalidateMenu();
    }

    @Override
    public void onEditStarted()
    {
        invalidateMenu();
    }

    // --- inserting and formatting

    public void insertTextBox()
    {
        // Inserting needs at least one slide and editing on; otherwise nothing happens.
        if (hasSlides() && editing)
            slideView.insertTextShape();
    }

    public void insertShape(int shapeType)
    {
        // The shape type from the menu is passed as given.
        if (hasSlides() && editing)
            slideView.insertAutoShape(new AutoShape(shapeType, null));
    }

    public void insertTable(int columns, int rows)
    {
        if (hasSlides() && editing)
            slideView.insertTable(columns, rows);
    }

    // --- undo

    public boolean canUndo()
    {
        // A shape editor in use counts as undoable even with an empty history, so Ctrl+Z and the
        // menu still reach beforeUndoRedo, which commits the typed text first.
        return document != null && (document.canUndo() || (slideView != null && slideView.isEditing()));
    }

    public boolean canRedo()
    {
        return document != null && document.canRedo();
    }

    public boolean useCombinedUndoRedo()
    {
        // Undo and redo stay two separate actions.
        return false;
    }

    /** Before an undo or redo: what is typed is written and the editor closes. */
    public void beforeUndoRedo()
    {
        if (slideView != null)
        {
            // Typed text is committed before the editor closes, so it is in the document when the
            // history changes.
            TextFormatter formatter = slideView.getTextFormatter();
            if (formatter != null)
                formatter.commitPendingChanges();
            slideView.refreshEditor();
            slideView.leaveEditMode();
        }
        // Typing in the notes has its own formatter and is committed too.
        if (notesFormatter != null)
            notesFormatter.commitPendingChanges();
    }

    public void undo()
    {
        if (document != null)
            document.undo();
    }

    public void redo()
    {
        if (document != null)
            document.redo();
    }

    /** Takes back the last edit (undo) or does the last one taken back again, when there is one. */
    public void undoOrRedo(boolean undo)
    {
        // With nothing to undo or redo, the editor stays open and nothing is refreshed.
        if (undo ? !canUndo() : !canRedo())
            return;
        // The order matters: commit and close the editors, change the history, then reload the
        // views.
        beforeUndoRedo();
        if (undo)
            undo();
        else
            redo();
        afterUndoRedo();
    }

    /** After an undo or redo: the views show the presentation again. */
    public void afterUndoRedo()
    {
        if (document == null)
            return;
        // An undo that removed slides can leave the index past the end. Example: with 3 slides
        // left and index 3 shown, index 2 is shown instead.
        if (getCurrentSlideIndex() >= document._slides.size())
            showSlide(document._slides.size() - 1);
        // Every thumbnail is dropped, because any slide may have changed.
        if (thumbnails != null)
            thumbnails.invalidateAll();
        slidesPane.refresh();
        showNotes();
        // The page is reloaded after the notes, so the slide shows the restored shapes.
        slideView.reloadPage();
        invalidateMenu();
    }

    // --- clipboard and drags

    public void startDrag(DragSelection selection, DragController.Host host, boolean shapes)
    {
        // Without a host, the drag starts from the slide view.
        View source = host != null ? host.getDragSourceView() : slideView;
        // The clip data is empty plain text, and the selection travels as the drag's local state.
        // Local state can only be read by drag listeners in the same activity. Flags 0 keep the
        // drag inside this app.
        if (source != null)
            source.startDragAndDrop(ClipData.newPlainText("", ""), new View.DragShadowBuilder(source), selection, 0);
    }

    public void onTextDragStarted(DragEvent event, int index)
    {
    }

    @Override
    public boolean onDragStarted()
    {
        // Drags are accepted only while editing outside a slide show.
        return isDragEnabled();
    }

    @Override
    public boolean onDrop(DragEvent event, int index)
    {
        // Drops are refused here, while entering and leaving are accepted.
        return false;
    }

    @Override
    public boolean onDragEntered(DragEvent event, View view)
    {
        return true;
    }

    @Override
    public boolean onDragExited(DragEvent event, View view)
    {
        return true;
    }

    // --- spelling

    public PowerPointSpellChecker.Scheduler getSpellCheckScheduler()
    {
        // Requires onLoaded to have created the spell checker.
        return spellChecker.scheduler;
    }

    public void showSpellSuggestion(boolean next, TextFormatter formatter)
    {
    }

    public void ignoreSpellError(boolean all, TextFormatter formatter)
    {
    }

    // --- dialogs

    /** Shows one of the text editor's dialogs (by its id). */
    public void showDialog(Object id, TextFormatter formatter, boolean modal)
    {
    }

    private void showGoToSlide()
    {
        if (!hasSlides())
            return;
        // The field accepts digits only and starts with the current slide's 1-based number.
        final EditText number = new EditText(activity);
        number.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        number.setText(String.valueOf(getCurrentSlideIndex() + 1));
        new AlertDialog.Builder(activity).setTitle(R.string.pp_goto_slide).setView(number)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // Input is 1-based: typing 4 shows index 3. Typing 0 or a number past
                            // the end gives an index that showSlide ignores.
                            showSlide(Integer.parseInt(number.getText().toString().trim()) - 1);
                        }
                        catch (NumberFormatException e)
                        {
                            // not a number: the slide stays
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // --- find

    /** Shows the find bar. */
    public void showSearch()
    {
        // Without slides the find bar does not open.
        if (!hasSlides())
            return;
        searchBar.setVisibility(View.VISIBLE);
        searchText.requestFocus();
    }

    private void hideSearch()
    {
        searchBar.setVisibility(View.GONE);
        // The focus returns to the slide so that keys reach it again.
        slideView.requestFocus();
    }

    /** Finds the next (or previous) match of the find bar's text. */
    void search(boolean forward)
    {
        if (slideView == null || !hasSlides())
            return;
        // The find text is passed with the direction, and this fragment is passed as both
        // listeners of the search.
        slideView.search(searchText.getText().toString(), forward, false, this, this);
    }

    // --- outline

    public boolean isOutlineMode()
    {
        return outlineMode;
    }

    private void setOutlineMode(boolean on)
    {
        outlineMode = on;
        if (on)
        {
            // The outline text is rebuilt each time it opens. For each slide it writes the slide's
            // _slideNo on its own line. Then, for each text shape whose f() is not empty, it
            // writes that string on its own line, with carriage returns turned into line breaks.
            StringBuilder text = new StringBuilder();
            for (Slide slide : document._slides)
            {
                text.append(slide._slideNo).append('\n');
                for (Shape shape : slide._shapes)
                    if (shape instanceof TextShape && !((TextShape) shape).f().isEmpty())
                        text.append(((TextShape) shape).f().replace('\r', '\n')).append('\n');
            }
            outlineText.setText(text);
        }
        // Closing only hides the outline; this code does not read its text back into the slides.
        outlineView.setVisibility(on ? View.VISIBLE : View.GONE);
        invalidateMenu();
    }

    // --- slide show

    public boolean canStartSlideshow()
    {
        return hasSlides() && !slideShowMode;
    }

    /** Shows the slides full screen from a slide on. */
    public void startSlideShow(int startIndex)
    {
        if (!canStartSlideshow())
            return;
        // Typed text is committed and any editor closed first, the same as before an undo, so the
        // show renders the latest text.
        beforeUndoRedo();
        hideSearch();
        slideShowMode = true;
        slideShowContainer.setVisibility(View.VISIBLE);
        // The renderer draws from the same presentation that is shown in the editor.
        slideAnimator.setPresentation(document, new DefaultSlideRenderer(document), PowerPointContext.get(), activity);
        slideAnimator.setListener(this);
        slideAnimator.setCastPresentationController(new CastPresentationController());
        slideAnimator.setDocumentTitle(getSaveName());
        // startIndex is 0-based; the menu passes 0 or the current slide's index.
        slideAnimator.startSlideShow(true, startIndex);
        slideAnimator.requestFocus();
        invalidateMenu();
    }

    /** Ends the slide show; the slide shown last shows in the editor. */
    public void stopSlideShow()
    {
        if (!slideShowMode)
            return;
        // The animator's index is read before it is released. A negative index shows the first
        // slide instead of being ignored by showSlide.
        int last = slideAnimator.getSlideIdx();
        slideAnimator.release();
        slideShowMode = false;
        slideShowContainer.setVisibility(View.GONE);
        showSlide(Math.max(0, last));
        slideView.requestFocus();
        invalidateMenu();
    }

    public int getSlideShowIndex()
    {
        return slideAnimator.getSlideIdx();
    }

    @Override
    public void onSlideChanged(int index)
    {
    }

    @Override
    public void onAutoPlayChanged(boolean autoPlay)
    {
        animating = autoPlay;
    }

    @Override
    public boolean isAnimating()
    {
        return animating;
    }

    /** The slide show's step forward (its next key, a tap, a swipe to the left). */
    @Override
    public void goPrevious()
    {
        int next = slideAnimator.getSlideIdx() + 1;
        // Stops at the last slide: with 10 slides, index 9 does not move on.
        if (next < document._slides.size())
            slideAnimator.navigateToSlide(next, true);
    }

    /** The slide show's step back (its previous key, a swipe to the right). */
    @Override
    public void goNext()
    {
        int previous = slideAnimator.getSlideIdx() - 1;
        // Stops at the first slide: index 0 does not move back.
        if (previous >= 0)
            slideAnimator.navigateToSlide(previous, true);
    }

    @Override
    public void goToSlide(int index)
    {
        slideAnimator.navigateToSlide(index, true);
    }

    @Override
    public void setSlideLocked(boolean locked)
    {
        touchLocked = locked;
    }

    @Override
    public void setPaused(boolean paused)
    {
        // Pausing clears animating, and resuming sets it even if auto play was off before.
        animating = !paused;
    }

    @Override
    public void restartAnimation()
    {
        // Goes through goToSlideImmediately for the slide already shown.
        slideAnimator.goToSlideImmediately(slideAnimator.getSlideIdx());
    }

    /** Moves between slides for the shapes' hyperlinks in the editor (goPrevious moves on). */
    HyperlinkHandler.NavigationCallback slideNavigator()
    {
        return new HyperlinkHandler.NavigationCallback()
        {
            // The steps follow the slide show's naming: goNext goes back one slide and goPrevious
            // goes on one. A step past either end is ignored by showSlide.
            @Override public void goNext() { showSlide(getCurrentSlideIndex() - 1); }
            // Hyperlinks give 1-based numbers: a link to slide 5 shows index 4.
            @Override public void goToSlide(int number) { showSlide(number - 1); }
            @Override public void goPrevious() { showSlide(getCurrentSlideIndex() + 1); }
            @Override public void goToLastSlide() { showSlide(document._slides.size() - 1); }
            @Override public void goToFirstSlide() { showSlide(0); }
        };
    }

    // --- saving

    public boolean canSaveFile()
    {
        // Saving needs a loaded document, editing on and write access.
        return document != null && editing && !isReadOnly();
    }

    /** Save As offers ppt and pptx; saveFile writes by the chosen one. */
    @Override
    protected String[] getFileExtensions()
    {
        return new String[] { ".ppt", ".pptx" };
    }

    /** Saves the presentation (a new one asks where first). */
    public void saveDocument()
    {
        requestSave();
    }

    @Override
    protected void saveFile(final File file)
    {
        // Without a document the host is told at once that the save failed.
        if (document == null)
        {
            onSaveFinished(false, false);
            return;
        }
        // Typed text is committed and the editor closed, so the file holds what is on screen.
        beforeUndoRedo();
        final String name = file.getName().toLowerCase();
        // The extension picks the writer. Names ending in .pptx, .ppsx, .potx or .pptm go through
        // the pptx exporter; any other name, such as report.ppt or a name with no extension, goes
        // through the ppt saver. Example: Deck.PPTX lower-cases to deck.pptx and is written as
        // pptx.
        final boolean pptx = name.endsWith(".pptx") || name.endsWith(".ppsx") || name.endsWith(".potx") || name.endsWith(".pptm");
        SaveTask task = pptx ? new SaveTask(null, document, null)
        {
            @Override
            protected void writeTo(File target) throws IOException
            {
                try
                {
                    new PptxExporter(document, target, tempFiles).export(null);
                }
                catch (IOException e)
                {
                    // IOExceptions pass through unchanged, and any other exception is wrapped, so
                    // writeTo only throws IOException.
                    throw e;
                }
                catch (Exception e)
                {
                    throw new IOException(e);
                }
            }
        } : null;
        try
        {
            if (task == null)
                task = new PptSaver(PowerPointContext.get(), tempFiles, null, document, null);
        }
        catch (Exception e)
        {
            onSaved(file, e);
            return;
        }
        final SaveTask saver = task;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Throwable error = null;
                try
                {
                    // Writing holds the presentation's monitor, so other code that synchronizes on
                    // it waits until the file is written.
                    synchronized (document)
                    {
                        saver.save(file);
                    }
                }
                catch (Throwable e)
                {
                    // Any Throwable, errors included, is caught, so the result is still posted.
                    error = e;
                }
                final Throwable failure = error;
                // The outcome is posted back to the main thread for onSaved.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onSaved(file, failure);
                    }
                });
            }
        }, "pp-save").start();
    }

    private void onSaved(File file, Throwable error)
    {
        if (error != null)
        {
            // On failure, the error is shown and the host is told the save did not succeed; the
            // document's recorded path stays as it was.
            showSaveError(error);
            onSaveFinished(false, false);
            return;
        }
        // On success, the data path points at the saved file. The original Uri is replaced only
        // when it was missing or a file Uri, so a document opened through another scheme keeps its
        // source Uri.
        documentInfo._dataFilePath = file.getPath();
        if (documentInfo._original.uri == null || "file".equals(documentInfo._original.uri.getScheme()))
            documentInfo._original.uri = Uri.fromFile(file);
        // The title follows the saved file's name, so Save As to talk.pptx shows talk.pptx.
        setFileTitle(file.getName());
        if (activity != null)
            Toast.makeText(activity, R.string.pp_saved, Toast.LENGTH_SHORT).show();
        onSaveFinished(true, false);
    }

    // --- PDF and print

    public boolean canPrint()
    {
        return document != null;
    }

    /** Exports the slides as a PDF next to the presentation (into the cache for a new one). */
    private void exportToPdf()
    {
        if (document == null)
            return;
        String name = getSaveName();
        // The PDF takes the save name without its last extension: Talk.v2.pptx gives Talk.v2.pdf.
        // A name that has no dot, or whose only dot is the first character, keeps the whole name.
        int dot = name.lastIndexOf('.');
        // Goes next to the saved file when there is one; otherwise, for a new document, into the
        // app's cache folder.
        File folder = documentInfo._dataFilePath != null && !isNewDocument() ? new File(documentInfo._dataFilePath).getParentFile()
                : activity.getCacheDir();
        final File pdf = new File(folder, (dot > 0 ? name.substring(0, dot) : name) + ".pdf");
        document.a(activity, Uri.fromFile(pdf), new PdfExportListener()
        {
            @Override
            public void onPdfExportProgress(int progress)
            {
            }

            @Override
            public void runOnUiThread(Runnable runnable)
            {
                // Work the exporter asks to run on the UI thread is posted to the main handler.
                handler.post(runnable);
            }

            @Override
            public void onPdfExportFinished(final boolean failed, Object result, Throwable error, String resultUri)
            {
                // The toast reporting either failure or the PDF's file name is posted to the main
                // thread, and it is skipped if the activity is gone by then.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (activity != null)
                            Toast.makeText(activity, failed ? getString(R.string.pp_export_failed)
                                    : getString(R.string.pp_exported, pdf.getName()), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, PowerPointContext.get(), getResources().getDisplayMetrics(), tempFiles);
    }

    private void print()
    {
        // Does nothing without a print service or a document.
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (manager == null || document == null)
            return;
        String name = getSaveName();
        // The adapter gets the slide count, and this fragment as its host, so startExport and
        // finishExport below serve the print run.
        manager.print(name, new PrintToPdfAdapter(name, document._slides.size(), this), null);
    }

    @Override
    public void startExport(ParcelFileDescriptor.AutoCloseOutputStream outputStream, PdfExportListener listener,
            PdfExportTask.PageSource pageSource)
    {
        // Each print run gets a new exporter that writes to the stream from the print framework;
        // the page source is handed over unchanged.
        printExporter = new SlidesPdfExporter(activity, outputStream, listener, document, PowerPointContext.get(),
                getResources().getDisplayMetrics(), tempFiles, pageSource);
        printExporter.start2();
    }

    @Override
    public void finishExport()
    {
        if (printExporter != null)
        {
            // Detached and forgotten when the print run ends, so the next run starts fresh.
            printExporter.detach();
            printExporter = null;
        }
    }

    @Override
    public void postToUiThread(Runnable runnable)
    {
        handler.post(runnable);
    }

    // --- menus

    private void invalidateMenu()
    {
        // State changes end here, and the activity then rebuilds the menu through
        // onPrepareOptionsMenu.
        if (activity != null)
            activity.invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Once loaded, the hit finder fills the menu. Before that, the editor's own menu is
        // inflated with its editing items left visible.
        if (shapeHitFinder != null)
            shapeHitFinder.populateMenu(menu);
        else
            fillMenu(menu, false);
    }

    /** Fills the menu with the editor's items (reading only: no editing items). */
    public void fillMenu(Menu menu, boolean readOnly)
    {
        // Inflated only when the save item is missing, so calling this twice does not duplicate
        // the items.
        if (menu.findItem(R.id.pp_save_action) == null)
            new MenuInflater(getContext()).inflate(R.menu.pp_menu, menu);
        if (readOnly)
            menu.setGroupVisible(R.id.pp_edit_group, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Before loading there is no hit finder, and the menu is left as it was inflated.
        if (shapeHitFinder == null)
            return;
        shapeHitFinder.prepareMainMenu(menu);
        shapeHitFinder.prepareEditMenu(menu);
        // Edit items show only while editing with slides, outside a slide show and outside text
        // selection.
        boolean edit = editing && hasSlides() && !slideShowMode && !isTextSelectionMode();
        menu.setGroupVisible(R.id.pp_edit_group, edit);
        menu.findItem(R.id.pp_save_action).setVisible(canSaveFile());
        menu.findItem(R.id.pp_text_selection_action).setChecked(isTextSelectionMode());
        // Delete is enabled only while the slide view has a shape being edited.
        menu.findItem(R.id.pp_delete_shape_action).setEnabled(slideView.getEditShape() != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Save and Save File behave alike.
        if (id == R.id.pp_save_action || id == R.id.pp_save_file_action)
            saveDocument();
        else if (id == R.id.pp_save_as_action)
            requestSave(-1, true);
        else if (id == R.id.pp_undo_action || id == R.id.pp_redo_action)
            undoOrRedo(id == R.id.pp_undo_action);
        else if (id == R.id.pp_search_action)
            showSearch();
        else if (id == R.id.pp_start_slideshow_action)
            startSlideShow(0);
        else if (id == R.id.pp_advance_slides_action)
            startSlideShow(getCurrentSlideIndex());
        else if (id == R.id.pp_goto_slide_action)
            showGoToSlide();
        else if (id == R.id.pp_outline_action)
            setOutlineMode(!outlineMode);
        else if (id == R.id.pp_export_to_pdf_action)
            exportToPdf();
        else if (id == R.id.pp_print_as_pdf_action)
            print();
        else if (id == R.id.pp_text_selection_action)
        {
            if (isTextSelectionMode())
                exitTextSelection();
            else
                enterTextSelection();
        }
        else if (id == R.id.pp_insert_text_box_action)
            insertTextBox();
        else if (id == R.id.pp_insert_rectangle_action)
            insertShape(1);
        else if (id == R.id.pp_insert_ellipse_action)
            insertShape(3);
        else if (id == R.id.pp_insert_table_action)
            insertTable(3, 3);
        else if (id == R.id.pp_delete_shape_action)
            deleteSelectedShapes();
        else if (id == R.id.pp_bold_action)
            format(0);
        else if (id == R.id.pp_italic_action)
            format(1);
        else if (id == R.id.pp_underline_action)
            format(2);
        else if (id == R.id.pp_bullets_action)
            format(3);
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    private void deleteSelectedShapes()
    {
        ShapeEditorView editor = slideView.shapeEditor;
        // Deleting needs an open shape editor and editing on.
        if (editor != null && editing)
            editor.deleteSelected();
    }

    /** Formats the text being edited: 0 bold, 1 italic, 2 underline, 3 bullets. */
    private void format(int what)
    {
        // Only text being edited in a shape is formatted; the notes are not formatted from the
        // menu.
        TextFormatter formatter = slideView.getTextFormatter();
        if (formatter == null || formatter.editText == null)
            return;
        // Any code other than 0, 1 or 2 toggles bullets.
        if (what == 0)
            formatter.toggleBold();
        else if (what == 1)
            formatter.toggleItalic();
        else if (what == 2)
            formatter.toggleUnderline();
        else
            formatter.toggleBullets();
    }

    public boolean hasVersions()
    {
        return isVersionsAvailable();
    }

    // --- the activity's events

    /** Leaves the slide show, the find bar, the text selection, the outline or the shape's editor. */
    boolean handleBack()
    {
        // The order sets the priority: slide show, then find bar, text selection, outline, and
        // last the shape editor. One back press closes one of them.
        if (slideShowMode)
        {
            stopSlideShow();
            return true;
        }
        if (searchBar != null && searchBar.getVisibility() == View.VISIBLE)
        {
            hideSearch();
            return true;
        }
        if (isTextSelectionMode())
        {
            exitTextSelection();
            return true;
        }
        if (outlineMode)
        {
            setOutlineMode(false);
            return true;
        }
        // Returns false when nothing was open, leaving back to the activity.
        return slideView != null && slideView.dismissEditor();
    }

    /** The activity's events the editor takes: back and Escape leave what is open. */
    private final CallbacksActivity.Callbacks activityEvents = new CallbacksActivity.Callbacks()
    {
        @Override
        public boolean onBackPressed()
        {
            return handleBack();
        }

        @Override
        public void onStart()
        {
        }

        @Override
        public void onStop()
        {
        }

        @Override
        public boolean onRequestPermissionsResult(int requestCode, int[] grantResults)
        {
            return false;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data)
        {
            return false;
        }

        @Override
        public void onTrimMemory(int level)
        {
        }

        @Override
        public void onFocusChanged(boolean hasFocus)
        {
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            // Ctrl+Z/Y the text being typed into let go of
            if (event.isCtrlPressed() && (keyCode == KeyEvent.KEYCODE_Z || keyCode == KeyEvent.KEYCODE_Y))
            {
                // Ctrl+Z undoes and Ctrl+Y redoes; both keys are consumed even when there is
                // nothing to undo or redo.
                undoOrRedo(keyCode == KeyEvent.KEYCODE_Z);
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_ESCAPE)
                return false;
            // a key the focused view let go of: Escape leaves the slide show or the shape's editor
            if (slideShowMode)
            {
                stopSlideShow();
                return true;
            }
            // Escape with no editor open returns false, so the activity handles it.
            return slideView != null && slideView.dismissEditor();
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            // Key releases are not taken.
            return false;
        }
    };
}
