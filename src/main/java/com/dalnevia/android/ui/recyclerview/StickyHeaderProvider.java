/*
 * One method hands out the ViewGroup offered as the sticky header container.
 */
package com.dalnevia.android.ui.recyclerview;

import android.view.ViewGroup;

public interface StickyHeaderProvider {
    ViewGroup getStickyHeaderContainer();
}
