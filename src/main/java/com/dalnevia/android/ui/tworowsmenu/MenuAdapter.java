package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/** The tabs of a menu as a list (the spinner's items, the tabs under "more"): each shows its title. */
final class MenuAdapter extends ArrayAdapter<MenuItem>
{
    MenuAdapter(Context context, int resource)
    {
        super(context, resource, new ArrayList<MenuItem>());
    }
}
