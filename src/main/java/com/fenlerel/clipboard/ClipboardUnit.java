package com.fenlerel.clipboard;

import java.util.List;

/** What the presentation editor copied: texts (type 1), shapes (2) or a slide (3). */
public final class ClipboardUnit<T>
{
    public final List<T> _data;
    public final int _type;

    public ClipboardUnit(List<T> data, int type)
    {
        _data = data;
        _type = type;
    }
}
