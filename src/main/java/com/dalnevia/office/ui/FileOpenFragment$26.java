package com.dalnevia.office.ui;

/**
 * Runnable that calls showRetryPrompt on the fragment when it runs.
 */
final class FileOpenFragment$26
		implements
		Runnable
{
	final FileOpenFragment this$0;

	FileOpenFragment$26(FileOpenFragment fragment)
	{
		this$0 = fragment;
	}

	@Override
	public final void run()
	{
		this$0.showRetryPrompt();
	}
}
