/*
 * Turns one server-supplied custom message into a message-center entry that can show as a list
 * message, notification, banderol, popup or drawer item. The constructor passes the raw message to
 * setOriginalMessageData, which runs init. init picks the localized title and text, merges the
 * payload maps, and reads display flags, popup repeat limits, icon URLs and install-based
 * validity. The display predicates combine those parsed flags with isValid, which is fixed when
 * init runs, and isValidInRuntime, which is worked out again on each call. Popup and notification
 * state is kept in Jackson properties, while the intent and custom icon are transient and built on
 * first request.
 */
package com.dalnevia.office.fragment.msgcenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mb.mon.MonetizationUtils;
import com.mb.mon.PushNotificationManager;
import com.fenlerel.android.AppContext;
import com.fenlerel.apps.MsAppsClient;
import com.fenlerel.banderol.BanderolMessage;
import com.fenlerel.connect.client.utils.DelegateDrawable;
import com.fenlerel.connect.client.utils.ImageLoader;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.EulaIntentFactory;
import com.dalnevia.office.monetization.CustomNotification;
import com.dalnevia.office.util.DialogUtils;

import java.util.HashMap;
import java.util.Map;

public class CustomMessage extends BaseMessage implements BanderolMessage {

    /**
     * Keys looked up in the merged payload map during init and by the getters below.
     */
    public static String DISPLAY_AS_NOTIFICATION_TAG = "displayAsNotification";
    public static String NOTIFICATION_PICTURE_URL_TAG = "notificationPictureURL";
    private static String EXECUTE_ACTION_IMMEDIATELY_TAG = "executeActionImmediately";
    private static String DISPLAY_AS_MESSAGE_TAG = "displayAsMessage";
    public static String DISPLAY_AS_BANDEROL_TAG = "displayAsBanderol";
    private static String DISPLAY_AS_POPUP2_TAG = "displayAsPopup2";
    private static String DISPLAY_AS_UNDISMISSABLE_NOTIFICATION = "displayAsUndismissableNotification";
    private static String GROUP_TAG = "group";
    private static String MESSAGE_ID_ANALYTICS_PARAM = "messageID";
    public static String TRACKING_ID_TAG = "trackingID";
    private static String DISPLAY_AS_NAVIGATION_DRAWER_ITEM_TAG = "displayAsNavigationDrawerItem";
    private static String CUSTOM_ICON_TAG = "customIconURL";
    private static String NAVIGATION_DRAWER_TITLE_TAG = "navigationDrawerTitle";
    private static String NAVIGATION_DRAWER_ICON_URL_TAG = "navigationDrawerIconURL";
    private static String BANDEROL_CTA_TAG = "banderolCTA";
    private static String BANDEROL_BACKGROUND_COLOR = "banderolBackgroundColor";
    private static String BANDEROL_TEXT_COLOR = "banderolTextColor";
    private static String DISPLAY_AS_POPUP_AGAIN_DAYS_TAG = "displayAgainAsPopup";
    private static String DISPLAY_AS_POPUP_AGAIN_MAX_TAG = "displayAgainAsPopupMax";
    private static String DELETE_BEFORE_ADD_MESSAGE_IDS_TAG = "deleteBeforeAddMessageIDs";
    private static String ENABLE_WHEN_APPS_INSTALLED_TAG = "enableWhenAppsInstalled";
    private static String DISABLE_WHEN_APPS_INSTALLED_TAG = "disableWhenAppsInstalled";
    private static String SHOW_SPLASH = "showSplash";
    private static String POPUP_SPECIAL_COLOR = "popupSpecialColor";
    private static String POPUP_TEXT_COLOR = "popupTextColor";


    private static final long serialVersionUID = 6500788852638701529L;
    /**
     * Set only by init from the enable/disable app-install lists, so installing or removing an app
     * has no effect until init runs again.
     */
    private boolean _isValid;


    /**
     * The raw message; init reads its per-language items and its message-level payload.
     */
    @JsonProperty("originalMessageData")
    private MsAppsClient.CustomMsg _originalMessageData = null;

    @JsonProperty("notificationShown")
    private boolean _notificationShown = false;

    @JsonProperty("popupShown")
    private boolean _popupShown = false;

    /**
     * -1 means no date is recorded; shouldShowPopupAfterOffset needs a positive value before a
     * popup can be shown again.
     */
    @JsonProperty("popupShownDate")
    private long _popupShownDate = -1;

    @JsonProperty("popupShownCounter")
    private int _popupShownCounter = 0;

    @JsonProperty("shownInNavDrawer")
    private boolean _shownInNavDrawer = false;

    /**
     * Filled in place by resolveCustomMsgItem, layering the en, language and language_country
     * items.
     */
    private MsAppsClient.CustomMsgItem _messageContent = new MsAppsClient.CustomMsgItem();
    /**
     * Message-level keys are merged first and item-level keys second, so an item value replaces a
     * message value for the same key.
     */
    private Map<String, String> _payload = new HashMap<String, String>();

    private transient Intent _intent = null;

    private boolean _showNotification = false;
    private boolean _showMessage = false;
    private boolean _showBanderol = false;

    private boolean _showPopup2 = false;
    /**
     * Number of days, fractions allowed, before a popup may be shown again; 0 means it is never
     * shown again.
     */
    private float _showPopupDaysOffset = 0;
    /**
     * Cap on the popup show counter; 0 means no cap.
     */
    private int _showPopupMax = 0;

    private String _id;

    private boolean _executeActionImmediately = false;

    private String _customIconURL = null;
    transient private Drawable _customIcon = null;

    transient private Drawable _drawerIcon = null;

    private boolean _isOngoing = false;

    private boolean _showSplash = false;

    private String _trackingID = null;

    private String _groupID = null;

    private String _navigationDrawerIconURL = null;

    private String _notificationPictureURL = null;

    private String _navigationDrawerTitle = null;

    private boolean _showNavigationDrawer = false;

    private String[] _deleteBeforeAddMessageIDs = null;

    private String _banderolBackgroundColor = null;

    private String _banderolTextColor = null;

    private String _runAppIfInstalled = null;

    private String _disableWhenPlatformUsed = null;

    private String _enableWhenPlatformUsed = null;

    private String _platformUsedLast = null;

    private String _platformNotUsedLast = null;

    private boolean _receivedFromPush;

    /**
     * Builds an instance without running init, so every parsed field keeps its declared default
     * until setOriginalMessageData is called.
     */
    CustomMessage() {
    }

    public CustomMessage(MsAppsClient.CustomMsg message) {
        setOriginalMessageData(message);
    }

    /**
     * Needs AppContext for the device locale, and resolveCustomMsgItem must run before the payload
     * merge because it sets _messageContent's payload.
     */
    private void init() {
        String lang = AppContext.get().getResources().getConfiguration().locale.getLanguage();
        String country = AppContext.get().getResources().getConfiguration().locale.getCountry();

        resolveCustomMsgItem(_originalMessageData, lang, country);

        _payload.putAll(_originalMessageData.getPayload());
        // Example: if the message payload has displayAsMessage=false and the chosen item has true,
        // the merged value is true.
        _payload.putAll(_messageContent.getPayload());

        this._id = _originalMessageData.getId();

        // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
        // a missing key turns the feature off.
        this._showNotification = Boolean.parseBoolean(_payload.get(DISPLAY_AS_NOTIFICATION_TAG));
        this._showMessage = Boolean.parseBoolean(_payload.get(DISPLAY_AS_MESSAGE_TAG));
        this._showBanderol = Boolean.parseBoolean(_payload.get(DISPLAY_AS_BANDEROL_TAG));
        this._showNavigationDrawer = Boolean.parseBoolean(_payload.get(DISPLAY_AS_NAVIGATION_DRAWER_ITEM_TAG));

        this._showPopup2 = Boolean.parseBoolean(_payload.get(DISPLAY_AS_POPUP2_TAG));

        this._executeActionImmediately = Boolean.parseBoolean(_payload.get(EXECUTE_ACTION_IMMEDIATELY_TAG));

        this._isOngoing = Boolean.parseBoolean(_payload.get(DISPLAY_AS_UNDISMISSABLE_NOTIFICATION));
        this._showSplash = Boolean.parseBoolean(_payload.get(SHOW_SPLASH));

        this._banderolBackgroundColor = _payload.get(BANDEROL_BACKGROUND_COLOR);
        this._banderolTextColor = _payload.get(BANDEROL_TEXT_COLOR);

        this._receivedFromPush = Boolean.parseBoolean(_payload.get("receivedFromPushNotification"));

        String showPopupDaysOffsetValue = _payload.get(DISPLAY_AS_POPUP_AGAIN_DAYS_TAG);
        // A missing or empty value keeps the default of 0, and a value that won't parse is logged
        // and also leaves 0.
        if (!TextUtils.isEmpty(showPopupDaysOffsetValue)) {
            try {
                this._showPopupDaysOffset = Float.parseFloat(showPopupDaysOffsetValue);
            } catch (Throwable t) {
                ThrowableExtension.printStackTrace(t);
            }
        }

        String showPopupMaxValue = _payload.get(DISPLAY_AS_POPUP_AGAIN_MAX_TAG);
        if (!TextUtils.isEmpty(showPopupMaxValue)) {
            try {
                this._showPopupMax = Integer.parseInt(showPopupMaxValue);
            } catch (Throwable t) {
                ThrowableExtension.printStackTrace(t);
            }
        }

        this._customIconURL = _payload.get(CUSTOM_ICON_TAG);
        this._navigationDrawerIconURL = _payload.get(NAVIGATION_DRAWER_ICON_URL_TAG);
        // The drawer icon falls back to the custom icon URL when no drawer-specific URL is given.
        if (this._navigationDrawerIconURL == null) {
            this._navigationDrawerIconURL = this._customIconURL;
        }
        if (this._navigationDrawerIconURL != null) {
            // Both callbacks are empty, so this call only starts a load of the drawer icon;
            // nothing from it is stored here.
            ImageLoader.load(_navigationDrawerIconURL, new ImageLoader.Listener() {

                @Override
                public void onLoaded(Bitmap bitmap) {
                }

                @Override
                public void onFailed() {
                }
            });
        }

        this._navigationDrawerTitle = _payload.get(NAVIGATION_DRAWER_TITLE_TAG);
        // Falls back to the title resolved for the device locale.
        if (this._navigationDrawerTitle == null) {
            this._navigationDrawerTitle = _messageContent.getTitle();
        }

        this._trackingID = _payload.get(TRACKING_ID_TAG);
        this._groupID = _payload.get(GROUP_TAG);

        this._notificationPictureURL = _payload.get(NOTIFICATION_PICTURE_URL_TAG);

        String deleteBeforeAddMessageIDs = _payload.get(DELETE_BEFORE_ADD_MESSAGE_IDS_TAG);
        if (deleteBeforeAddMessageIDs != null) {
            // Splits on commas without trimming, so "a,b" gives ["a","b"] and "a, b" keeps the
            // leading space on " b".
            _deleteBeforeAddMessageIDs = deleteBeforeAddMessageIDs.split(",");
        }

        // Both checks start as passed, so a message with neither list stays valid.
        boolean enableWhenApps = true;
        boolean disableWhenApps = true;

        // valid only if at least one of the listed apps is installed
        String enableApps = _payload.get(ENABLE_WHEN_APPS_INSTALLED_TAG);
        if (!TextUtils.isEmpty(enableApps)) {
            // Example: with "x,y" where only y is installed, the loop finds y and restores true;
            // if neither is installed it stays false.
            enableWhenApps = false;
            String[] enableAppsIds = enableApps.split(",");
            for (String appID : enableAppsIds) {
                if (DialogUtils.isAppInstalled(appID)) {
                    enableWhenApps = true;
                    break;
                }
            }
        }

        // invalid if any of the listed apps is installed
        String disableApps = _payload.get(DISABLE_WHEN_APPS_INSTALLED_TAG);
        if (!TextUtils.isEmpty(disableApps)) {
            String[] disableAppsIds = disableApps.split(",");
            for (String appID : disableAppsIds) {
                if (DialogUtils.isAppInstalled(appID)) {
                    disableWhenApps = false;
                    break;
                }
            }
        }

        // Both checks must pass; for example, a satisfied enable list together with an installed
        // disable-list app still gives false.
        this._isValid = enableWhenApps && disableWhenApps;

        this._runAppIfInstalled = _payload.get("runAppIfInstalled");

        // Kept as raw strings and handed to MonetizationUtils.isPlatformUsageValid on each
        // isValidInRuntime call.
        this._disableWhenPlatformUsed = _payload.get("disableWhenPlatformUsed");
        this._enableWhenPlatformUsed = _payload.get("enableWhenPlatformUsed");
        this._platformUsedLast = _payload.get("platformUsedLast");
        this._platformNotUsedLast = _payload.get("platformNotUsedLast");
    }

    /**
     * Replaces the raw data and parses it again at once, so every derived field reflects the new
     * message.
     */
    protected void setOriginalMessageData(MsAppsClient.CustomMsg originalMessageData) {

        this._originalMessageData = originalMessageData;
        init();
    }

    public boolean showAsNotification() {
        // Requires the display flag, both validity checks and no foreground suppression.
        return (this._showNotification && isValid() && isValidInRuntime() && !disableForegroundNotification());
    }

    private boolean disableForegroundNotification() {
        // Suppressed only while the app is in the foreground and the payload sets
        // disableForegroundNotification to true.
        return AppContext.get().inForeground && Boolean.parseBoolean(_payload.get("disableForegroundNotification"));
    }

    public boolean showAsMessage() {
        // Uses only the validity fixed at init; runtime platform and push-tag checks are not
        // applied to list messages.
        return this._showMessage && isValid();
    }

    public boolean isOngoing() {
        return this._isOngoing && isValid();
    }

    /**
     * Layers items from general to specific, so the most specific locale present wins. Example: a
     * device set to de_AT with items en and de takes its text and payload from de.
     */
    private void resolveCustomMsgItem(MsAppsClient.CustomMsg msg, String lang, String country) {
        MsAppsClient.CustomMsgItem lang_en = msg.getItems().get("en");
        MsAppsClient.CustomMsgItem lang_selected = msg.getItems().get(lang);
        MsAppsClient.CustomMsgItem lang_selected_country = msg.getItems().get(lang + "_" + country);

        copyCustomMsgItem(_messageContent, lang_en);
        copyCustomMsgItem(_messageContent, lang_selected);
        copyCustomMsgItem(_messageContent, lang_selected_country);
    }

    private void copyCustomMsgItem(MsAppsClient.CustomMsgItem targetItem, MsAppsClient.CustomMsgItem sourceItem) {
        if (sourceItem != null) {
            // Text is taken only when title and content are both present, yet the payload is
            // always replaced. An item with no text can therefore still supply the payload, while
            // the text comes from an earlier item.
            if (sourceItem.getTitle() != null && sourceItem.getContent() != null) {
                targetItem.setLang(sourceItem.getLang());
                targetItem.setTitle(sourceItem.getTitle());
                targetItem.setContent(sourceItem.getContent());
            }
            targetItem.setPayload(sourceItem.getPayload());
        }
    }

    @Override
    public Type getType() {
        return Type.custom;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_mc_info;
    }


    @Override
    public String getTitle() {
        return _messageContent.getTitle();
    }

    @Override
    public String getSubtitle() {
        return _messageContent.getContent();
    }

    @JsonIgnore
    public Intent getOpenIntent() {
        // A launch intent for an installed app takes precedence and is built fresh each time;
        // otherwise the payload-based intent is built once and cached in the transient field.
        if (!TextUtils.isEmpty(_runAppIfInstalled) && DialogUtils.isAppInstalled(_runAppIfInstalled)) {
            return EulaIntentFactory.createLaunchIntent(_runAppIfInstalled);
        }
        if (_intent == null) {
            _intent = EulaIntentFactory.createIntent(_payload);
        }
        return _intent;
    }

    @Override
    public boolean incrementsCounter() {
        // Goes by the raw display-as-message flag, without the validity check that showAsMessage
        // applies.
        return _showMessage;
    }

    @JsonIgnore
    public void cancelNotification() {
        CustomNotification.getNotificationManager().cancel(getNotificationID());
    }

    @Override
    public void markAsRead(boolean read) {
        // The notification is cancelled before the base read state changes. A push-received
        // message is then removed from the controller, so it leaves the message center once it has
        // been read.
        if (read) {
            cancelNotification();
        }
        super.markAsRead(read);
        if (_receivedFromPush && read) {
            MessageCenterController.getInstance().deleteMessage(this);
        }
    }

    @JsonIgnore
    public boolean isReceivedFromPush() {
        return _receivedFromPush;
    }

    @JsonIgnore
    public String getId() {
        return _id;
    }

    public void markAsNotificationShown() {
        _notificationShown = true;
    }

    public boolean isNotificationShown() {
        return _notificationShown;
    }

    @Override
    public boolean shouldShowInAgitationBar() {
        // Unlike the popup check, this does not consult isValid, only the runtime validity.
        return !isRead() && !isClosedInAgitationBar() && _showBanderol && isValidInRuntime();
    }

    @Override
    public boolean shouldShowInPopup() {
        // Needs API 18 (JELLY_BEAN_MR2) or later, the popup flag, an unread message and both
        // validity checks. The popup must also be either never shown or due again.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                this._showPopup2 && !isRead() && (!this._popupShown || shouldShowPopupAfterOffset()) && isValidInRuntime() && isValid();
    }

    private boolean shouldShowPopupAfterOffset() {
        // offset is given in days, 8.64E7 ms per day
        boolean result1 = _showPopupDaysOffset > 0 && _popupShownDate > 0 && ((System.currentTimeMillis() - _popupShownDate) >= _showPopupDaysOffset * 8.64E7F);
        if (!result1) {
            return false;
        }

        if (_showPopupMax == 0) {
            return true;
        }

        // Example: with a max of 3, re-showing stops once the counter reaches 3.
        return _popupShownCounter < _showPopupMax;
    }

    @Override
    public void setShownInMessagePopup(boolean value) {
        this._popupShown = value;
        // The counter rises on every call, even when value is false, and false resets the date to
        // -1, which blocks re-showing by offset.
        _popupShownCounter++;
        if (value) {
            _popupShownDate = System.currentTimeMillis();
        } else {
            _popupShownDate = -1;
        }
    }

    @Override
    public String toString() {
        return super.toString() +
                " CustomMessage(" +
                " _id:" + this._id +
                " _originalMessageData:" + this._originalMessageData +
                " _notificationShown:" + this._notificationShown +
                " _messageContent:" + this._messageContent +
                " _payload:" + this._payload +
                " _intent:" + this._intent +
                " _showNotification:" + this._showNotification +
                " _showMessage:" + this._showMessage +
                " _showBanderol:" + this._showBanderol +
                " _showPopup2:" + this._showPopup2 +
                "_showPopupDaysOffset:" + this._showPopupDaysOffset +
                "_popupShownCounter:" + this._popupShownCounter +
                "_showPopupMax:" + this._showPopupMax +
                "_shownInNavDrawer:" + this._shownInNavDrawer +
                "_banderolBackgroundColor:" + this._banderolBackgroundColor +
                "_banderolTextColor:" + this._banderolTextColor +
                "_isOngoing" + this._isOngoing +
                "_showSplash" + this._showSplash + ")";
    }

    @Override
    protected String getTrackTagManagerKey() {
        return "message_center_custom_track";
    }

    @Override
    public String getAgitationBarMessage() {
        return this.getSubtitle();
    }

    @Override
    public Drawable getIcon() {
        // Built once and cached. Without a URL it uses the base icon. With a URL it returns a
        // wrapper that shows the base icon and swaps in the bitmap when the load finishes; a
        // failed load keeps the base icon.
        if (_customIcon == null) {
            if (TextUtils.isEmpty(_customIconURL)) {
                _customIcon = super.getIcon();
            } else {
                // show the default icon until the custom one is loaded
                final DelegateDrawable iconDrawable = new DelegateDrawable(super.getIcon());
                ImageLoader.load(_customIconURL, new ImageLoader.Listener() {

                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(AppContext.get().getResources(), bitmap);
                        iconDrawable.setDrawable(bitmapDrawable);
                    }

                    @Override
                    public void onFailed() {
                    }
                });

                _customIcon = iconDrawable;
            }
        }

        return _customIcon;
    }

    public int getNotificationID() {
        // hashCode % 200 ranges from -199 to 199 because hashCode can be negative, so IDs fall in
        // -899..-501. Example: hashCode 1234 gives -734, and -1234 gives -666. Requires a non-null
        // id.
        return -700 - (getId().hashCode() % 200);
    }

    public String getNotificationPictureURL() {
        return this._notificationPictureURL;
    }

    public String getTrackingID() {
        return _trackingID;
    }

    public String getGroupID() {
        return _groupID;
    }

    public String[] getDeleteBeforeAddMessageIDs() {
        // Null when the payload has no deleteBeforeAddMessageIDs key.
        return _deleteBeforeAddMessageIDs;
    }

    public boolean executeActionImmediately() {
        return _executeActionImmediately;
    }

    public String getPayloadData(String key) {
        // Raw lookup in the merged payload, item-level values taking precedence.
        return _payload.get(key);
    }

    public boolean isValid() {
        return _isValid;
    }

    @Override
    @JsonIgnore
    public boolean isValidInRuntime() {
        // Checked on every call against current platform usage. Push-received messages also need
        // their payload tag enabled for cross-promotion.
        boolean result = MonetizationUtils.isPlatformUsageValid(this.getTrackingID(), this._disableWhenPlatformUsed, this._enableWhenPlatformUsed,
                this._platformUsedLast, this._platformNotUsedLast);
        if (result && this.isReceivedFromPush()) {
            result = PushNotificationManager.isCrossPromoTagEnabled(this._payload.get("tag"));
        }

        return result;
    }

    @Override
    public String getBanderolCTA() {
        String tagData = _payload.get(BANDEROL_CTA_TAG);
        // Any payload value, even an empty one, overrides the default string resource.
        if (tagData != null) {
            return tagData;
        }

        return AppContext.get().getString(R.string.fc_go_premium_message_action);
    }

    @Override
    public String getBanderolBackgroundColor() {
        return this._banderolBackgroundColor;
    }

    @Override
    public String getBanderolTextColor() {
        return this._banderolTextColor;
    }

    @Override
    public boolean showSplash() {
        return this._showSplash;
    }

    public int getPopupSpecialColor() {
        String colorStr = _payload.get(POPUP_SPECIAL_COLOR);
        int color = 0x888888;
        if (colorStr != null) {
            try {
                // Hex without a prefix, for example "FF0000" gives 0xFFFF0000. A null or
                // unparsable value, including eight digits that overflow an int, keeps the default
                // gray.
                color = Integer.valueOf(colorStr, 16);
            } catch (Exception ex) {
            }
        }
        // Forces full opacity and drops any alpha byte parsed from the payload.
        return 0xFF000000 | (color & 0xFFFFFF);
    }

    public int getPopupTextColor() {
        String colorStr = _payload.get(POPUP_TEXT_COLOR);
        // Parsed like getPopupSpecialColor, but the default is white.
        int color = 0xFFFFFF;
        if (colorStr != null) {
            try {
                color = Integer.valueOf(colorStr, 16);
            } catch (Exception ex) {
            }
        }
        return 0xFF000000 | (color & 0xFFFFFF);
    }
}
