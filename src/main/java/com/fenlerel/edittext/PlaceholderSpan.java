package com.fenlerel.edittext;

/**
 * Marks the text of an empty placeholder; the formatter drops it once the text has a character.
 */
public final class PlaceholderSpan
{
}
