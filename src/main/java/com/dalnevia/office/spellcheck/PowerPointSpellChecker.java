package com.dalnevia.office.spellcheck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.style.SuggestionSpan;

import com.fenlerel.edittext.spellcheck.SpellCheckController;

import java.lang.ref.WeakReference;

import org.apache.poi.hslf.model.TextShape;

/**
 * Spell checking of a presentation's text. The program has no checking engine (the dictionaries
 * it downloads serve the dictionary lookup): a check marks no word and drops the marks text had;
 * a replace-all shows its progress and can be canceled.
 */
public class PowerPointSpellChecker extends SpellCheckController
{
    /** When the texts are checked: after typing, a slide, a shape. */
    public final class Scheduler
    {
        /** Checks edited text of a shape. */
        public void check(Spannable text, TextShape shape)
        {
            clearMarks(text);
        }

        /** Checks the text of a slide's shapes. */
        public void checkSlide(int slideIndex)
        {
        }

        /** Checks the text of a shape. */
        public void checkShape(TextShape shape, int slideNumber)
        {
        }
    }

    public final Scheduler scheduler = new Scheduler();
    private final WeakReference<Activity> activity;
    private ProgressDialog progress;
    private DialogInterface.OnCancelListener cancelListener;

    public PowerPointSpellChecker(Activity activity)
    {
        this.activity = new WeakReference<Activity>(activity);
    }

    public Activity getActivity()
    {
        return activity.get();
    }

    /** Hears a cancel of the progress of a replace-all, which then shows. */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        cancelListener = listener;
        Activity a = getActivity();
        if (a == null || a.isFinishing())
            return;
        progress = new ProgressDialog(a);
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        progress.setOnCancelListener(listener);
        progress.show();
    }

    public void dismissProgress()
    {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        progress = null;
        cancelListener = null;
    }

    /** The marks are brought up to date with the text. */
    public void refresh()
    {
    }

    private static void clearMarks(Spannable text)
    {
        if (text == null)
            return;
        for (SuggestionSpan span : text.getSpans(0, text.length(), SuggestionSpan.class))
            if ((span.getFlags() & SuggestionSpan.FLAG_MISSPELLED) != 0)
                text.removeSpan(span);
    }
}
