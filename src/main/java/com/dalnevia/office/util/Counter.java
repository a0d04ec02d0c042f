package com.dalnevia.office.util;

/**
 * A mutable int, for handing a count back through a parameter.
 */
public final class Counter
    {
    public int value;

    public Counter()
        {
        }
    }
