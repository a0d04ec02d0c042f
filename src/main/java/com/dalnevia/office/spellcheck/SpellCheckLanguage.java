package com.dalnevia.office.spellcheck;

/** A language of the spell check; its short name (the language code) marks the popup's language button. */
public class SpellCheckLanguage
{
    public final String shortName;

    public SpellCheckLanguage(String shortName)
    {
        this.shortName = shortName;
    }
}
