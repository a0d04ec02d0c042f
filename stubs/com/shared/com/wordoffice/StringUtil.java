package com.shared.com.wordoffice;

/**
 * Stand-in for a string helper of injected promo code: emptiness test.
 */
public final class StringUtil
    {
    private StringUtil()
        {
        }

    public static boolean isEmpty(CharSequence s)
        {
        return s == null || s.length() == 0;
        }
    }
