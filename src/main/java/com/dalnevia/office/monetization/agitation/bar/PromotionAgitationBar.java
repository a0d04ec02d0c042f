/*
 * Links one message-center message to the agitation bar. update() scans the stored messages, keeps
 * the newest one that wants the bar, marks the entry ready and then tells the listener. message,
 * ready and listener are shared under the object's lock. The listener is called outside that lock
 * in update() and inside it in setOnConditionsReadyListener.
 */
package com.dalnevia.office.monetization.agitation.bar;

import android.app.Activity;
import android.content.Context;

import com.dalnevia.office.AppInstallInfo;
import com.dalnevia.office.fragment.msgcenter.IMessageCenterType;
import com.dalnevia.office.fragment.msgcenter.MessageCenterController;

/**
 * The message center's message in the agitation bar: the newest stored message that asks for the
 * bar (unread and not closed there). update() picks it again once the messages changed; a click
 * opens it as the message center does, and closing the bar marks it closed there.
 */
public class PromotionAgitationBar implements AgitationBar
    {
    private final Context context;
    /**
     * Set by the bar; it stays null until then, and onClick falls back to the constructor's
     * context.
     */
    private AgitationBarController controller;
    private ConditionsReadyListener listener;
    private IMessageCenterType message;
    /**
     * Stays false until the first update(), so areConditionsReady reports false before init.
     */
    private boolean ready;

    public PromotionAgitationBar(Context context)
        {
        this.context = context;
        }

    /** Picks the message to show from the stored messages. */
    public void update()
        {
        IMessageCenterType newest = null;
        // The strict '>' keeps the first message met when two share a timestamp.
        for (IMessageCenterType m : MessageCenterController.getInstance().getAllMessagesForAgitationBarAndPopup())
            if (m.shouldShowInAgitationBar() && (newest == null || m.getTimestamp() > newest.getTimestamp()))
                newest = m;
        ConditionsReadyListener l;
        // Message and ready change together, so a reader never sees ready with a stale choice. The
        // listener is copied so it can be called after the lock is released.
        synchronized (this)
            {
            message = newest;
            ready = true;
            l = listener;
            }
        if (l != null)
            l.onConditionsReady(this);
        }

    @Override
    public void init()
        {
        // Only the first init scans; refresh() always rescans.
        if (!ready)
            update();
        }

    @Override
    public void refresh()
        {
        update();
        }

    @Override
    public synchronized void setOnConditionsReadyListener(ConditionsReadyListener listener)
        {
        this.listener = listener;
        // A listener set after update() would otherwise never hear of readiness.
        if (ready)
            listener.onConditionsReady(this);
        }

    @Override
    public synchronized boolean areConditionsReady()
        {
        return ready;
        }

    @Override
    public synchronized boolean isRunningNow()
        {
        return message != null;
        }

    @Override
    public synchronized boolean isValidForAgitationBar()
        {
        // Checked again on each call, because the chosen message can stop wanting the bar after it
        // was picked, while isRunningNow still reports true.
        return message != null && message.shouldShowInAgitationBar();
        }

    @Override
    public synchronized CharSequence getMessage()
        {
        return message != null ? message.getAgitationBarMessage() : null;
        }

    @Override
    public void onShow()
        {
        }

    @Override
    public void onClick()
        {
        IMessageCenterType m = message;
        if (m == null)
            return;
        Activity activity = controller != null ? controller.getActivity() : null;
        // Without an activity, the click uses the stored context and passes a null component.
        Context c = activity != null ? activity : context;
        MessageCenterController.getInstance().handleMessageClick(m, c,
                activity != null ? AppInstallInfo.getComponent(activity.getIntent()) : null,
                MessageCenterController.Source.AGITATION_BAR);
        if (controller != null)
            controller.dismiss();
        }

    @Override
    public void onDismiss()
        {
        IMessageCenterType m = message;
        // The check avoids reporting a message as closed a second time.
        if (m != null && !m.isClosedInAgitationBar())
            MessageCenterController.getInstance().handleMessageDismissAgitationBar(m);
        }

    @Override
    public void setAgitationBarController(AgitationBarController controller)
        {
        this.controller = controller;
        }

    @Override
    public void clean()
        {
        }
    }
