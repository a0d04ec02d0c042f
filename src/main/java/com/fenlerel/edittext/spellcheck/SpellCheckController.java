package com.fenlerel.edittext.spellcheck;

/**
 * The spell checking of the edited text: the editor it reports to (suggestions chosen, the language
 * of the selection changed) and the misspelt words it marks.
 */
public class SpellCheckController
{
    /** What the text editor does for the spell checker. */
    public interface SpellCheckListener
    {
        void insertSuggestion(String suggestion, int from, int to);

        void replaceWithSuggestion(String word, String suggestion, String language);

        void refreshSpellCheck();

        void setSelectionLanguage(String language);

        void nextSpellSuggestion();

        void previousSpellSuggestion();

        void ignoreSpellError();
    }

    /** The editor of the text being checked, or null. */
    public SpellCheckListener listener;
}
