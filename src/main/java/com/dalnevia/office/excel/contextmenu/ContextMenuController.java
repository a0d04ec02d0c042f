package com.dalnevia.office.excel.contextmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.menu.anchor.Anchor;
import com.dalnevia.office.excel.menu.anchor.CellAnchor;
import com.dalnevia.office.excel.menu.anchor.ShapeAnchor;
import com.dalnevia.office.excel.spellcheck.SpellChecker;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.spellcheck.SpellCheckLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewer's context menu of the edited text: the spell check of the text being edited (the
 * cell's or a text box's, the target) worked out again a moment after each change, and the
 * "Set language" list shown from the menu (ContextMenuPopup).
 */
public class ContextMenuController extends SpellChecker
{
    /** How long after a change the text is checked again, in ms. */
    private static final int CHECK_DELAY = 500;

    /** The text that is checked: its editor, and where it stands (a cell or a shape). */
    public static final class Target
    {
        public final EditText view;
        public final Anchor anchor;

        public Target(EditText view, Anchor anchor)
        {
            this.view = view;
            this.anchor = anchor;
        }
    }

    public ExcelViewer owner;
    public Context context;
    public LayoutInflater inflater;
    public Handler handler;
    /** The text checked now, or null. */
    public Target target;
    /** The check asked for after a change, still to run; null once it ran or was taken. */
    public Runnable pendingAction;
    /** The language list's popup, what it was shown at, and its parts. */
    public ContextMenuPopup popup;
    public View anchor;
    public ArrayAdapter<CharSequence> adapter;
    public ListView listView;
    public View header;
    public View footer;
    public CharSequence title;
    public Drawable background;
    public Drawable divider;
    /** Hears the pick of a language in the popup. */
    public AdapterView.OnItemClickListener callback;

    public ContextMenuController(ExcelViewer viewer)
    {
        owner = viewer;
        context = viewer.activity;
        inflater = LayoutInflater.from(context);
        handler = new Handler(Looper.getMainLooper());
        title = context.getString(R.string.excel_popup_language);
        background = new ColorDrawable(0xffffffff);
        divider = new ColorDrawable(0xffd0d0d0);
        callback = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The header row comes first in the list.
                int index = position - (listView != null ? listView.getHeaderViewsCount() : 0);
                if (items != null && index >= 0 && index < items.size())
                    setLanguage(items.get(index).first.shortName);
            }
        };
        loadLanguages(context);
    }

    @Override
    public final ExcelViewer getViewer()
    {
        return owner;
    }

    /** The list shown in the popup: the languages' names. */
    final ArrayAdapter<CharSequence> getAdapter()
    {
        List<CharSequence> names = new ArrayList<CharSequence>();
        if (items != null)
            for (Pair<SpellCheckLanguage, CharSequence> item : items)
                names.add(item.second);
        adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_single_choice, names);
        return adapter;
    }

    /** The index of the checked language in the list, -1 when it is not listed. */
    final int getSelectedIndex()
    {
        if (items != null)
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).first.shortName.equals(getLanguage()))
                    return i;
        return -1;
    }

    public final void setPopup(ContextMenuPopup popup)
    {
        this.popup = popup;
        anchor = popup != null ? popup.getAnchor() : null;
        listView = popup != null ? popup.getListView() : null;
    }

    @Override
    protected CharSequence getCheckedText()
    {
        return target != null && target.view != null ? target.view.getText() : null;
    }

    /** The language list changed: the popup shows it again (the device's language may have changed). */
    public final void refreshMenu()
    {
        items = null;
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadLanguages(context);
    }

    @Override
    protected void onLanguagesLoaded()
    {
        if (popup != null && popup.isShowing())
            popup.setAdapter(getAdapter(), getSelectedIndex());
    }

    /** The edited text changed: it is checked again a moment later, the last check dropped. */
    public final void onEditTextChanged()
    {
        cancelPending();
        target = findTarget();
        if (pendingAction != null)
            handler.removeCallbacks(pendingAction);
        pendingAction = new Runnable()
        {
            @Override
            public void run()
            {
                if (pendingAction != this)
                    return;
                pendingAction = null;
                update(false);
            }
        };
        handler.postDelayed(pendingAction, CHECK_DELAY);
    }

    /** Checks the target's text again; unless forced, only when no check of it is waiting. */
    public final void update(boolean force)
    {
        if (target == null || target.view == null)
            return;
        if (!force && isLoading())
            return;
        load();
    }

    /** The text edited now: the text box's, else the focused cell editor's. */
    private Target findTarget()
    {
        ExcelViewer viewer = owner;
        TableView tableView = viewer != null ? viewer.getTableView() : null;
        if (tableView == null)
            return null;
        if (tableView.isTextBoxEditing())
        {
            ShapeAnchor shape = new ShapeAnchor();
            TextBoxEditManager manager = tableView.getTextBoxEditManager();
            shape.shapeIndex = manager != null ? manager.shapeIndex : -1;
            return new Target(viewer.getTextBox(), shape);
        }
        Selection selection = tableView.getSelection();
        if (selection == null)
            return null;
        CellAnchor cell = new CellAnchor();
        cell.row = selection.top;
        cell.column = selection.left;
        return new Target(viewer.getFocusedInput(), cell);
    }
}
