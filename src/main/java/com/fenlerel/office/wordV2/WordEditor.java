/*
 * Shows one engine document and edits it from three buttons. createContentView inflates the layout
 * and wires the save, insert-symbol and lookup buttons, so it must run before openDocument, which
 * uses documentView. The document field stays null until an open succeeds, which is why the save
 * and symbol clicks check it. Picked glyphs come back through onGlyphInserted and go into the view
 * as text. Selection changes arrive through onSelectionChanged and switch the lookup button on or
 * off.
 */
package com.fenlerel.office.wordV2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevia.office.Component;
import com.dalnevia.office.FontsNotInstalledException;
import com.dalnevia.office.MissingFontsDialog;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.TwoRowFragment;
import com.dalnevia.office.ui.presenter.base.ContentPresenter;
import com.dalnevia.office.util.ExternalLinkLauncher;
import com.dalnevia.office.word.InsertSymbolView;
import com.dalnevia.office.wordcommon.R;
import com.fenlerel.office.wordV2.nativecode.WBEDocument;
import com.fenlerel.office.wordV2.nativecode.WBEDocumentError;

import java.io.File;

/**
 * The Word module's screen (Component.Word): opens the document through the engine, shows its
 * pages in a DocumentView, inserts a symbol picked in InsertSymbolView at the caret, looks the
 * selected word up in a dictionary and saves through the engine.
 */
public class WordEditor extends TwoRowFragment<WordEditor.Presenter>
        implements DocumentView.Listener, InsertSymbolView.GlyphInsertListener
{
    /** The font InsertSymbolView opens with while no symbol was used yet. */
    private static final String SYMBOL_FONT = "Arial";

    /**
     * Owned engine document; it is null before a successful openDocument and is never set to a
     * document whose open failed.
     */
    private WBEDocument document;
    /**
     * Bound in createContentView; openDocument, onGlyphInserted, lookUpSelection and the lookup
     * state all read it afterwards.
     */
    private DocumentView documentView;
    /**
     * Enabled only while the selection has non-blank text, as decided in onSelectionChanged.
     */
    private View lookupButton;

    /** The document's presenter for the host screen: a document of the engine has no cloud copy to sync. */
    public static final class Presenter implements ContentPresenter
    {
        /**
         * The presenter keeps no state, so every lifecycle callback is empty.
         */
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

    @Override
    public Presenter createPresenter()
    {
        return new Presenter();
    }

    @Override
    public String getFileTypeName()
    {
        return Component.Word.flurryComponent;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.word_editor, group, false);
        documentView = (DocumentView) root.findViewById(R.id.word_document_view);
        documentView.setListener(this);
        root.findViewById(R.id.word_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // saveFile dereferences document without a check, so a click before the open
                // finished must stop here.
                if (document != null)
                    requestSave();
            }
        });
        root.findViewById(R.id.word_insert_symbol).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (document != null)
                    showInsertSymbol();
            }
        });
        lookupButton = root.findViewById(R.id.word_lookup);
        lookupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                lookUpSelection();
            }
        });
        return root;
    }

    @Override
    protected void openDocument(String path)
    {
        // Opened into a local first, so a failed open never reaches the document field or the
        // view.
        WBEDocument opened = new WBEDocument();
        int error = opened.open(path);
        if (error != WBEDocumentError.noError) {
            // The failed native document is freed at once instead of waiting for its finalizer.
            opened.delete();
            showOpenError(error);
            return;
        }
        document = opened;
        documentView.setDocument(document);
        // the pages take the keys once they show
        documentView.post(new Runnable()
        {
            @Override
            public void run()
            {
                documentView.requestFocus();
            }
        });
        // Called only after both the field and the view hold the new document.
        onDocumentLoaded();
    }

    /** A new document is saved as a docx: its name has the extension that the save picker keeps. */
    @Override
    public String getSaveName()
    {
        // For example, a new document whose base name is "Report" saves as "Report.docx"; an
        // opened file keeps its name unchanged.
        return isNewDocument() ? super.getSaveName() + ".docx" : super.getSaveName();
    }

    private void showOpenError(int error)
    {
        // outOfMemory and accessDenied each get their own message; any other nonzero code falls to
        // the generic one.
        int message = error == WBEDocumentError.outOfMemory ? R.string.word_open_error_memory
                : error == WBEDocumentError.accessDenied ? R.string.word_open_error_access
                : R.string.word_open_error_other;
        // Dismissing the report finishes the activity, so a document that failed to open leaves
        // the screen. The null check covers a fragment already detached when the dialog closes.
        ErrorReporter.report(activity, new Exception(getString(message)), new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (activity != null)
                    activity.finish();
            }
        });
    }

    @Override
    protected void saveFile(File file)
    {
        // The document is non-null here because the save click checks it before requestSave.
        int error = document.save(file.getPath());
        if (error != WBEDocumentError.noError)
            showSaveError(new Exception(getString(R.string.word_save_error)));
        // Reported on both outcomes, with success true only for noError; the error dialog is
        // raised first.
        onSaveFinished(error == WBEDocumentError.noError, false);
    }

    private void showInsertSymbol()
    {
        InsertSymbolView symbols;
        try {
            // The view's constructor throws when the fonts it needs are absent; that case offers
            // the fonts instead of the table.
            symbols = new InsertSymbolView(activity, this);
        } catch (FontsNotInstalledException e) {
            // the symbol table's fonts are the office fonts: offer their package
            FontsBizLogic.loadFonts(activity, new FontsBizLogic.FontsCallback()
            {
                @Override
                public void onFontsLoaded(FontsBizLogic.FontSelection fonts)
                {
                    // create may return null, so the dialog is shown only when one was made.
                    MissingFontsDialog dialog = MissingFontsDialog.create(activity, SYMBOL_FONT, fonts, false);
                    if (dialog != null)
                        dialog.show();
                }
            });
            // No symbol dialog follows here; the user must click the button again once fonts are
            // present.
            return;
        }
        // The symbol view is the listener of both buttons, so it alone decides on click whether a
        // glyph is inserted.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.word_insert_symbol)
                .setView(symbols)
                .setPositiveButton(android.R.string.ok, symbols)
                .setNegativeButton(android.R.string.cancel, symbols)
                .show();
    }

    @Override
    public void onGlyphInserted(char glyphChar, String fontName)
    {
        // The font name is not used; only the character goes to the view as a one-character
        // string.
        documentView.insertText(String.valueOf(glyphChar));
    }

    private void lookUpSelection()
    {
        // Trimmed so a selection of only spaces or line breaks launches no lookup.
        String word = documentView.getSelectedText().trim();
        if (word.length() > 0)
            ExternalLinkLauncher.lookupInDictionary(this, word);
    }

    @Override
    public void onSelectionChanged(DocumentView view)
    {
        // The same test as lookUpSelection, so the button is enabled exactly when a click would
        // start a lookup.
        lookupButton.setEnabled(view.getSelectedText().trim().length() > 0);
    }
}
