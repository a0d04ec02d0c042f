package com.dalnevia.office.ui;

import android.widget.Toast;

import com.dalnevia.office.officeCommon.R;

final class FileOpenFragment$8
	implements
		Runnable
{
	final FileOpenFragment this$0;

    FileOpenFragment$8( FileOpenFragment fragment)
    {
        super();
        this$0 = fragment;
    }

    @Override
    public final void run() {
        Toast.makeText(this$0.activity, R.string.box_net_err_upload_failed, Toast.LENGTH_SHORT).show();
        // After the failure toast, a save is requested only when the original document has a uri.
        if ( this$0.documentInfo._original.uri != null ) {
            this$0.requestSave();
        }
    }
}
