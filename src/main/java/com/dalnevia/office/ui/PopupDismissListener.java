/*
 * Forwards every click to the held fragment's onPopupDismissed hook, which is empty unless a
 * subclass overrides it.
 */
package com.dalnevia.office.ui;

import android.view.View;

final class PopupDismissListener implements View.OnClickListener
{
    final BottomPopupsFragment fragment;

    PopupDismissListener(BottomPopupsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        fragment.onPopupDismissed();
    }
}
