package com.fenlerel.office.wordV2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnevia.office.CallbacksActivity;
import com.dalnevia.office.FontsNotInstalledException;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.LoginFragment;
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
public class WordEditor extends LoginFragment<CallbacksActivity>
        implements DocumentView.Listener, InsertSymbolView.GlyphInsertListener
{
    private WBEDocument document;
    private DocumentView documentView;
    private View lookupButton;
    private DrawerLayout drawerLayout;
    private ImageView iconView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.word_editor, container, false);
        drawerLayout = (DrawerLayout) root;
        iconView = (ImageView) root.findViewById(R.id.word_icon);
        documentView = (DocumentView) root.findViewById(R.id.word_document_view);
        documentView.setListener(this);
        root.findViewById(R.id.word_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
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
    protected DrawerLayout getDrawerLayout()
    {
        return drawerLayout;
    }

    @Override
    protected ImageView getIconView()
    {
        return iconView;
    }

    @Override
    protected void openDocument(String path)
    {
        WBEDocument opened = new WBEDocument();
        int error = path != null ? opened.open(path) : WBEDocumentError.other;
        if (error != WBEDocumentError.noError) {
            opened.delete();
            showOpenError(error);
            return;
        }
        document = opened;
        documentView.setDocument(document);
        onDocumentLoaded();
    }

    private void showOpenError(int error)
    {
        int message = error == WBEDocumentError.outOfMemory ? R.string.word_open_error_memory
                : error == WBEDocumentError.accessDenied ? R.string.word_open_error_access
                : R.string.word_open_error_other;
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
        int error = document.save(file.getPath());
        if (error != WBEDocumentError.noError)
            showSaveError(new Exception(getString(R.string.word_save_error)));
        onSaveFinished(error == WBEDocumentError.noError, false);
    }

    private void showInsertSymbol()
    {
        InsertSymbolView symbols;
        try {
            symbols = new InsertSymbolView(activity, this);
        } catch (FontsNotInstalledException e) {
            ErrorReporter.report(activity, e, (DialogInterface.OnDismissListener) null);
            return;
        }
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
        documentView.insertText(String.valueOf(glyphChar));
    }

    private void lookUpSelection()
    {
        String word = documentView.getSelectedText().trim();
        if (word.length() > 0)
            ExternalLinkLauncher.lookupInDictionary(this, word);
    }

    @Override
    public void onSelectionChanged(DocumentView view)
    {
        lookupButton.setEnabled(view.getSelectedText().trim().length() > 0);
    }
}
