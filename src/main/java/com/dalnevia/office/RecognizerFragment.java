package com.dalnevia.office;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick which of the available recognizers (argument "arr") opens the file; the
 * hosting EditorLauncher then opens it in the picked recognizer's module.
 */
public class RecognizerFragment extends ListFragment
{
    private List<EditorLauncher.IRecognizer> recognizers;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        recognizers = (List<EditorLauncher.IRecognizer>) getArguments().getSerializable("arr");
        List<String> names = new ArrayList<String>();
        for (EditorLauncher.IRecognizer r : recognizers)
            names.add(r.getComponent().name());
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        if (getActivity() instanceof EditorLauncher)
            ((EditorLauncher) getActivity()).openDocument(recognizers.get(position).getComponent());
    }
}
