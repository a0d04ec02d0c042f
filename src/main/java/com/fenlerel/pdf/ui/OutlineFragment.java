/*
 * Lists the host's outline, indenting each item by its level, and on a tap sends the host to the
 * item's destination. The fragment is registered as a document listener while its view exists. It
 * rebuilds the adapter from the host's outline whenever the document changes. With no outline the
 * list is empty and the empty view shows.
 */
package com.fenlerel.pdf.ui;

import com.fenlerel.pdf.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFOutline;

/**
 * The document's outline (bookmarks) as a list, items indented by their depth; a tap goes to the
 * item's place.
 */
public class OutlineFragment extends Fragment implements AdapterView.OnItemClickListener, DocumentActivity.DocumentListener
{
    private ListView listView;
    private OutlineAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pdf_outline_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        // Without a document activity the list gets no adapter and no listener is registered.
        DocumentActivity activity = Utils.getDocumentActivity(getActivity());
        if (activity != null)
        {
            activity.addDocumentListener(this);
            adapter = new OutlineAdapter(activity.getOutline());
            listView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        DocumentActivity activity = Utils.getDocumentActivity(getActivity());
        // Mirrors the registration in onCreateView, so the host stops calling a fragment whose
        // view is gone.
        if (activity != null)
            activity.removeDocumentListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDocumentChanged(PDFDocument document)
    {
        DocumentActivity activity = Utils.getDocumentActivity(getActivity());
        // listView is null before onCreateView, so a change reported then is skipped; onCreateView
        // reads the outline itself.
        if (activity != null && listView != null)
        {
            adapter = new OutlineAdapter(activity.getOutline());
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        PDFOutline.Item item = adapter.getItem(position);
        DocumentActivity activity = Utils.getDocumentActivity(getActivity());
        // Items without a destination do nothing on a tap.
        if (activity != null && item.destination != null)
            activity.goToDestination(item.destination);
    }

    private static final class OutlineAdapter extends BaseAdapter
    {
        private final PDFOutline outline;

        OutlineAdapter(PDFOutline outline)
        {
            this.outline = outline;
        }

        @Override
        public int getCount()
        {
            // A null outline gives an empty list.
            return outline != null ? outline.getCount() : 0;
        }

        @Override
        public PDFOutline.Item getItem(int position)
        {
            return outline.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused, so padding and text are set every time; a row may have
            // shown an item of another level.
            TextView text = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_outline_item, parent, false));
            PDFOutline.Item item = getItem(position);
            // 16 dp per level, plus one step so top-level items are indented too: level 2 at
            // density 2 gives 32 × 3 = 96 pixels of left padding.
            int indent = (int) (16 * parent.getResources().getDisplayMetrics().density);
            text.setPadding(indent * (item.level + 1), text.getPaddingTop(), text.getPaddingRight(), text.getPaddingBottom());
            text.setText(item.title);
            return text;
        }
    }
}
