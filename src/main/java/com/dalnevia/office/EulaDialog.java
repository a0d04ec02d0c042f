/*
 * Non-cancellable terms dialog that builds an HTML body from the EULA and privacy-policy links and
 * a channel-specific welcome header, and uses the last line of the terms as the checkbox label.
 * The constructor computes the message, title and checkbox text. onCreate inflates the layout,
 * fills it, and adds accept and decline buttons; ticking the checkbox enables accept. Pressing
 * accept starts the tracking, analytics, registration and connect services, records the event and
 * notifies acceptListener.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.connect.client.common.ConnectInitializer;
import com.fenlerel.office.common.R;
import com.fenlerel.registration2.LicenseRegistration;
import com.fenlerel.registration2.RegistrationTracker;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.googleAnaliticsTracker.TrackerInitializer;
import com.dalnevia.office.analytics.Analytics;

public final class EulaDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	public static interface AcceptListener
	{
		void onAccept();
	}
	/**
	 * Resource label for the checkbox. When non-zero it takes precedence over checkBoxText; the
	 * constructor sets it to 0.
	 */
	private int checkBoxTextRes;
	public AcceptListener acceptListener;
	private CharSequence checkBoxText;
	private int acceptButtonRes;
	private View contentView;
	private Activity activity;
	private int declineButtonRes;
	private String eulaSource;
	private CharSequence message;
	private int messageRes;
	private int titleRes;
	private CharSequence title;

	public EulaDialog(final Activity activity, final String eulaSource)
	{
        super(activity);
        this.titleRes = R.string.terms_conds_title;
        this.messageRes = R.string.terms_conds_text;
        this.acceptButtonRes = R.string.terms_conds_accept_button;
        this.declineButtonRes = R.string.terms_conds_decline_button;
        this.checkBoxTextRes = 0;
		// The terms string takes these two anchors as its first and second format arguments.
		final String eulaAnchor = "<a href=\"" + PdfExportListener.EulaSettings.termsUrl + "\">" + 
				getContext().getString(R.string.terms_conds_eula) + "</a>";
		final String privacyAnchor = "<a href=\"" + PdfExportListener.EulaSettings.privacyUrl + "\">" + 
				getContext().getString(R.string.terms_conds_privacy_policy) + "</a>";
		final String pkgName = getContext().getResources().getResourcePackageName(R.string.terms_conds_text);
		getContext().getResources().getResourcePackageName(R.string.terms_conds_text2);
		// The terms text is looked up by a name the tracker supplies, in the package that owns
		// terms_conds_text. If no such string exists, getIdentifier returns 0 and getString below
		// throws.
		final int eula = getContext().getResources().getIdentifier(AnalyticsTracker.getTermsTextResourceName(), "string", pkgName);
		final int source = VersionCompatibilityUtils.isSharp()?R.string.terms_conds_text_sharp:eula;
		String text = getContext().getString(source, eulaAnchor, privacyAnchor);
		text = text.replaceAll("\n", "<br/>");
		CharSequence checkBoxText = null;
		if (text.lastIndexOf("<br/>") >= 0)
		{
			checkBoxText = text.substring(text.lastIndexOf("<br/>") + 5);
		}
		else
		{
			checkBoxText = text;
		}
		final int headerText = com.fenlerel.build.config.AnalyticsTracker.getChannel().equalsIgnoreCase("huawei_free") ? 
				R.string.welcome_viewer_head_5_huawei : R.string.welcome_viewer_head_5;
		String message = getContext().getString(headerText);
		message = message.replaceAll("\n", "<br/>");
		message = "<center>" + message + "</center><br/><br/>" + text;
		message = message.substring(0, message.lastIndexOf("<br/>"));
		Linkify.addLinks(new SpannableString(checkBoxText), 15);
        checkBoxText = Html.fromHtml((String)checkBoxText);
		final CharSequence messageHtml = Html.fromHtml(message);
		final CharSequence title = getContext().getString(R.string.terms_conds_title);
        this.checkBoxText = checkBoxText;
		this.message = messageHtml;
		this.title = title;
        setTitle(title);
		this.activity = activity;
		this.eulaSource = eulaSource;
        // Only the accept or decline button can close the dialog; back presses and touches outside
        // it are ignored.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		final Context context = getContext();
		this.contentView = LayoutInflater.from(context).inflate(R.layout.eula_dialog, null);
        setView(this.contentView);
		// A message from the constructor or setMessage takes precedence; messageRes is only a
		// fallback.
		if (this.message != null)
		{
			this.getMessageView().setText(this.message);
		}
		else
		{
			this.getMessageView().setText(this.messageRes);
		}

        // Without a resource label, the HTML label goes to the messageCheckBox view. If there is
        // no label at all, the dont_ask checkbox is hidden.
        if (checkBoxTextRes != 0)
        {
            getDontAskCheckBox().setText(checkBoxTextRes);
        }
        else
        {
            // get html values for checkbox checkBoxText view
            if (checkBoxText != null)
            {
                getMessageCheckBox().setText(checkBoxText);

            }
            else
                this.getDontAskCheckBox().setVisibility(View.GONE);
        }
		

		// The accept button follows the checkbox: enabled when ticked, disabled when cleared.
		getDontAskCheckBox().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View view)
			{
				if (((CheckBox)view).isChecked())
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				else
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
		});

		// A title set in the constructor takes precedence over titleRes.
		if (this.title != null)
		{
			super.setTitle(this.title);
		}
		else if (this.titleRes > 0)
		{
            setTitle(this.titleRes);
		}
		else
			this.requestWindowFeature(1);

		// Both buttons report to onClick below, which tells them apart by the which value.
		if (this.acceptButtonRes > 0)
            setButton(DialogInterface.BUTTON_POSITIVE,
                    context.getString(this.acceptButtonRes), this);

		if (this.declineButtonRes > 0)
			 setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(this.declineButtonRes), this);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Only stores the text. It takes effect when onCreate fills the message view, so it must be
	 * called before the dialog is first shown.
	 */
	@Override
	public final void setMessage(final CharSequence message)
	{
		this.message = message;
	}

	/**
	 * contentView is assigned in onCreate, so these lookups work only after that.
	 */
	public TextView getMessageView()
	{
		return (TextView)this.contentView.findViewById(R.id.message);
	}

	public final CheckBox getDontAskCheckBox()
	{
		return (CheckBox)this.contentView.findViewById(R.id.dont_ask);
	}

	public TextView getMessageCheckBox()
	{
		return (TextView)this.contentView.findViewById(R.id.messageCheckBox);
	}

	/**
	 * Any button other than positive (-1) only drops the activity reference and leaves the EULA
	 * unaccepted.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		if (which != -1)
		{
			activity = null;
			return;
		}

		// The acceptance flag is stored only when the checkbox is ticked, but the steps below run
		// on every accept press.
		if (this.getDontAskCheckBox().isChecked())
		{
			PdfExportListener.EulaSettings.acceptEula();
		}
		final Intent intent = this.activity.getIntent();
		// A launch from the dormant-user notification is tracked under a separate event name.
		final boolean dormantEula = intent != null && "com.fenlerel.ACTION_DORMANT_USER_NOTIFICATION".equals(intent.getAction());
		// Tracking and analytics are initialised before the accepted event is recorded below.
		TrackerInitializer.initialize();

		Analytics.init();
        RegistrationTracker.onEulaAccepted();
		ConnectInitializer.initialize();
        StatManager.setStatus(1);
        // record okbutton tapped
        if (dormantEula)
        {
            StatManager.trackEvent(StatArg.Category.ModuleType.NORMAL, "DormantEULA", "accepted");
        }
        else
        {
            StatManager.trackEvent(StatArg.Category.ModuleType.NORMAL, "EULA", "accepted");
        }
        // Optional public hook, called after tracking and before the license update.
        if (this.acceptListener != null)
		{
			this.acceptListener.onAccept();
		}
        LicenseRegistration.update();


	}

    /**
     * URL span that shows an "unable to open URL" message instead of throwing when no activity can
     * handle the link.
     */
    public static class DefensiveURLSpan extends URLSpan
    {

		public DefensiveURLSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			try {
				super.onClick(widget);
			}
			catch (ActivityNotFoundException e) {
				ActivityUtils.showActivityNotFound(R.string.unable_to_open_url);
			}
    	}

  }
}
