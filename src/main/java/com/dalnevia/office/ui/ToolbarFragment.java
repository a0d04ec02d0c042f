package com.dalnevia.office.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevia.android.ui.tworowsmenu.ToolbarMenu;
import com.dalnevia.android.ui.tworowsmenu.TwoRowMenuHelper;
import com.dalnevia.office.Component;
import com.dalnevia.office.ui.toolbar.presenter.ViewerPresenter;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.io.Serializable;

/**
 * The base of a document viewer with the two-row toolbar (ExcelViewer): it answers the host
 * screen (FileOpenActivity through EditorFragment and the TwoRowFragment chain) and turns the
 * host's calls into the viewer's template methods: the content, the bottom bar, the title and
 * saving (the host's saveFile asks the viewer for the type, then writes through exportFile).
 */
public abstract class ToolbarFragment extends BottomPopupsFragment<ViewerPresenter>
{
    /** The module this viewer belongs to (set by the viewer when its content is made). */
    protected Component component;
    /** The viewer's temporary files (made on first use by the viewer). */
    protected TempFileFactory tempFiles;
    /** The file the save under way writes (from the host's saveFile). */
    protected File saveTarget;

    private ViewGroup contentParent;
    private View contentView;
    private final ToolbarController toolbarController = new ToolbarController();

    /** The toolbar's state. */
    public final ToolbarController getToolbarController()
    {
        return toolbarController;
    }

    /** The editor's ribbon. */
    public final TwoRowMenuHelper getTwoRowMenu()
    {
        return getTwoRowToolbar().getRibbon().getTwoRowMenuHelper();
    }

    // --- template methods of the viewer ---

    /** Makes the content: the viewer calls inflateContent from here. */
    protected abstract void onCreateContent(ViewGroup container, LayoutInflater inflater, Bundle savedInstanceState);

    /** The content view (the grid and the formula bar). */
    public abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** The bar under the content (sheet tabs). */
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    protected abstract String getDocumentTypeName();

    public abstract String getAppName();

    public abstract String getTemplateName();

    protected abstract int getFileTypesResId();

    protected abstract String[] getFileExtensions();

    protected abstract boolean isTemplateFileName(String extension);

    /** The type (extension with its dot) was chosen for the save: the viewer saves or asks. */
    protected abstract void chooseSaveType(String extension);

    /** Writes the document as the type (extension) to the file. */
    protected abstract void exportFile(File file, String extension, String password);

    /** The user leaves the document: the viewer saves or asks first. */
    protected abstract void onSaveRequested();

    protected abstract void openUri(Uri uri, boolean adding);

    protected abstract void reloadFile(File file);

    protected abstract Serializable getViewState();

    protected abstract String[] getShapeTypes();

    protected abstract boolean isFormulaBarVisible();

    protected abstract boolean hasCustomToolbar();

    protected abstract void insertImageFromUri(Uri uri, File file, String mimeType, int point);

    protected abstract void exportPdfToDefaultFolder();

    protected abstract void setupPdfExportActionBar();

    protected abstract void setupPrintActionBar();

    protected abstract void refreshThumbnail();

    protected abstract void onModeToggleReady();

    public abstract ViewGroup getAdContainer();

    public abstract void showAdBanner();

    public abstract void hideAdBannerOnUi();

    public abstract void onToolbarShown();

    public abstract void onToolbarHidden();

    public abstract void onDocumentClosed();

    // --- the host's calls ---

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container)
    {
        return onCreateView(inflater, container);
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentParent = container;
        contentView = null;
        onCreateContent(container, inflater, savedInstanceState);
        return contentView;
    }

    /** Inflates the viewer's content into the toolbar's content group. */
    protected final void inflateContent(LayoutInflater inflater, Bundle savedInstanceState)
    {
        contentView = onCreateContentView(inflater, contentParent, savedInstanceState);
    }

    @Override
    public final String getFileTypeName()
    {
        return getDocumentTypeName();
    }

    public final void setComponent(Component component)
    {
        this.component = component;
    }

    /** The ribbon's menu that the viewer fills with its items. */
    public final ToolbarMenu getToolbar()
    {
        return getTwoRowMenu().menu;
    }

    public final View getContentView()
    {
        return contentView;
    }

    /** Shows the document's name as the title. */
    public void updateTitle()
    {
        setFileTitle(getSaveName());
    }

    /** Runs on the UI thread: now when called there, else posted. */
    public void runOnUi(Runnable runnable)
    {
        Activity host = getActivity();
        if (host != null)
            host.runOnUiThread(runnable);
    }

    /** The toolbar hides with full screen and comes back after. */
    public void setFullScreen(boolean fullScreen, boolean animated)
    {
        if (fullScreen)
            getScrollDecorator().setHidden(animated);
        else
            getScrollDecorator().setOpened(animated);
    }

    public void onToolbarVisibilityChanged(boolean visible)
    {
        if (visible)
            onToolbarShown();
        else
            onToolbarHidden();
    }

    public void onToolbarLayoutChanged()
    {
        getScrollDecorator().refreshLayout();
    }

    public void onToolbarItemClick(View view)
    {
        cancelHideActions();
        getTwoRowMenu().activity();
    }

    /** A result came before the document was loaded: the viewer keeps it until then. */
    protected void deferActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /** The kept result is handed to the host's handling once the document is loaded. */
    protected void replayActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void closeDocument()
    {
        if (activity != null)
            activity.finish();
    }

    public final void saveDocument()
    {
        requestSave();
    }

    public final void saveAs()
    {
        requestSave(-1, true);
    }

    @Override
    protected void saveFile(File file)
    {
        saveTarget = file;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        chooseSaveType(dot >= 0 ? name.substring(dot).toLowerCase() : getFileExtensions()[0]);
    }

    /** Writes the document in the chosen type to the file of the save under way. */
    protected final void saveToFile(String extension)
    {
        File file = saveTarget;
        if (file == null && documentInfo._original.uri != null)
            file = new File(documentInfo._original.uri.getPath());
        exportFile(file, extension, null);
    }

    /** The save ended without writing (declined or refused). */
    protected void onFinishSaving()
    {
        onSaveFinished(false, true);
    }
}
