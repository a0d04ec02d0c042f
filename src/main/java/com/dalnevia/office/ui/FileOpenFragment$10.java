package com.dalnevia.office.ui;

import com.box.onecloud.android.OneCloudData;
import com.fenlerel.box.BoxWrapperException;
import com.fenlerel.util.FileUtils;
import com.dalnevia.office.officeCommon.R;

/**
 * Upload listener for the fragment's document. It maps byte progress to the tracker and adopts the
 * file name the upload ends with.
 */
final class FileOpenFragment$10
	implements
		OneCloudData.UploadListener
{
    final FileOpenFragment this$0;

    FileOpenFragment$10( FileOpenFragment fragment)
    {
        super();
        this$0 = fragment;
    }

    @Override
    public final void onProgress(long progress, long maxProgress) {
        // For example, 512 of 2048 gives 25. A maxProgress of 0 gives NaN or Infinity, which the
        // cast turns into 0 or Integer.MAX_VALUE.
        int percent = (int) (((double)progress / (double)maxProgress) * 100);
        this$0.activity.progressTracker.setProgress(percent);
        // Once everything is sent, the bar turns indeterminate until onComplete ends it.
        if (percent >= 100 )
            this$0.activity.progressTracker.onIndeterminateStart();
    }

    @Override
    public final void onError() {
        this$0.showSaveError(new BoxWrapperException(this$0.getString(R.string.box_net_err_upload_failed)));
        this$0.activity.progressTracker.onFinished();
    }

    @Override
    public final void onComplete()  {
        this$0.activity.progressTracker.onIndeterminateEnd();
        String name = this$0.oneCloudData.getFileName();
        // A differing name is split into base name and compound extension. The base is cut at the
        // first place the extension text occurs.
        if (!name.equals(this$0.documentInfo._name + this$0.documentInfo._extension)) {
            this$0.documentInfo._extension = FileUtils.getExtensionWithCompound(name);
            this$0.documentInfo._name = name.substring(0, name.indexOf(this$0.documentInfo._extension));
        }
        this$0.refreshUi();
    }
}
