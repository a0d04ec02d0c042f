package com.fenlerel.util;

/**
 * Shows another character sequence in upper case, so that a char-by-char comparison with an
 * upper-case constant (TextUtils.equals("TO", sequence)) ignores case. set() points it at another
 * sequence without a new object.
 */
public final class CaseInsensitiveSequence implements CharSequence {
    private CharSequence sequence;

    public CaseInsensitiveSequence() {
        this("");
    }

    public CaseInsensitiveSequence(CharSequence sequence) {
        set(sequence);
    }

    public void set(CharSequence sequence) {
        this.sequence = sequence != null ? sequence : "";
    }

    @Override
    public int length() {
        return sequence.length();
    }

    @Override
    public char charAt(int index) {
        return Character.toUpperCase(sequence.charAt(index));
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new CaseInsensitiveSequence(sequence.subSequence(start, end));
    }

    @Override
    public String toString() {
        return sequence.toString().toUpperCase();
    }
}
