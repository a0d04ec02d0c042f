package com.dalnevia.office.ui;

import com.fenlerel.connect.common.files.Details;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.ApiCallback;

final class FileOpenFragment$21
		implements
		ApiCallback
{
	final FileOpenFragment this$0;

	FileOpenFragment$21(FileOpenFragment fragment)
	{
		this$0 = fragment;
	}

	@Override
	public final void onSuccess(Object result) {
		// The result must be a Details object.
		Details details = (Details) result;
		// Acts only when a cached revision exists and differs from the server's head revision.
		// Without a cache nothing happens.
		if ( this$0.cacheRevision != null && !this$0.cacheRevision.equals(details.getHeadRevision()) ) {
			FileOpenFragment.access$9100(this$0);
		}
	}

	@Override
	public final void onError(ApiException apiException) {
		new StringBuilder("details onError ").append(apiException);
	}
}
