/*
 * Offers three blank document types on NewFileButtonsFragment under the templates location. Every
 * press sends the source "Templates" along with a new extras bundle. The bundle carries the save
 * folder taken from the arguments and the analytics module name.
 */
package com.dalnevia.office.fragment.templates;

import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.dalnevia.office.files.NewFileType;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fragment.NewFileButtonsFragment;
import com.dalnevia.office.officeCommon.R;

/**
 * "New document": one button per blank document (Word, Excel, PowerPoint). A choice goes to the
 * activity's INewFileListener with the folder to save in ("save_as_path").
 */
public class TemplatesFragment extends NewFileButtonsFragment {

    @Override
    protected void addButtons(LinearLayout layout) {
        addButton(layout, R.string.new_document, NewFileType.WORD);
        addButton(layout, R.string.new_spreadsheet, NewFileType.EXCEL);
        addButton(layout, R.string.new_presentation, NewFileType.POWERPOINT);
    }

    @Override
    protected String getNewFileSource() {
        return "Templates";
    }

    @Override
    protected Bundle getNewFileExtras() {
        Bundle bundle = new Bundle();
        // With no arguments or no "save_as_path", saveAs is null. It is still put into the bundle,
        // so the key is always present.
        Uri saveAs = getArguments() != null ? (Uri) getArguments().getParcelable("save_as_path") : null;
        bundle.putParcelable("save_as_path", saveAs);
        bundle.putString("flurry_analytics_module", "Templates");
        return bundle;
    }

    @Override
    protected int getLocationTitleRes() {
        return R.string.create_document_menu;
    }

    @Override
    protected Uri getLocationUri() {
        return IListEntry.TEMPLATES_URI;
    }
}
