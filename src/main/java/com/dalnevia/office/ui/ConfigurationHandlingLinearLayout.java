/*
 * Forwards a layout's configuration changes to an optional listener, after asserting that the
 * passed configuration matches the context's resources. The nested watcher is such a listener. It
 * keeps a snapshot of the last configuration and layout state and runs its callback only when
 * orientation, screen dp size or the DialogUtils layout state differs. On each call it checks the
 * context's configuration and then the application's, and always stores what it last checked.
 */
package com.dalnevia.office.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenlerel.android.AppContext;
import com.dalnevia.android.ui.ToolbarHost;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.util.DialogUtils;

public class ConfigurationHandlingLinearLayout extends LinearLayout
{
	private ToolbarHost.ConfigurationChangedListener onConfigurationChangedListener;

	@TargetApi(21)
	public ConfigurationHandlingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public ConfigurationHandlingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public ConfigurationHandlingLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ConfigurationHandlingLinearLayout(Context context)
	{
		super(context);
	}

	public ToolbarHost.ConfigurationChangedListener getOnConfigurationChangedListener()
	{
		return onConfigurationChangedListener;
	}

	public void setOnConfigurationChangedListener(ToolbarHost.ConfigurationChangedListener onConfigurationChangedListener)
	{
		this.onConfigurationChangedListener = onConfigurationChangedListener;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The assertion lets listeners read the configuration from the resources rather than
		// receive it as an argument.
		UiUtils.assertTrue(newConfig.equals(getContext().getResources().getConfiguration()));

		if (onConfigurationChangedListener != null)
		{
			onConfigurationChangedListener.onConfigurationChanged2();
		}
	}

	public static final class ConfigurationChangeWatcher implements ToolbarHost.ConfigurationChangedListener
	{
		private final Context             context;
		private Configuration  lastConfiguration = null;
		private int            lastState         = 1;
		private Runnable callback          = null;

		public ConfigurationChangeWatcher(Context context, Runnable callback)
		{
			// A copy is stored so that later comparisons use values fixed at this moment.
			lastConfiguration = new Configuration(context.getResources().getConfiguration());
			this.context = context;
			this.callback = callback;

			lastState = DialogUtils.getLayoutState();
		}

		@Override
		public final void onConfigurationChanged2()
		{
			Configuration newConfig = context.getResources().getConfiguration();
			int state = DialogUtils.getLayoutState();

			boolean layoutChanged = isSignificantChange(newConfig, state);

			// The context's configuration may lag behind; check the application's one as well
			if (!layoutChanged)
			{
				newConfig = AppContext.get().getResources().getConfiguration();
				layoutChanged = isSignificantChange(newConfig, state);
			}

			// This is saved even when no change counted, so the next call compares against the
			// configuration just checked. That is the application's configuration whenever the
			// context's showed no change.
			lastConfiguration = new Configuration(newConfig);
			lastState = state;

			if (layoutChanged && callback != null)
			{
				callback.run();
			}
		}

		private boolean isSignificantChange(Configuration newConfig, int state)
		{
			// For example, a rotation from portrait to landscape returns here at once. Screen dp
			// sizes are compared only on Android N and later; on older versions only the layout
			// state is left to differ.
			if (newConfig.orientation != lastConfiguration.orientation)
				return true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				if (lastConfiguration.screenHeightDp != newConfig.screenHeightDp)
					return true;

				if (lastConfiguration.screenWidthDp != newConfig.screenWidthDp)
					return true;
			}

			if (state != lastState)
				return true;

			return false;

		}
	}
}
