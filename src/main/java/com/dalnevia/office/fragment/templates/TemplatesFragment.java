package com.dalnevia.office.fragment.templates;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.office.files.INewFileListener;
import com.dalnevia.office.files.NewFileType;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.officeCommon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * "New document": one button per blank document (Word, Excel, PowerPoint). A choice goes to the
 * activity's INewFileListener with the folder to save in ("save_as_path").
 */
public class TemplatesFragment extends BasicDirFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        addButton(layout, R.string.new_document, NewFileType.WORD);
        addButton(layout, R.string.new_spreadsheet, NewFileType.EXCEL);
        addButton(layout, R.string.new_presentation, NewFileType.POWERPOINT);
        return layout;
    }

    private void addButton(LinearLayout layout, int titleRes, final NewFileType type) {
        Button button = new Button(layout.getContext());
        button.setText(titleRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof INewFileListener) {
                    Bundle bundle = new Bundle();
                    Uri saveAs = getArguments() != null ? (Uri) getArguments().getParcelable("save_as_path") : null;
                    bundle.putParcelable("save_as_path", saveAs);
                    bundle.putString("flurry_analytics_module", "Templates");
                    ((INewFileListener) getActivity()).onNewFileRequested(type, "Templates", bundle);
                }
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public List<LocationInfo> getLocations() {
        List<LocationInfo> list = new ArrayList<>();
        list.add(new LocationInfo(getString(R.string.create_document_menu), IListEntry.TEMPLATES_URI));
        return list;
    }

    /**
     * Back returns to the screen this one was opened from.
     */
    @Override
    public boolean handleBackPressed() {
        return getFragmentManager() != null && getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void loadEntries() {
    }

    @Override
    public void refresh() {
    }
}
