package com.fenlerel.office.wordV2.nativecode;

public final class SectionPropertiesPredefinedColumns {
    public static final int One = 0;
    public static final int Two = 1;
    public static final int Three = 2;
    public static final int Left = 3;
    public static final int Right = 4;
    public static final int Custom = 5;
}
