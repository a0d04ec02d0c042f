package com.fenlerel.util;

import android.text.InputFilter;

/**
 * Caps the length of the text in a field at max characters; input beyond it is cut.
 */
public class LengthLimitFilter extends InputFilter.LengthFilter {

    public LengthLimitFilter(int max) {
        super(max);
    }
}
