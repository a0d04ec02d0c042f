package com.dalnevia.office.ui;

/**
 * Runnable that calls showCode later with the code fixed at construction.
 */
final class FileOpenFragment$25
		implements
		Runnable
{
	final FileOpenFragment this$0;
	final int code;

	FileOpenFragment$25(FileOpenFragment fragment, int i)
	{
		this$0 = fragment;
		code = i;
	}

	@Override
	public final void run()
	{
		this$0.showCode(code);
	}
}
