package com.fenlerel.util;

/**
 * Builds hash codes field by field: each step multiplies what came before by an odd prime and
 * adds the field's hash code.
 */
public final class HashCodeUtil
{
    private static final int PRIME = 37;

    private HashCodeUtil()
    {
    }

    /** The seed combined with the object's hash code (0 for null). */
    public static int hash(int seed, Object object)
    {
        return PRIME * seed + (object == null ? 0 : object.hashCode());
    }
}
