/*
 * A banner bar that takes its message from an ordered list of agitation bars, and can mirror that
 * message into a second linked instance called the slave. Once remote config is ready, init builds
 * the list, sets the master as each bar's controller and registers this view as each bar's
 * listener. As bars report ready conditions, onConditionsReady picks the master's activeBar. show
 * and showWithAnimation set readyToShow and post showPreviewTask. That task writes the active
 * bar's message into the slave, or into the master when no slave is linked, and reveals it.
 * Clicks, dismissal and refreshes go through masterBanderol, so a slave acts on its master's
 * state.
 */
package com.dalnevia.office.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.debug.DebugFlags;
import com.fenlerel.config.RemoteConfig;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.ToolbarHost;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.monetization.GoPremiumPromotion;
import com.dalnevia.office.monetization.PreferenceStore;
import com.dalnevia.office.monetization.AgitationBarEntry;
import com.dalnevia.office.monetization.agitation.bar.AgitationBar;
import com.dalnevia.office.monetization.agitation.bar.FallbackAgitationBar;
import com.dalnevia.office.monetization.agitation.bar.MissingFontsAgitationBar;
import com.dalnevia.office.monetization.agitation.bar.PrefsAgitationBar;
import com.dalnevia.office.monetization.agitation.bar.PromotionAgitationBar;
import com.dalnevia.office.monetization.agitation.bar.SecondaryPrefsAgitationBar;
import com.dalnevia.office.officeCommon.R;

import java.util.ArrayList;
import java.util.List;

public class BanderolLinearLayout extends LinearLayout implements View.OnClickListener, AgitationBar.AgitationBarController, AgitationBarEntry.ConditionsReadyListener {
    static final String AGITATION_BAR_FEATURE_LOG_TAG = "IAgitationBarFeature";
    /**
     * Read once when the class loads, and shared by every instance.
     */
    private static boolean loggingEnabled = DebugFlags.isEnabled(DebugFlags.BANDEROL_LOGS);
    private TextView messageView;
    private View closeButton;
    private ImageView infoIcon;
    private View spaceView;
    /**
     * Set by the show methods. scheduleShow posts the show task only while this is true.
     */
    private boolean readyToShow;
    private boolean useAnimation;
    /**
     * When this is set, hiding turns off the toolbar shade through it instead of hiding this view.
     */
    private ToolbarHost visibilityListener;
    private boolean dismissed = false;
    private boolean hideOnFocusLoss = false;
    private PromotionAgitationBar promotionBar;

    /**
     * The order of this list is the priority used by onConditionsReady.
     */
    ArrayList<AgitationBar> agitationBars = new ArrayList<AgitationBar>();
    /**
     * Only the master's value is read. Every use goes through masterBanderol.activeBar.
     */
    private AgitationBar activeBar = null;
    private boolean shownOnce = false;
    private PreferenceStore preferences;
    /**
     * Starts as this, points to the master while this view is linked as a slave, and is set to
     * null when unlinked.
     */
    private BanderolLinearLayout masterBanderol;
    private BanderolLinearLayout slaveBanderol;
    private boolean isSlave;
    private MissingFontsAgitationBar reminderBar = null;

    /**
     * Static, so showing any instance marks it for all of them. It is read by setSlaveBanderol and
     * unlinkSlave.
     */
    private static boolean banderolShown;

    public BanderolLinearLayout(Context context) {
        super(context);
        init();
    }

    public BanderolLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BanderolLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BanderolLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public Activity getActivity() {
        return ViewUtils.getActivity(getContext());
    }

    private void init() {
        // Every instance starts as its own master and hidden.
        masterBanderol = this;
        ViewUtils.hide(this);
        final BanderolLinearLayout self = this;
        // The list is filled only once remote config is ready. Until then it is empty, so no bar
        // can become active.
        RemoteConfig.runWhenReady(new Runnable() {
            @Override
            public void run() {
                preferences = new PreferenceStore("banderolPrefs");

                agitationBars.add(GoPremiumPromotion.createInstance(preferences, true));
                // These calls reuse the promotion and reminder bars if refreshPromotion or
                // updateReminder created them earlier.
                ensurePromotionBar();
                agitationBars.add(promotionBar);
                ensureReminderBar();
                agitationBars.add(reminderBar);
                agitationBars.add(new PrefsAgitationBar(preferences));

                agitationBars.add(new SecondaryPrefsAgitationBar(preferences));
                agitationBars.add(new FallbackAgitationBar(preferences));

                for (AgitationBar agitation : agitationBars) {
                    // Reads masterBanderol when the runnable runs, so a view that has already been
                    // linked as a slave gets its master as controller.
                    agitation.setAgitationBarController(masterBanderol);
                    agitation.setOnConditionsReadyListener(self);
                    agitation.init();
                }
            }
        }, getContext());
    }


    public synchronized void show(ToolbarHost visibilityListener) {
        // clear the slave's listener
        if(slaveBanderol != null){
            // showPreviewTask shades the toolbar through the slave's listener. Clearing that
            // listener means a linked slave is shown without shading.
            slaveBanderol.useAnimation = false;
            slaveBanderol.visibilityListener = null;
        }
        readyToShow = true;
        useAnimation = true;
        this.visibilityListener = visibilityListener;

        // If no bar is active yet, nothing is posted. onConditionsReady calls scheduleShow again
        // once a bar is chosen.
        scheduleShow();
    }

    public synchronized void showWithAnimation(boolean animation, ToolbarHost visibilityListener) {
        readyToShow = true;
        useAnimation = animation;
        this.visibilityListener = visibilityListener;

        if (loggingEnabled) {
            AppLogger.log(Log.DEBUG, AGITATION_BAR_FEATURE_LOG_TAG, "READYTOBESHOWN:");
        }

        scheduleShow();
    }

    public synchronized void showAfterRefresh(boolean animation, ToolbarHost visibilityListener)
    {
        // The reminder bar is created if needed and sent a null list before showing.
        ensureReminderBar();
        updateReminder((List<String>) null);
        showWithAnimation(animation, visibilityListener);
    }

    private void scheduleShow() {
        if (readyToShow) {
            if (masterBanderol != null && masterBanderol.activeBar != null)
                post(showPreviewTask);
        }
    }

    private void hideBanderol() {
        if (loggingEnabled) {
            AppLogger.log(Log.DEBUG, AGITATION_BAR_FEATURE_LOG_TAG, "hide");
        }

        // With a listener, only the toolbar shade is turned off and the view stays as it is.
        // Without one, the view itself is hidden.
        if (visibilityListener == null) {
            ViewUtils.hide(BanderolLinearLayout.this);
        } else {
            visibilityListener.setToolbarItemsShade(false, useAnimation);
        }

    }

    private Runnable showPreviewTask = new Runnable() {
        @Override
        public void run() {
            // Only a non-slave shows anything. A slave is filled and shown by its master's task.
            if (!isSlave) {
                final BanderolLinearLayout master = masterBanderol;
                final BanderolLinearLayout slave = slaveBanderol == null ? masterBanderol : slaveBanderol;

                if (loggingEnabled) {
                    AppLogger.log(Log.DEBUG, AGITATION_BAR_FEATURE_LOG_TAG, "showPrv");
                }
                // Nothing is shown after dismissal, or while the active bar reports itself
                // invalid.
                if (masterBanderol != null && !master.dismissed && (masterBanderol != null && masterBanderol.activeBar != null && masterBanderol.activeBar.isValidForAgitationBar() != false)) {
                    synchronized (master) {
                        slave.messageView.setText(masterBanderol.activeBar.getMessage());
                        // onShow fires only on the first display, not on every repost.
                        if (!shownOnce) {
                            masterBanderol.activeBar.onShow();
                            masterBanderol.shownOnce = true;
                        }
                        banderolShown =  true;
                        ViewUtils.show(slave);

                        if(slave.visibilityListener != null)
                            slave.visibilityListener.setToolbarItemsShade(true, slave.useAnimation);
                    }
                }
            }
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(this);
        // These child lookups must run before setSlaveBanderol, showControls, the focus-loss
        // runnable or setTextColor, since those use the fields without null checks.
        messageView = (TextView) findViewById(R.id.banderol_text);
        closeButton = findViewById(R.id.banderol_close);
        spaceView = findViewById(R.id.banderol_space);
        closeButton.setOnClickListener(this);

        infoIcon = (ImageView) findViewById(R.id.banderol_info);
    }

    @Override
    public void onClick(View v) {
        // A click on the bar body goes to the active bar. The close button is the only other view
        // given this listener here, and clicking it dismisses the banner.
        if (v == this) {
            if (masterBanderol != null && masterBanderol.activeBar != null) {
                masterBanderol.activeBar.onClick();
            }
        } else {
            dismiss();
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View nextFocus = super.focusSearch(focused, direction);
        if (nextFocus != null) {
            // Focus may not leave the bar to the left, and leaving to the right lands on the bar
            // itself.
            if (direction == View.FOCUS_LEFT && !ViewUtils.isDescendant(nextFocus, this)) {
                nextFocus = null;
            } else if (direction == View.FOCUS_RIGHT && !ViewUtils.isDescendant(nextFocus, this)) {
                nextFocus = this;
            }
        }
        return nextFocus;
    }

    public synchronized void unlinkSlave(BanderolLinearLayout slave) {
        final BanderolLinearLayout slaveThis = slave;
        // The flag is cleared on the view passed in, while the back link is cleared on the stored
        // slave.
        slaveThis.isSlave = false;
        if (slaveBanderol != null) {
            slaveBanderol.masterBanderol = null;
        }
        this.slaveBanderol = null;
        // If a banner was shown and this one is still wanted, the master shows itself again
        // without animation.
        if (banderolShown && readyToShow && !dismissed) {
            this.useAnimation = false;
            post(showPreviewTask);
        }
    }

    public synchronized void setSlaveBanderol(BanderolLinearLayout slave) {
        this.slaveBanderol = slave;
        this.slaveBanderol.masterBanderol = this;
        final BanderolLinearLayout slaveThis = this.slaveBanderol;
        slaveThis.isSlave = true;

        // The slave copies the master's choice between the close button and the spacer.
        slaveThis.closeButton.setVisibility(this.closeButton.getVisibility());
        slaveThis.spaceView.setVisibility(this.spaceView.getVisibility());

        // Once a banner has been shown, the master hides itself, and the next show task writes
        // into the slave.
        if (banderolShown) {
            hideBanderol();
        }

        if (dismissed)
            slaveThis.hideBanderol();
    }

    @Override
    public final void onConditionsReady(AgitationBarEntry entry) {
        if (loggingEnabled) {
            AppLogger.log(Log.DEBUG, AGITATION_BAR_FEATURE_LOG_TAG, "onConditionsReady EVALUATION:");
        }
        if (masterBanderol != null && masterBanderol.activeBar == null) {
            for (AgitationBar agitation : agitationBars) {
                if (loggingEnabled) {
                    AppLogger.log(Log.DEBUG, AGITATION_BAR_FEATURE_LOG_TAG, "onConditionsReady " + agitation);
                    AppLogger.log(Log.DEBUG, AGITATION_BAR_FEATURE_LOG_TAG, "onConditionsReady areConditionsReady:" + agitation.areConditionsReady());
                }
                if (agitation.areConditionsReady() != true) {
                    break;
                }
                if (loggingEnabled) {
                    AppLogger.log(Log.DEBUG, AGITATION_BAR_FEATURE_LOG_TAG, "onConditionsReady isValidForAgitationBar:" + agitation.isValidForAgitationBar());
                }
                if (agitation.isValidForAgitationBar() == true) {
                    masterBanderol.activeBar = agitation;
                    scheduleShow();
                    return;
                }
            }
        } else {
            if (loggingEnabled) {
                AppLogger.log(Log.DEBUG, AGITATION_BAR_FEATURE_LOG_TAG, "onConditionsReady skip");
            }
        }
    }

    public synchronized void refreshActiveBar() {
        if (masterBanderol == null)
            return;
        if (masterBanderol.activeBar != null) {
            // If the refreshed bar is no longer valid, the master and any distinct slave are both
            // hidden and marked dismissed, and showPreviewTask will no longer show them.
            masterBanderol.activeBar.refresh();
            if (!masterBanderol.activeBar.isValidForAgitationBar()) {
                synchronized (masterBanderol) {
                    if (masterBanderol != null && !masterBanderol.dismissed) {
                        masterBanderol.hideBanderol();
                        masterBanderol.dismissed = true;
                    }
                    if (slaveBanderol != null && slaveBanderol != masterBanderol && !slaveBanderol.dismissed) {
                        slaveBanderol.dismissed = true;
                        slaveBanderol.hideBanderol();
                    }
                }
            }
        }

    }

    public final void updateReminder(List<String> missingFonts) {
        // Creating the reminder bar lazily lets this work before the init runnable has run.
        ensureReminderBar();
        reminderBar.onMissingFonts(missingFonts);
    }

    public final void refreshPromotion() {
        ensurePromotionBar();
        promotionBar.update();
    }

    /**
     * The lazy creators are synchronized so that concurrent callers cannot create two bars.
     */
    private synchronized void ensureReminderBar() {
    	if(reminderBar == null) {
            reminderBar = new MissingFontsAgitationBar(ViewUtils.getActivity(getContext()));
    	}
    }

    private synchronized void ensurePromotionBar() {
    	if (promotionBar == null) {
    		promotionBar = new PromotionAgitationBar(getContext());
    	}
    }

    @Override
    public final void dismiss() {
        // The active bar is told first, then this view is hidden and flagged. Because the master
        // is flagged too, dismissing a slave also stops the master from showing.
        if (masterBanderol != null && masterBanderol.activeBar != null) {
            masterBanderol.activeBar.onDismiss();
        }
        hideBanderol();
        dismissed = true;
        if(masterBanderol != null){
            masterBanderol.dismissed = true;
            masterBanderol.hideBanderol();
        }
    }

    @Override
    public final void showControls() {
        // Swaps the close button for the spacer on this view and on a linked slave. The focus-loss
        // runnable reverses this.
        ViewUtils.hide(closeButton);
        ViewUtils.show(spaceView);
        if(slaveBanderol != null){
            ViewUtils.hide(slaveBanderol.closeButton);
            ViewUtils.show(slaveBanderol.spaceView);
        }
    }

    @Override
    public final void setHideOnFocusLoss() {
        // A one-shot flag that the next window focus loss consumes.
        hideOnFocusLoss = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // One second after the window loses focus, the close button comes back and the spacer is
        // hidden, on both this view and a linked slave.
        if (!hasFocus && hideOnFocusLoss) {
            hideOnFocusLoss = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.show(closeButton);
                    ViewUtils.hide(spaceView);
                    if(slaveBanderol != null){
                        ViewUtils.show(slaveBanderol.closeButton);
                        ViewUtils.hide(slaveBanderol.spaceView);
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Each bar is cleaned up when the view leaves the window. The list is created with the
        // field, so it is never null here.
        if (agitationBars != null) {
            for (AgitationBar agitation : agitationBars) {
                agitation.clean();
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setTextColor(int color) {
        messageView.setTextColor(color);
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // users of the same icon resource.
        infoIcon.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
