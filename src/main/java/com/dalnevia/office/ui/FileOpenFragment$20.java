package com.dalnevia.office.ui;

import com.fenlerel.analytics.tracker.AnalyticsTracker;
import com.fenlerel.registration2.PremiumManager;
import com.dalnevia.office.UpgradePrompt;

final class FileOpenFragment$20
		implements
		Runnable
{
	final FileOpenFragment this$0;
	final PremiumManager premium;

	FileOpenFragment$20(FileOpenFragment fragment, PremiumManager premiummanager)
	{
		this$0 = fragment;
		premium = premiummanager;
	}

	@Override
	public final void run() {
		// The upgrade prompt shows only when an upgrade is due and the app runs as the free
		// version.
		if (premium.shouldShowUpgrade() && premium.isFreeVersion() && ( premium.isFreeVersion() || AnalyticsTracker.getTracker() != null ) )
		{
			this$0.showPrompt(new UpgradePrompt());
		}
	}
}
