package com.dalnevia.libfilemng.fragment;

/**
 * How a screen wants the floating action button: shown or not, its menu (0 for none) and icon.
 */
public class FabConfig {
    public final boolean visible;
    public final int menuResId;
    public final int iconResId;

    public FabConfig(boolean visible, int menuResId, int iconResId) {
        this.visible = visible;
        this.menuResId = menuResId;
        this.iconResId = iconResId;
    }
}
