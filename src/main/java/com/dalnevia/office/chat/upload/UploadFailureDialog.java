package com.dalnevia.office.chat.upload;

import android.content.Context;
import android.support.v7.app.d;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.util.DialogUtils;

/**
 * Failure message step for ChatUploadTask.runInDialog. The owner handles both the button click and
 * cancel.
 */
final class UploadFailureDialog implements ChatUploadTask.DialogStep
{
	final ChatUploadTask owner;

	UploadFailureDialog(ChatUploadTask owner)
	{
		this.owner = owner;
	}

	@Override
	public void show()
	{
		Context context = owner.controller.getContext();
		d.a_2 builder = new d.a_2(context);
		builder.b(getMessage());
		builder.a(owner);
		int resId = R.string.ok;
		builder.a(context.getString(resId),
				owner);
		// Stored on the owner, so its onClick and onCancel can recognise this dialog by identity,
		// and wakeUp sees that a dialog exists.
		owner.failureDialog = builder.a();
		owner.failureDialog.setCanceledOnTouchOutside(false);
		DialogUtils.showDialog(owner.failureDialog);
	}

	@Override
	public CharSequence getMessage()
	{
		return AppContext.get().getString(
				R.string.chats_uploading_failed_message);
	}
}
