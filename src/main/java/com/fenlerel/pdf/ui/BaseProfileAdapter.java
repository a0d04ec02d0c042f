/*
 * Wraps a CursorAdapter over the stored content profiles and adds one trailing row, so this outer
 * adapter answers for counts, view types and ids while the inner one binds the profile rows. The
 * inner adapter starts with no cursor, so until a filter runs the list holds only the trailing
 * row. Filtering through the inner adapter's Filter calls runQuery off the main thread and swaps
 * the returned cursor in. The registered DataSetObserver relays each such change, which is how the
 * outer list refreshes.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.persistence.ContentProfile;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.persistence.ProfileListState;
import com.fenlerel.pdf.ui.content.ContentView;

/**
 * The content profiles of a list state, each drawn in its row's content_view, and after them one
 * row (view type 1) that makes a new profile of the state's type. {@link #state} holds the
 * profiles' cursor: filtering it (a null constraint keeps the state's filter text) reloads them.
 */
public class BaseProfileAdapter extends BaseAdapter
{
    public final CursorAdapter state;
    final ProfileListState listState;
    final int viewResId;
    final Context context;

    public BaseProfileAdapter(Context c, ProfileListState listState, int viewResId)
    {
        this.context = c;
        this.listState = listState;
        this.viewResId = viewResId;
        // Flags 0 means no content observer and no auto-requery; a null cursor counts as zero
        // rows.
        state = new CursorAdapter(c, null, 0)
        {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent)
            {
                // Inflated against the parent but not attached, so the row gets the parent's
                // layout params.
                return LayoutInflater.from(context).inflate(BaseProfileAdapter.this.viewResId, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor)
            {
                // A row layout without content_view is left unbound, and a cursor row that
                // ContentProfile cannot build is only logged, leaving the row as it is.
                ContentView content = (ContentView) view.findViewById(R.id.content_view);
                if (content == null)
                    return;
                try
                {
                    content.setContent(new ContentProfile(cursor));
                }
                catch (PDFError e)
                {
                    PDFTrace.e("Error showing a content profile", e);
                }
            }
        };
        state.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(CharSequence constraint)
            {
                // A non-empty constraint wins; null or empty falls back to the list state's saved
                // filter text, so clearing the search brings back the state's own filter. Type and
                // sort order always come from listState.
                String filter = constraint != null && constraint.length() > 0 ? constraint.toString() : BaseProfileAdapter.this.listState.filterText;
                try
                {
                    return new PDFPersistenceMgr(context.getApplicationContext()).getContentProfileList(filter,
                            BaseProfileAdapter.this.listState.type, BaseProfileAdapter.this.listState.sortBy,
                            BaseProfileAdapter.this.listState.sortOrder);
                }
                catch (PDFPersistenceExceptions.DBException e)
                {
                    PDFTrace.e("Error reading content profile list", e);
                    // A null cursor leaves zero profile rows, so only the trailing new-profile row
                    // shows.
                    return null;
                }
            }
        });
        state.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated()
            {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount()
    {
        // For example, three profiles give a count of 4: positions 0 to 2 are profiles and 3 is
        // the new-profile row.
        return state.getCount() + 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only the last position, equal to the profile count, is type 1; the two types let the
        // list recycle profile rows and the TextView row separately.
        return position == state.getCount() ? 1 : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // The trailing row has no cursor item, so it gives null here and -1 as its id.
        return position < state.getCount() ? state.getItem(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position < state.getCount() ? state.getItemId(position) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (getItemViewType(position) == 0)
            return state.getView(position, convertView, parent);
        // A recycled view is reused only if it is a TextView; otherwise the new-item layout is
        // inflated, and its root must be a TextView for the cast.
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(R.layout.pdf_content_profiles_new_item, parent, false);
        view.setText(listState.type.getEditorTitleResId());
        return view;
    }
}
