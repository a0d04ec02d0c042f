/*
 * Handles a click on an entry of the "more" list. When the toolbar has no special button, the
 * clicked entry's text becomes the more button's title and its menu item is selected. Either way,
 * the more button ends up checked.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class MoreItemsListener implements AdapterView.OnItemClickListener {
    final TabsMSTwoRowsToolbar toolbar;

    MoreItemsListener(TabsMSTwoRowsToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.toolbar.specialButton == null) {
            // Assumes each row view of the list is a TextView; the title is its displayed text,
            // not the menu item's title.
            this.toolbar.setMoreButtonTitle(((TextView) view).getText());
            this.toolbar.selectItem(this.toolbar.moreAdapter.getItem(position).getItemId());
        }
        // Runs even when specialButton is set, so the more button is checked without any selection
        // change.
        this.toolbar.moreButton.setChecked(true);
    }
}
