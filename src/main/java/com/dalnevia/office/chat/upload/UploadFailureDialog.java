/*
 * Builds the failure dialog that ChatUploadTask.onUploadFailed passes to runInDialog, showing an
 * OK-only message and sending the button and cancel back to the owner task.
 */
package com.dalnevia.office.chat.upload;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.util.DialogUtils;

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
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getMessage());
		builder.setOnCancelListener(owner);
		int resId = R.string.ok;
		builder.setPositiveButton(context.getString(resId),
				owner);
		// Stored on the owner so its onClick, onCancel and wakeUp can recognize this dialog by
		// identity.
		owner.failureDialog = builder.create();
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
