/*
 * Handles a premium request from the analyzer's hidden-files entry. It logs an upgrade event
 * through StatManager and asks the fragment's activity to show the premium screen for the
 * requested product. The cast needs the fragment to be attached to a FileBrowserActivity.
 */
package com.dalnevia.libfilemng.fragment.analyze;

import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.fragment.premium.StoragePremiumListener;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;

final class HiddenFilesPremiumListener implements StoragePremiumListener {
	final AnalyzeDirFragment fragment;

	HiddenFilesPremiumListener(AnalyzeDirFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onPremiumRequested(String productId) {
		StatManager.trackEvent(StatArg.Category.ModuleType.PREM_UPGRADE, "analyzer_show_hidden_files_entry", "storage_info");
		
		final FileBrowserActivity activity = (FileBrowserActivity) fragment.getActivity();
		activity.showPremiumScreen(productId);
	}
}
