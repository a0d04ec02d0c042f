package com.dalnevia.office.fragment.main;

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
 * The screen of one module, opened from its home screen tile ("OsHomeModuleTypeKey"): a button
 * that creates a new document of the module (the PDF module scans one).
 */
public class HomeCompomentFragment extends BasicDirFragment {

    private OsHomeModuleModel getModule() {
        Object type = getArguments() != null ? getArguments().getSerializable("OsHomeModuleTypeKey") : null;
        return type instanceof OsHomeModuleModel ? (OsHomeModuleModel) type : OsHomeModuleModel.Documents;
    }

    private int getTitleRes() {
        switch (getModule()) {
            case Spreadsheet:
                return R.string.new_spreadsheet;
            case Presentation:
                return R.string.new_presentation;
            case PDF:
                return R.string.home_quick_pdf;
            default:
                return R.string.new_document;
        }
    }

    private NewFileType getNewFileType() {
        switch (getModule()) {
            case Spreadsheet:
                return NewFileType.EXCEL;
            case Presentation:
                return NewFileType.POWERPOINT;
            case PDF:
                return NewFileType.PDF;
            default:
                return NewFileType.WORD;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        Button button = new Button(inflater.getContext());
        button.setText(getTitleRes());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof INewFileListener)
                    ((INewFileListener) getActivity()).onNewFileRequested(getNewFileType(), "Module", null);
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public List<LocationInfo> getLocations() {
        List<LocationInfo> list = new ArrayList<>();
        list.add(new LocationInfo(getString(getTitleRes()), IListEntry.HOME_COMPONENT_URI));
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
