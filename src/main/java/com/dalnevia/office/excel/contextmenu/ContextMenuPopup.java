package com.dalnevia.office.excel.contextmenu;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevia.office.ui.ListPopup;

/**
 * The "Set language" list under the menu's button: the spell-check languages, the checked one
 * marked; a pick checks the edited text in that language.
 */
public class ContextMenuPopup extends ListPopup
{
    public ContextMenuPopup(View anchor, View decorView, ContextMenuController controller)
    {
        super(anchor, decorView, controller.getAdapter(), controller.callback);
        ListView list = getListView();
        if (controller.title != null)
        {
            TextView header = new TextView(anchor.getContext());
            int padding = Math.round(8 * anchor.getResources().getDisplayMetrics().density);
            header.setPadding(padding, padding, padding, padding);
            header.setText(controller.title);
            controller.header = header;
            list.addHeaderView(header, null, false);
        }
        if (controller.footer != null)
            list.addFooterView(controller.footer, null, false);
        list.setDivider(controller.divider);
        list.setDividerHeight(1);
        if (controller.background != null)
            setBackgroundDrawable(controller.background);
        // Set again so that the header added after it is shown.
        setAdapter(controller.adapter, controller.getSelectedIndex());
    }

    @Override
    protected boolean isCheckable()
    {
        return true;
    }

    public final View getAnchor()
    {
        return anchor;
    }

    /** Shows the list with the item at the index (-1: none) checked. */
    final void setAdapter(ListAdapter adapter, int selected)
    {
        ListView list = getListView();
        if (adapter != null)
            list.setAdapter(adapter);
        if (selected >= 0)
            list.setItemChecked(selected + list.getHeaderViewsCount(), true);
    }
}
