/*
 * Asks the user to type a password a second time and hands it to a PasswordListener as a char
 * array. On OK, onClick copies the field into a new array, or passes null when the field is empty.
 * It calls the listener, zeroes the array and then dismisses, so a listener that needs the
 * characters later has to copy them.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dalnevia.office.excel.R;

import java.util.Arrays;

public final class ProtectPasswordDialog
	extends android.support.v7.app.AlertDialog
	implements View.OnClickListener {

	public ProtectPasswordDialog(Context context, PasswordListener listener)
	{
		super(context);
		this.callback = listener;
	}

	/**
	 * Receives the entered characters; when it is null, OK only dismisses the dialog.
	 */
	protected PasswordListener callback;

	private EditText getPasswordField()
	{
		return (EditText) findViewById(R.id.excel_protect_password);
	}

	protected final void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		setView(LayoutInflater.from(context).inflate(R.layout.excel_protect_password_dialog, null));
		setTitle(R.string.excel_protect_password_confirm_title);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
		super.onCreate(savedInstanceState);
	}

	protected final void onStart()
	{
		try
		{
			super.onStart();
			// Replacing the positive button's listener after super.onStart routes OK through
			// onClick; the field is cleared on each start so an earlier entry is not shown again.
			getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);

			EditText field = getPasswordField();
			field.setText("");
		}
		catch (Throwable ignore)
		{
		}
	}

	public final void onClick(View v)
	{
		try
		{
			if (callback != null)
			{
				char password[] = null;
				Editable edit = getPasswordField().getText();
				int len = edit.length();
				if (len > 0)
				{
					password = new char[len];
					edit.getChars(0, len, password, 0);
				}
				callback.onPasswordEntered(password);
				if (password != null)
					Arrays.fill(password, (char) 0);
			}

			dismiss();
		}
		catch (Throwable ignore)
		{
		}
	}

	public static interface PasswordListener {
		public void onPasswordEntered(char[] password);
	}
}
