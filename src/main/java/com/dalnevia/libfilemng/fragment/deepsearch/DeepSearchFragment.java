package com.dalnevia.libfilemng.fragment.deepsearch;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.FilesHost;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BaseFileProvider;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;

import java.util.List;
import java.util.Locale;

/**
 * Searches a folder and everything under it ("deepsearch://" with the folder's encoded uri) for
 * the files and folders whose names hold the text typed in its search field ("search_query" to start
 * with). Without a text it lists the folder itself.
 */
public class DeepSearchFragment extends DirFragment {
    public static final String SEARCH_QUERY = "search_query";
    private String query = "";

    /** The search location of the folder. */
    public static Uri searchUri(Uri folder) {
        return Uri.parse("deepsearch://" + Uri.encode(folder.toString()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().getString(SEARCH_QUERY) != null)
            query = getArguments().getString(SEARCH_QUERY);
        super.onCreate(savedInstanceState);
        if (!query.isEmpty())
            ((DeepSearchLoader) loader).setQuery(query);
    }

    @Override
    protected BaseFileProvider createLoader() {
        return DeepSearchLoader.create(FileEntryFactory.getSearchBaseUri(getUri()), this, false);
    }

    /** The search field over the results. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText field = new EditText(inflater.getContext());
        field.setId(R.id.search_field);
        field.setSingleLine(true);
        field.setHint(R.string.search_hint);
        field.setText(query);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        layout.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(super.onCreateView(inflater, layout, savedInstanceState));
        return layout;
    }

    /** Searches for the text: the loader walks the folder again and the names are matched here. */
    public void search(String text) {
        query = text.trim();
        ((DeepSearchLoader) loader).setQuery(query);
        showEntries();
    }

    @Override
    protected boolean isShown(IListEntry entry) {
        return query.isEmpty() || entry.getName().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
    }

    /** The search is running or done; the host shows it as loading. */
    public void setSearching(boolean searching) {
        FilesHost host = getFilesHost();
        if (host != null)
            host.setLoadingState(searching);
    }

    @Override
    protected List<LocationInfo> getLocationInfo() {
        List<LocationInfo> locations = FileEntryFactory.getLocationInfo(FileEntryFactory.getSearchBaseUri(getUri()));
        locations.add(new LocationInfo(AppContext.get().getString(R.string.search_results_title), getUri()));
        return locations;
    }
}
