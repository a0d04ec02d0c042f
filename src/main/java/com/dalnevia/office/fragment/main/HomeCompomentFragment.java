/*
 * Builds one module's screen on top of NewFileButtonsFragment. The module is read from the
 * fragment arguments and decides both the button title and the NewFileType, so the title, the
 * document type and the location title stay in step. The PDF module also gets a second button for
 * PDF_CONVERT. Each press reaches the activity's listener with the source "Module" and no extras,
 * because getNewFileExtras is not overridden.
 */
package com.dalnevia.office.fragment.main;

import android.net.Uri;
import android.widget.LinearLayout;

import com.dalnevia.office.files.NewFileType;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fragment.NewFileButtonsFragment;
import com.dalnevia.office.officeCommon.R;

/**
 * The screen of one module, opened from its home screen tile ("OsHomeModuleTypeKey"): a button
 * that creates a new document of the module (the PDF module scans one, or converts a document to PDF).
 */
public class HomeCompomentFragment extends NewFileButtonsFragment {

    private OsHomeModuleModel getModule() {
        // No arguments, no value under the key, or a value of another type all fall back to
        // Documents. For example, empty arguments give the Word title and the WORD type.
        Object type = getArguments() != null ? getArguments().getSerializable("OsHomeModuleTypeKey") : null;
        return type instanceof OsHomeModuleModel ? (OsHomeModuleModel) type : OsHomeModuleModel.Documents;
    }

    /**
     * Used for both the button and the location title, so the two always show the same string.
     */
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

    /**
     * Mirrors getTitleRes case by case. A new module needs an entry in both switches, or it falls
     * through to Word in both.
     */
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
    protected void addButtons(LinearLayout layout) {
        addButton(layout, getTitleRes(), getNewFileType());
        // getModule reads the arguments again on each call rather than using a stored value.
        if (getModule() == OsHomeModuleModel.PDF)
            addButton(layout, R.string.convert_to_pdf, NewFileType.PDF_CONVERT);
    }

    @Override
    protected String getNewFileSource() {
        return "Module";
    }

    @Override
    protected int getLocationTitleRes() {
        return getTitleRes();
    }

    @Override
    protected Uri getLocationUri() {
        return IListEntry.HOME_COMPONENT_URI;
    }
}
