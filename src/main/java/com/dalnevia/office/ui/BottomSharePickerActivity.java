/*
 * Shows a bottom-sheet share picker that can promote one featured app named by intent extras.
 * During activity filtering, the featured package's activity is held out of the list and
 * remembered. The featured row then hides its subtitle if that activity was found, and
 * launchFeatured either opens it or sends the user to a store page. Hiding the sheet finishes the
 * activity.
 */
package com.dalnevia.office.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mb.mon.MonetizationUtils;
import com.fenlerel.office.common.R;
import com.fenlerel.util.ActivityUtils;

public class BottomSharePickerActivity extends BottomIntentPickerActivity
{
	private String featuredActivity;
	private boolean featuredFound;
	private String  featuredPackage;

	@Override
	protected int getLayoutId()
	{
		return R.layout.bottom_share_intent_picker;
	}

	@Override
	protected boolean isAllowedActivity(ActivityInfo ai)
	{
		// With no featured package, equals(null) is false, so every activity is allowed. Otherwise
		// the featured package's entries are withheld, and if it has several, the last one checked
		// is recorded.
		if (!ai.packageName.equals(featuredPackage))
			return true;
		featuredActivity = ai.name;
		featuredFound = true;
		return false;
	}

	@Override
	protected int getIconSize()
	{
		return R.dimen.share_icon_size;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate, so isAllowedActivity already has it if the base setup
		// filters activities then.
		featuredPackage = getIntent().getStringExtra("featured_package");

		super.onCreate(savedInstanceState);

		View fabPopupContainer = findViewById(R.id.fab_bottom_popup_container);
		fabPopupContainer.setBackgroundResource(R.color.mstrt_transparent);

		if (featuredPackage == null)
			return;

		TextView title = (TextView) findViewById(R.id.app_title);
		TextView subtitle = (TextView) findViewById(R.id.app_subtitle);
		ImageView icon = (ImageView) findViewById(R.id.app_icon);

		// The title, subtitle and icon extras hold resource ids, so they are read with getIntExtra
		// and -1 as the default.
		title.setText(intent.getIntExtra("featured_name", -1));

		if (!featuredFound)
			subtitle.setText(intent.getIntExtra("featured_subtitle", -1));
		else
			subtitle.setVisibility(View.GONE);

		icon.setImageResource(intent.getIntExtra("featured_drawable", -1));
		findViewById(R.id.featured).setOnClickListener(new ItemsListenerHolder(this));

		View items = findViewById(R.id.items);
		android.support.v4.view.ViewCompat.requestApplyInsets(items);

		View bottomSheet = findViewById(R.id.bottom_sheet);
		BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
		behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
		{
			@Override
			public final void onSlide(View sheet, float slideOffset)
			{
			}

			@Override
			public final void onStateChanged(View sheet, int newState)
			{
				// 5: the sheet has been hidden
				if (newState == 5)
				{
					finish();
				}
			}
		});
	}

	final void launchFeatured()
	{
		// A found activity is launched directly. Otherwise the activity's own intent is rewritten
		// as an ACTION_VIEW of the store URI with the campaign appended, and its component is
		// cleared so the system resolves a viewer. The picker then closes.
		if (featuredFound)
			launchComponent(featuredPackage, featuredActivity);
		else
		{
			Intent intent = this.intent;
			Uri storeUri = intent.getParcelableExtra("featured_store_url");
			String   campaignType = intent.getStringExtra("featured_store_url_campaign");
			Uri uri = Uri.parse(MonetizationUtils.appendCampaign(storeUri.toString(), campaignType));
			intent.setData(uri);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setComponent(null);
			ActivityUtils.startSafely(this, intent);

			finish();
		}
	}
}
