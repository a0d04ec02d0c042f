package com.dalnevia.office.fragment.msgcenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mb.mon.PushMessage;
import com.mb.mon.PushNotificationData;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.android.AppContext;
import com.fenlerel.messagecenter.MessageCenterBase;
import com.fenlerel.threads.BackgroundTask;
import com.fenlerel.util.FileUtils;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.modaltaskservice.FBNotificationActivity;
import com.dalnevia.office.Component;
import com.dalnevia.office.eula.EulaSettings;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.monetization.CustomNotification;
import com.dalnevia.office.monetization.PreferenceStore;
import com.dalnevia.office.monetization.PushNotificationMessage;
import com.dalnevia.office.util.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles saving and retrieving messages from Message center
 */
public class MessageCenterController extends MessageCenterBase {

    private static final String TAG = "MessageCenterController";
    /**
     * When true, every read and write logs the full message JSON.
     */
    private static boolean PRINT_READ_WRITE_LOGS;

    private static final String PREFS_MC = "message_center_preferences";
    private static final String KEY_UNREAD_MESSAGES_COUNT = "unread_messages_count";
    private static final String KEY_PREFIX = "messages_prefix_";
    private static final String KEY_PRELOADED_MESSAGES_SETUP_DONE = "preloaded_messages_setup_done";
    private static final String KEY_WHAT_IS_NEW_CHECK_RUNNING = "what_is_new_check_running";
    private static final String KEY_WHAT_IS_NEW_LAST_BUILD_VERSION_CODE_CHECKED = "what_is_new_last_build_version_code_checked";
    private static final String KEY_POLL_MESSAGES_PRUNED = "poll_messages_pruned";
    private static PreferenceStore sPreferencesManager = new PreferenceStore(PREFS_MC);
    private static MessageCenterController mMessageCenterController;
    private ArrayList<WeakReference<UIUpdater>> _uiUpdaters = new ArrayList<>();

    public static MessageCenterController getInstance() {
        if (mMessageCenterController == null)
            mMessageCenterController = new MessageCenterController();
        return mMessageCenterController;
    }

    private void openDidYouKnow() {

    }

    public enum Source {
        MESSAGE_CENTER, AGITATION_BAR, MESSAGE_POPUP
    }

    /**
     * While tracking is disabled the count reads as 0. An increase then writes 1 and a decrease
     * writes 0, whatever value was stored before.
     */
    public int getUnreadMessagesCount() {
        if (!AnalyticsTracker.isTrackingEnabled()) {
            return 0;
        }
        return sPreferencesManager.getInt(KEY_UNREAD_MESSAGES_COUNT, 0);
    }

    public void increaseUnreadMessagesCount() {
        synchronized (this) {
            int newCount = getUnreadMessagesCount() + 1;

            sPreferencesManager.putInt(KEY_UNREAD_MESSAGES_COUNT, newCount);
        }
        // UI states passed to updaters: 1 = increased, 2 = decreased, 3 = all read.
        updateUI(1);
    }

    public void decreaseUnreadMessagesCount() {
        // The counter is clamped so it never goes below zero.
        synchronized (this) {
            int newCount = getUnreadMessagesCount() - 1;
            if (newCount < 0)
                newCount = 0;

            sPreferencesManager.putInt(KEY_UNREAD_MESSAGES_COUNT, newCount);
        }
        updateUI(2);
    }

    public void markAllAsRead() {
        // This walks every key in the file, including the int and boolean settings. getString on
        // those can throw, which is why that failure is ignored. Entries whose text is not a
        // message fail to parse and are logged.
        Map<String, ?> all = sPreferencesManager.getPrefs().getAll();

        for (Map.Entry<String, ?> pref : all.entrySet()) {
            String key = pref.getKey();

            String messageJson = null;

            try {
                messageJson = sPreferencesManager.getString(key, null);
            } catch (Throwable ex) {
                //let it be
            }

            if (messageJson != null) {
                try {
                    BaseMessage baseMessage = FileUtils.getPrettyMapper().readValue(messageJson, BaseMessage.class);
                    setMessageAsRead(baseMessage, true);
                } catch (Throwable ex) {
                    UiUtils.logError(ex);
                    AppLogger.log(Log.ERROR, TAG, "markAllAsRead error:" + ex.getMessage());
                }
            }
        }

        // The per-message calls above each decrement the counter. This write forces the final
        // value to 0 regardless of those steps, and the UI then gets state 3.
        sPreferencesManager.putInt(KEY_UNREAD_MESSAGES_COUNT, 0);

        updateUI(3);
    }


    public void setMessageAsRead(IMessageCenterType message, boolean read) {
        // Messages that do not increment the counter are never marked read through this path.
        if (!message.incrementsCounter()) {
            return;
        }

        String keyBase = getKeyBase(message);

        setMessageAsRead(keyBase, read);
    }

    public void setMessageAsClosedInAgitationBar(IMessageCenterType message, boolean closedInAgitationBar) {
        String keyBase = getKeyBase(message);

        setMessageAsClosedInAgitationBar(keyBase, closedInAgitationBar);
    }

    private void setMessageAsClosedInAgitationBar(String keyBase, boolean closedInAgitationBar) {
        try {
            String messageJson = sPreferencesManager.getString(keyBase, null);

            if (messageJson == null) {
                return;
            }

            BaseMessage baseMessage = FileUtils.getPrettyMapper().readValue(messageJson, BaseMessage.class);

            // When the stored flag already matches, the message is not rewritten.
            if (baseMessage == null || baseMessage.isClosedInAgitationBar() == closedInAgitationBar) {
                return;
            }

            baseMessage.setClosedInAgitationBar(closedInAgitationBar);

            updateMessage(baseMessage);
        } catch (Throwable ex) {
            UiUtils.logError(ex);
            AppLogger.log(Log.ERROR, TAG, "setMessageAsClosedInAgitationBar error:" + ex.getMessage());
        }
    }

    public void setMessageAsShownInMessagePopup(IMessageCenterType message, boolean shownInMessagePopup) {
        String keyBase = getKeyBase(message);

        setMessageAsShownInMessagePopup(keyBase, shownInMessagePopup);
    }

    private void setMessageAsShownInMessagePopup(String keyBase, boolean shownInMessagePopup) {
        try {
            String messageJson = sPreferencesManager.getString(keyBase, null);

            if (messageJson == null) {
                return;
            }

            BaseMessage baseMessage = FileUtils.getPrettyMapper().readValue(messageJson, BaseMessage.class);

            if (baseMessage == null) {
                return;
            }

            baseMessage.setShownInMessagePopup(shownInMessagePopup);

            updateMessage(baseMessage);
        } catch (Throwable ex) {
            UiUtils.logError(ex);
            AppLogger.log(Log.ERROR, TAG, "setMessageAsShownInMessagePopup error:" + ex.getMessage());
        }
    }

    public void setMessageAsNotificationShown(CustomMessage message) {
        String keyBase = getKeyBase(message);

        setMessageAsNotificationShown(keyBase, true);
    }

    private void setMessageAsNotificationShown(String keyBase, boolean shown) {
        try {
            String messageJson = sPreferencesManager.getString(keyBase, null);

            if (messageJson == null) {
                return;
            }

            BaseMessage baseMessage = FileUtils.getPrettyMapper().readValue(messageJson, BaseMessage.class);

            // markAsNotificationShown can only set the flag, so this path is only ever called with
            // true.
            if (baseMessage instanceof CustomMessage && ((CustomMessage) baseMessage).isNotificationShown() != shown) {
                ((CustomMessage) baseMessage).markAsNotificationShown();
                updateMessage(baseMessage);
            }
        } catch (Throwable ex) {
            UiUtils.logError(ex);
            AppLogger.log(Log.ERROR, TAG, "setMessageAsNotificationShown error:" + ex.getMessage());
        }
    }

    private void setMessageAsRead(String keyBase, boolean read) {
        try {
            String messageJson = sPreferencesManager.getString(keyBase, null);

            if (messageJson == null) {
                return;
            }

            BaseMessage baseMessage = FileUtils.getPrettyMapper().readValue(messageJson, BaseMessage.class);

            // Returning when the flag is already set makes the counter move only on a real change,
            // so repeated calls do not drift it.
            if (baseMessage == null || baseMessage.isRead() == read) {
                return;
            }

            baseMessage.markAsRead(read);

            // updateMessage never changes the counter, so the single adjustment below is the only
            // one.
            updateMessage(baseMessage);

            if (read) {
                decreaseUnreadMessagesCount();
            } else {
                increaseUnreadMessagesCount();
            }
        } catch (Throwable ex) {
            UiUtils.logError(ex);
            AppLogger.log(Log.ERROR, TAG, "setMessageAsRead error:" + ex.getMessage());
        }
    }

    @Override
    public void setUpdateMessageAsRead() {
        // The update message key has no suffix, so the generic type key matches getKeyBase for it.
        setMessageAsRead(getGenericKeyBase(IMessageCenterType.Type.update), true);
    }

    public void updateUI(int state) {
        List<WeakReference<UIUpdater>> updaters;
        synchronized (_uiUpdaters) {
            updaters = new ArrayList<>(_uiUpdaters);
        }
        for (WeakReference<UIUpdater> weakUpdater : updaters) {
            UIUpdater updater = weakUpdater.get();
            if (updater != null) {
                updater.onUnreadCountChanged(state);
            }
        }
    }

    public void addUIUpdater(UIUpdater updater) {
        if (updater != null) {
            synchronized (_uiUpdaters) {
                _uiUpdaters.add(new WeakReference<>(updater));
            }
        }
    }

    public void removeUIUpdater(UIUpdater updater) {
        synchronized (_uiUpdaters) {
            Iterator<WeakReference<UIUpdater>> iterator = _uiUpdaters.iterator();
            while (iterator.hasNext()) {
                WeakReference<UIUpdater> weakReference = iterator.next();
                if (weakReference.get() == updater) {
                    iterator.remove();
                }
            }
        }
    }

    public List<IMessageCenterType> getAllMessages() {
        return getAllMessagesPrv(false);
    }

    public List<IMessageCenterType> getAllMessagesForAgitationBarAndPopup() {
        return getAllMessagesPrv(true);
    }

    private  List<IMessageCenterType> getAllMessagesPrv(boolean forAgitationBarAndPopup) {
        ArrayList<IMessageCenterType> all = new ArrayList<>();
        Map<String, ?> allPrefs = sPreferencesManager.getPrefs().getAll();

        for (Map.Entry<String, ?> pref : allPrefs.entrySet()) {
            try {
                // Only keys with the message prefix hold message JSON; settings in the same file
                // are skipped.
                if (pref.getKey().startsWith(KEY_PREFIX)) {
                    String messageJson = (String) allPrefs.get(pref.getKey());

                    if (messageJson != null) {
                        if (PRINT_READ_WRITE_LOGS) {
                            AppLogger.log(Log.INFO, TAG, "getAllMessagesPrv(key:" + pref.getKey() + " messageJson:" + messageJson + ")");
                        }

                        IMessageCenterType message = FileUtils.getPrettyMapper().readValue(messageJson, BaseMessage.class);

                        if (PRINT_READ_WRITE_LOGS) {
                            AppLogger.log(Log.INFO, TAG, "getAllMessagesPrv(red::" + message + ")");
                        }

                        // In the message list, custom messages appear only when showAsMessage() is
                        // true. The agitation bar and popup get every custom message.
                        if (message instanceof CustomMessage) {
                            if (forAgitationBarAndPopup || ((CustomMessage) message).showAsMessage()) {
                                all.add(message);
                            }
                        } else {
                            all.add(message);
                        }
                    }
                }
            } catch (Throwable ex) {
                UiUtils.logError(ex);
                AppLogger.log(Log.ERROR, TAG, "getAllMessagesPrv error:" + ex.getMessage());
            }
        }

        // newest first
        Collections.sort(all, (Comparator<IMessageCenterType>) (lhs, rhs) -> {
            if (lhs != null && rhs != null) {
                if (lhs.getTimestamp() == rhs.getTimestamp()) {
                    return 0;
                } else if (lhs.getTimestamp() > rhs.getTimestamp()) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        });

        return all;
    }

    public void addMessage(IMessageCenterType newMessage) {
        switch (newMessage.getType()) {
            case did_you_know:
                saveSingleMessageType(newMessage);
                break;

            case update:
                saveSingleMessageType(newMessage);
                break;

            default:
                save(newMessage, newMessage.incrementsCounter(), false);
                break;

        }
    }

    /**
     * Deleting first removes the old copy under the same key and decrements the counter if that
     * copy was unread. This keeps the new unread copy from being counted twice.
     */
    private void saveSingleMessageType(IMessageCenterType newMessage) {
        //make this message a single one of its type - so delete anything else first
        deleteMessage(newMessage);
        save(newMessage, newMessage.incrementsCounter(), false);
    }

    /**
     * Rewriting an existing message must not count it again as unread.
     */
    private void updateMessage(IMessageCenterType message) {
        save(message, false, true);
    }

    private void save(IMessageCenterType message, boolean addToUnreadCount, boolean updateMessage) {
        String keyBase = getKeyBase(message);

        try {
            String messageJson = FileUtils.getPrettyMapper().writeValueAsString(message);

            if (PRINT_READ_WRITE_LOGS) {
                AppLogger.log(Log.INFO, TAG, "save(key:" + keyBase + " messageJson:" + messageJson + ")");
            }

            sPreferencesManager.putString(keyBase, messageJson);

            // The counter rises only when the caller asks, the message is unread, and its type
            // counts.
            if (addToUnreadCount && !message.isRead()) {
                if (message.incrementsCounter()) {
                    increaseUnreadMessagesCount();
                }
            }
        } catch (Throwable ex) {
            UiUtils.logError(ex);
            AppLogger.log(Log.ERROR, TAG, "save error:" + ex.getMessage());
        }
    }

    private void update(IMessageCenterType message, String oldMessageKeyBase, String newMessageKeyBase) {
        try {
            String messageJson = FileUtils.getPrettyMapper().writeValueAsString(message);

            // The old key is cleared before the new one is written. When both keys are equal (same
            // version name), the message still ends up stored.
            sPreferencesManager.putString(oldMessageKeyBase, null);
            sPreferencesManager.putString(newMessageKeyBase, messageJson);
        } catch (Throwable ex) {
            UiUtils.logError(ex);
            AppLogger.log(Log.ERROR, TAG, "update error:" + ex.getMessage());
        }
    }

    void deleteMessage(IMessageCenterType message) {
        String keyBase = getKeyBase(message);

        String messageJson = sPreferencesManager.getString(keyBase, null);

        if (messageJson != null) {
            try {
                BaseMessage baseMessage = FileUtils.getPrettyMapper().readValue(messageJson, BaseMessage.class);

                if (baseMessage != null) {
                    // This mirrors save(): only unread messages that count were ever added to the
                    // counter.
                    if (!baseMessage.isRead() && baseMessage.incrementsCounter()) {
                        decreaseUnreadMessagesCount();
                    }
                }

                if (baseMessage instanceof CustomMessage) {
                    ((CustomMessage) message).cancelNotification();
                }
            } catch (Throwable ex) {
                UiUtils.logError(ex);
                AppLogger.log(Log.ERROR, TAG, "deleteMessage error:" + ex.getMessage());
            }

            // The entry is removed even when its stored text failed to parse.
            sPreferencesManager.remove(keyBase);
        }
    }

    private String getGenericKeyBase(IMessageCenterType.Type type) {
        return KEY_PREFIX + type.name();
    }

    /**
     * Key shapes: update and intro use only the type name, so at most one of each is stored.
     * did_you_know adds title and subtitle, what_is_new adds the version name and custom adds the
     * id. Example: a custom message with id "abc" is stored under "messages_prefix_custom_abc".
     */
    private String getKeyBase(IMessageCenterType message) {
        IMessageCenterType.Type type = message.getType();
        String itemName = type.name();
        if (IMessageCenterType.Type.did_you_know.equals(type)) {
            itemName += "_" + message.getTitle() + "_" + message.getSubtitle();
        } else if (IMessageCenterType.Type.what_is_new.equals(type)) {
            itemName += "_" + ((WhatIsNewMessage) message).getVersionName();
        } else if (IMessageCenterType.Type.custom.equals(type)) {
            itemName += "_" + ((CustomMessage) message).getId();
        }
        return KEY_PREFIX + itemName;
    }

    /**
     * This must produce the same key getKeyBase gives a custom message, or lookups by id miss
     * stored messages.
     */
    private String getCustomMessageKeyBase(String id) {
        return KEY_PREFIX + IMessageCenterType.Type.custom.name() + "_" + id;
    }

    private int getPreloadedMessagesVersion() {
        // -1 means setup never ran. Any value of 0 or less triggers the intro setup, and
        // afterwards the version is always set to 2.
        return sPreferencesManager.getInt(KEY_PRELOADED_MESSAGES_SETUP_DONE, -1);
    }

    private void setPreloadedMessagesVersion() {
        int version = 2;
        sPreferencesManager.putInt(KEY_PRELOADED_MESSAGES_SETUP_DONE, version);
    }

    public synchronized void saveAllPreloadedMessages() {
        if (getPreloadedMessagesVersion() <= 0) {
            IntroMessage introMessage = new IntroMessage();
            introMessage.setTimestamp(System.currentTimeMillis());
            String key = getKeyBase(introMessage);
            // An intro message that is already stored keeps its read state and timestamp. It is
            // saved without counting, so it never raises the unread badge.
            if (!sPreferencesManager.contains(key)) { //only add non existing
                save(introMessage, false, false);
            }
        }
        setPreloadedMessagesVersion();
    }

    @Override
    public void saveUpdateMessage(String updateUri) {
        if (!AnalyticsTracker.isTrackingEnabled()) {
            return;
        }

        UpdateMessage.saveUpdate(updateUri);
    }

    @Override
    public void setCustomMessageAsRead(String id) {
        String keyBase = getCustomMessageKeyBase(id);
        setMessageAsRead(keyBase, true);
    }

    /**
     * A What's New request needs tracking enabled, an accepted EULA and a network connection.
     */
    public boolean canSendRequestForWhatIsNew() {
        if (!AnalyticsTracker.isTrackingEnabled()) {
            return false;
        }

        if (!EulaSettings.isAccepted())
            return false;
        //no connection
        if (!DialogUtils.isConnectionAvailable())
            return false;
        return true;
    }

    public void checkForWhatIsNewMessageIfNeeded() {
        if (!canSendRequestForWhatIsNew()) {
            return;
        }

        // The running flag is stored in preferences, not memory. It stays true until
        // setIsCheckWhatIsNewMessagesRunning(false) is called, so later calls start no second
        // check meanwhile.
        boolean isRunning = sPreferencesManager.getBoolean(KEY_WHAT_IS_NEW_CHECK_RUNNING, false);

        if (!isRunning) {
            int lastCheckVersion = sPreferencesManager.getInt(KEY_WHAT_IS_NEW_LAST_BUILD_VERSION_CODE_CHECKED, -1);

            // The check runs at most once per build code, once
            // setLastCheckWhatIsNewMessagesVersionCode has recorded it.
            if (lastCheckVersion != DialogUtils.getBuildCode()) {
                // The flag is set before the thread starts, so a call arriving right after this
                // one sees it and returns.
                setIsCheckWhatIsNewMessagesRunning(true);

                new BackgroundTask(new WhatIsNewCheckTask()).start();
            }
        }
    }

    public void startPreloadMessagesSave() {
        if (!EulaSettings.isAccepted()) {
            return;
        }

        new BackgroundTask(() -> {
            MessageCenterController.getInstance().saveAllPreloadedMessages();
        }).start();
    }

    public void setIsCheckWhatIsNewMessagesRunning(boolean isRunning) {
        sPreferencesManager.putBoolean(KEY_WHAT_IS_NEW_CHECK_RUNNING, isRunning);
    }

    public void setLastCheckWhatIsNewMessagesVersionCode() {
        sPreferencesManager.putInt(KEY_WHAT_IS_NEW_LAST_BUILD_VERSION_CODE_CHECKED, DialogUtils.getBuildCode());
    }

    public interface UIUpdater {
        void onUnreadCountChanged(int state);
    }

    public void onWhatIsNewUpdate(String whatIsNewVersion) {
        onWhatIsNewUpdate(whatIsNewVersion, null);
    }

    /**
     * Save/update a message with the current version number after the user updated the app
     * Delete the oldest "What is new message" if total # is more than 3
     */
    public void onWhatIsNewUpdate(String whatIsNewVersion, String oldWhatIsNewVersion) {
        // An empty version name is ignored, so no message is stored under a bare "what_is_new_"
        // key.
        if (TextUtils.isEmpty(whatIsNewVersion)) {
            return;
        }

        String versionToFind = whatIsNewVersion;

        // When an old version is given, the search looks for that version so it can be renamed;
        // otherwise it looks for the new one so it is not added twice.
        if (!TextUtils.isEmpty(oldWhatIsNewVersion)) {
            versionToFind = oldWhatIsNewVersion;
        }

        int whatIdNewCount = 0;
        boolean isVersionFound = false;
        List<IMessageCenterType> allMessages = getAllMessages();

        for (int i=0, count=allMessages.size(); i<count; i++) {
            final IMessageCenterType message = allMessages.get(i);

            if (message instanceof WhatIsNewMessage) {
                whatIdNewCount++;
                WhatIsNewMessage currentMessage = (WhatIsNewMessage) message;

                if (currentMessage.getVersionName().equals(versionToFind)) {
                    isVersionFound = true;

                    if (!TextUtils.isEmpty(oldWhatIsNewVersion)) {
                        // The key is taken before setVersionName because the key includes the
                        // version name. Taking it afterwards would point update() at the new key
                        // and leave the old entry behind.
                        String keyBase = getKeyBase(currentMessage);
                        currentMessage.setVersionName(whatIsNewVersion);
                        currentMessage.setAddedLocale(DialogUtils.getLocale());
                        update(currentMessage, keyBase, getKeyBase(currentMessage));
                    }
                }
            }
        }

        // A rename only re-keys the existing message. It never adds a new message and never
        // prunes.
        if (!TextUtils.isEmpty(oldWhatIsNewVersion)) {
            return;
        }

        if (!isVersionFound) {
            whatIdNewCount++;

            WhatIsNewMessage newMessage = new WhatIsNewMessage();
            newMessage.setTimestamp(System.currentTimeMillis());
            newMessage.setVersionName(whatIsNewVersion);
            newMessage.setAddedVersionBuildCode(DialogUtils.getBuildCode());
            newMessage.markAsRead(false);
            newMessage.setAddedLocale(DialogUtils.getLocale());

            save(newMessage, newMessage.incrementsCounter(), false);
        }

        // getAllMessages() is sorted newest first, so walking it from the end deletes the oldest
        // What's New messages first. The count also includes a message saved just above, which is
        // not in this list. Example: 3 stored plus 1 new gives 4, so only the oldest stored one is
        // deleted.
        if (whatIdNewCount > 3) {
            for (int i = allMessages.size() - 1; i >= 0; i--) {
                IMessageCenterType message = allMessages.get(i);
                if (message instanceof WhatIsNewMessage) {
                    whatIdNewCount--;

                    deleteMessage(message);

                    if (whatIdNewCount <= 3) {
                        return;
                    }
                }
            }
        }
    }

    public void handleMessageDismissAgitationBar(IMessageCenterType message) {
        // Both the caller's object and the stored copy are updated, so the bar hides the message
        // now and after a reload.
        message.setClosedInAgitationBar(true);
        setMessageAsClosedInAgitationBar(message, true);
    }

    public void handleMessageClick(IMessageCenterType message, Context context, Component component, Source source) {
        handleMessageClick(message, context, component, source, true);
    }

    public void handleMessageClick(IMessageCenterType message, Context context, Component component, Source source,
            boolean markAsRead) {
        // The in-memory object is marked read before dispatch, so the screen it opens receives it
        // already read.
        if (markAsRead) {
            message.markAsRead(true);
        }

        switch (message.getType()) {
            case did_you_know:
                openDidYouKnow();
                break;

            case update:
                openUpdate((UpdateMessage) message, context);
                break;

            case intro:
                showIntro(context);
                break;

            case what_is_new:
                openWhatIsNew((WhatIsNewMessage) message, context, component);
                break;

            case custom:
                showCustomMessage(context, message);
                break;

            default:
                break;
        }

        // The stored copy is read separately, so the in-memory flag set above does not stop this
        // call from persisting the change and decrementing the counter.
        if (markAsRead && message.incrementsCounter()) {
            setMessageAsRead(message, true);
        }
    }

    private void showIntro(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(AppContext.get().getPackageName(),
                "com.dalnevia.window.IntroActivity"));
        context.startActivity(intent);
    }

    void showCustomMessage(Context context, IMessageCenterType message) {
        try {
            // A failure to start the activity is ignored, for example when no activity handles the
            // intent.
            context.startActivity(((CustomMessage) message).getOpenIntent());
        } catch (Throwable ex) {
            //let it be
        }
    }

    private void openUpdate(UpdateMessage message, Context context) {
        String updateUri = message.mUpdateUri;
        // Without an update URI the click only marks the message read.
        if (updateUri == null) {
            return;
        }

        Uri uri = Uri.parse(updateUri);
        try {
            FBNotificationActivity.openUri(uri, context);
        } catch (Exception ex) {
            UiUtils.logError(ex);
            AppLogger.log(Log.ERROR, TAG, "openUpdate error:" + ex.getMessage());
        }
    }

    private void openWhatIsNew(WhatIsNewMessage message, Context context, Component component) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(AppContext.get().getPackageName(),
                "com.dalnevia.office.fragment.msgcenter.WhatIsNewActivity"));
        intent.putExtra("message", message);
        intent.putExtra("component", component);
        intent.putExtra("title", message.getTitle());
        context.startActivity(intent);
    }

    public void addCustomMessage(CustomMessage message) {
        // The listed messages are deleted even when the new message already exists or turns out
        // invalid.
        if (message.getDeleteBeforeAddMessageIDs() != null) {
            for (String deleteBeforeAddMessageID : message.getDeleteBeforeAddMessageIDs()) {
                CustomMessage foundMessage = getCustomMessageByID(deleteBeforeAddMessageID);
                if (CustomNotification.DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "deleteBeforeAddMessageID " + deleteBeforeAddMessageID);
                if (foundMessage != null) {
                    deleteMessage(foundMessage);
                }
            }
        }

        if (getCustomMessageByID(message.getId()) == null) {
            if (CustomNotification.DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "addCustomMessage " + message.getId());

            //check if you need to delete messages with the same group id
            final String newMessageGroupID = message.getGroupID();
            // Only one custom message per group is kept. Older members, including ones hidden from
            // the message list, are deleted before adding.
            if (!TextUtils.isEmpty(newMessageGroupID)) {
                final List<IMessageCenterType> allMessages = getAllMessagesPrv(true);
                if (allMessages != null) {
                    for (IMessageCenterType oldMessage : allMessages) {
                        if (oldMessage instanceof CustomMessage) {
                            if (newMessageGroupID.equals(((CustomMessage) oldMessage).getGroupID())) {
                                deleteMessage(oldMessage);
                            }
                        }
                    }
                }
            }

            // Group members are already deleted at this point, even if the new message is then
            // rejected as invalid.
            if (message.isValid()) {
                addMessage(message);
            }
        } else {
            if (CustomNotification.DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "addCustomMessage failed - message already exists");
        }
    }

    /**
     * Returns null when nothing is stored under the id, the text fails to parse, or the stored
     * message is not a CustomMessage.
     */
    public CustomMessage getCustomMessageByID(String id) {
        String messageJson = sPreferencesManager.getString(getCustomMessageKeyBase(id), null);
        CustomMessage message = null;

        if (CustomNotification.DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "getCustomMessageByID " + id);

        if (messageJson != null) {
            try {
                message = (CustomMessage) FileUtils.getPrettyMapper().readValue(messageJson, BaseMessage.class);
            } catch (Throwable ex) {
                UiUtils.logError(ex);
                AppLogger.log(Log.ERROR, TAG, "getCustomMessageByID error:" + ex.getMessage());
            }
        }

        if (CustomNotification.DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "getCustomMessageByID result:" + message);

        return message;
    }

    @Override
    public PushMessage createCustomMessageFromPush(PushNotificationData pushNotificationData) {
        return new PushNotificationMessage(pushNotificationData);
    }

    @Override
    public void removeAllNonPushCustomMessages() {
        // The flag is set before the worker runs, so the pruning is attempted only once, even if
        // that run fails.
        if (!sPreferencesManager.getBoolean(KEY_POLL_MESSAGES_PRUNED, false)) {
            sPreferencesManager.putBoolean(KEY_POLL_MESSAGES_PRUNED, true);
            new BackgroundTask(() -> {
                final List<IMessageCenterType> messages = getAllMessagesPrv(true);
                for (IMessageCenterType message : messages) {
                    if (message instanceof CustomMessage) {
                        //delete all non-push messages
                        if (!((CustomMessage) message).isReceivedFromPush()) {
                            deleteMessage(message);
                        }
                    }
                }
            }).start();
        }
    }
}
