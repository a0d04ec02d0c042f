package com.dalnevia.office.ui.controls.edit;

/** Whether an editor is in editing mode (its document can be changed) or only shows it. */
public class EditModeController
{
    public boolean editMode;

    public void setEditMode(boolean value)
    {
        editMode = value;
    }
}
