/*
 * Download screen for a module, built on DownloadActivity. It inflates the module initial screen
 * layout, styles it and the status bar for the component, and shows download progress. Both update
 * methods ignore calls for a different URI, but only when both URIs are non-null. They also look
 * up their views lazily, so they work even before setupViews has run.
 */
package com.dalnevia.office;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.util.FileUtils;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.ui.ModulesInitialScreen;

public class OfficeDownloadActivty extends DownloadActivity
{
	private ModulesInitialScreen moduleScreen = null;
	private ProgressBar progressBar = null;
	private TextView progressText = null;
	
	@Override
	final int getLayoutResId()
	{
		return R.layout.module_initial_screen_layout;
	}
	

	@Override
	final void setupViews()
	{
		if (moduleScreen == null) moduleScreen = (ModulesInitialScreen) findViewById(R.id.module_initial_screen);
		moduleScreen.setOperationString(String.format(getString(R.string.file_downloading2), ""));
		moduleScreen.setComponent(component);
		moduleScreen.setActivity(this);
		moduleScreen.setVisibility(View.VISIBLE);

        // Setting the status bar colour needs API 21; it uses the component's primary colour from
        // its module style.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int id = ModulesInitialScreen.getModuleStyle(OfficeDownloadActivty.this.component).primaryColorRes;
            int c = ContextCompat.getColor(OfficeDownloadActivty.this, id);
            getWindow().setStatusBarColor(c);
        }

		if (progressBar == null) progressBar = (ProgressBar) findViewById(R.id.module_initial_screen_progressbar);
		// The range of 1000 matches the scaling in updateDownloadStatus; the bar starts
		// indeterminate until a known total arrives.
		progressBar.setMax(1000);
		progressBar.setIndeterminate(true);

		if (progressText == null) progressText = (TextView) findViewById(R.id.module_initial_screen_progress_textview);
	}

 
	@Override
	public final void showDownloadNotification(String message, String anUri)
	{
		if (anUri != null && uri != null && !anUri.equals(uri)) return;
		if (moduleScreen == null) moduleScreen = (ModulesInitialScreen) findViewById(R.id.module_initial_screen);
		moduleScreen.setFileName(message);
		moduleScreen.setOperationString(String.format(getString(R.string.file_downloading2), ""));
	}
	
	@SuppressLint("SetTextI18n")
    @Override
	final void updateDownloadStatus(int progress, int maxProgress, String anUri)
	{
		if (anUri != null && uri != null && !anUri.equals(uri)) return;
		if (progressBar == null) progressBar = (ProgressBar) findViewById(R.id.module_initial_screen_progressbar);
		if (progressText == null) progressText = (TextView) findViewById(R.id.module_initial_screen_progress_textview);
		
		// A maxProgress of 0 or 1 counts as an unknown total, so the division below always has a
		// total of at least 2.
		boolean indeterminate = maxProgress <= 1;
		progressBar.setIndeterminate(indeterminate);
		if (!indeterminate)
		{
			// Example: 512 of 2048 gives 0.25 * 1000 = 250, shown as 25 %.
			int pidx = (int) ((float) progress / maxProgress * 1000);
			progressBar.setProgress(pidx);
			// progress is in tenths of a percent
			progressText.setText(pidx / 10 + " %");
		}
		else
		{
			// With no known total, the raw progress value is shown formatted as a file size.
			progressText.setText(FileUtils.formatFileSize((long) progress));
		}
		
	}
	
}
