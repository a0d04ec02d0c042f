/*
 * Connects to the Google Play in-app billing service and, depending on the mode given at
 * construction, starts a purchase, restores owned purchases or fetches subscription and one-off
 * prices. The constructor binds the service at once. The inner connection then stores the service
 * interface and dispatches on mode to launchPurchaseFlow, restorePurchases or fetchProductDetails,
 * running the last two on a new thread. Purchases whose signatures pass PurchaseVerifier are
 * turned into PaymentIn records by parsePayment, their order data is written to preferences by
 * savePurchases, and they are handed to PremiumManager. The purchase result handler, the
 * background tasks and failed launches call disconnect, and the listener learns the outcome
 * through Callback.requestFinished or ProgressListener.
 */
package com.fenlerel.registration2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.errors.reporting.CrashReporter;
import com.mb.mon.ServiceAvailability;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.api.Payments.PaymentIn;
import com.fenlerel.office.common.R;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.registration2.DebugPaymentsDialog.PaymentRecord;
import com.fenlerel.registration2.security.PurchaseVerifier;
import com.fenlerel.util.net.NetworkUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.BillingLog;
import com.dalnevia.office.logging.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves a single operation: it binds in its constructor and unbinds in disconnect,
 * so a new instance is needed for each purchase, restore or price fetch.
 */
public final class GooglePlayBilling implements Billing {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the methods that use it only
     * run after a connection, but it may already be null again by the time they run.
     */
    IInAppBillingService billingService;
    /**
     * Either a Callback, which receives a response code, or a ProgressListener, which receives
     * timing and a Result; every use checks the type first, so any other object is ignored.
     */
    Object listener;
    /**
     * Selects the work done once the service connects: 1 launches a purchase, 2 restores
     * purchases, 3 fetches product details, and any other value just disconnects.
     */
    int mode = 0;
    Item item;
    /**
     * Passed to startIntentSenderForResult so that the activity can route the purchase result back
     * to onActivityResult.
     */
    int requestCode;
    private Request request;
    /**
     * Created when the field is initialised so that it exists before the constructor binds with
     * it; disconnect must unbind this same object.
     */
    GooglePlayServiceConnection serviceConnection = new GooglePlayServiceConnection((byte) 0);
    /**
     * Doubles as the bound flag: disconnect unbinds only while it is non-null and then clears it,
     * so a second disconnect does nothing.
     */
    private Context context;

    public GooglePlayBilling(Context context, int requestCode, int mode, Object listener, Request request, Item item) {
        super();
        this.requestCode = requestCode;
        this.mode = mode;
        this.listener = listener;
        this.request = request;
        this.item = item;
        // Explicit intent for the Play Store's billing service; newer Android versions reject
        // binding with an implicit service intent, so setPackage is needed.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Stored on the connection before binding, so the mode 3 thread can read it when the
        // service connects.
        this.serviceConnection.request = request;
        this.context = context;
        // Binds through the application context with flag 1 (Context.BIND_AUTO_CREATE); disconnect
        // unbinds through the same AppContext, which unbinding requires.
        AppContext.get().bindService(intent, this.serviceConnection, 1);
    }

    public static Billing purchase(Activity activity, int requestCode, Callback callback, Request request, Item item) {
        // API level 8 and below get only an explanatory dialog, and the caller receives null
        // instead of a Billing object.
        if (Build.VERSION.SDK_INT <= 8) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(R.string.google_play_not_supported_msg);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();
            return null;
        } else if (!PremiumManager.enabled || !DebugPurchases.isEnabled()) {
            // A real purchase in mode 1 runs unless both the premium switch and debug purchases
            // are on; the returned object must later get onActivityResult so that it disconnects.
            return new GooglePlayBilling(activity, requestCode, 1, callback, request, item);
        } else {
            // Debug path: builds a local PaymentRecord instead of contacting Google Play, stores
            // it, and reports success code 0 straight away.
            Toast.makeText(AppContext.get(), "Buying " + item.itemId + ". Please wait", Toast.LENGTH_LONG).show();
            List<PaymentIn> payments = new ArrayList<PaymentIn>();
            PaymentRecord payment = new PaymentRecord();
            long now = System.currentTimeMillis();
            // The id includes the current milliseconds, so two debug purchases made at different
            // times get different ids.
            payment.setId("requestInAppPurchase." + now);
            payment.deviceFrom = new Date(now);
            payment.setValidFrom(payment.deviceFrom);
            payment.deviceTo = null;
            if (item.isMonthly()) {
                // A monthly debug item lasts 30 days, which is 2,592,000,000 ms; a yearly one
                // lasts 365 days, which is 31,536,000,000 ms. Any other item keeps deviceTo null,
                // meaning no end.
                payment.deviceTo = new Date(now + (24 * 60 * 60 * 1000L) * 30L);
            } else if (item.isYearly()) {
                payment.deviceTo = new Date(now + (24 * 60 * 60 * 1000L) * 365L);
            }
            payment.setValidTo(payment.deviceTo);
            payment.setInAppItemId(item.itemId);
            Map<String, String> payload = new HashMap<String, String>();
            payload.put("price", item.toString());
            payload.put("currentTimeMillis", String.valueOf(now));
            payment.setPayload(payload);
            payments.add(payment);
            // Saved in the debug store as well, which is what lets restorePurchases add it back
            // later while its date window still holds.
            DebugPaymentsDialog.savePayment(payment);
            PremiumManager.getInstance().addPayments(payments);
            callback.requestFinished(0);
            return null;
        }
    }

    public static void queryPurchases(Callback callback) {
        if (Build.VERSION.SDK_INT > 8) {
            if (!ServiceAvailability.isAvailable()) {
                callback.requestFinished(6);
            } else {
                new GooglePlayBilling(AppContext.get(), 0, 2, callback, null, null);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, Intent data) {
        try {
            if (requestCode == -1) {
                Bundle extras;
                Object intentResponseCodeObject;
                int responseCode;
                // If data or its extras are missing, the resulting exception is caught below,
                // reported, and the binding is still released.
                extras = data.getExtras();
                intentResponseCodeObject = extras.get("RESPONSE_CODE");
                // A missing RESPONSE_CODE counts as 0 (OK), the same rule that getResponseCode
                // applies to service bundles.
                if (intentResponseCodeObject == null) {
                    responseCode = 0;
                } else if (intentResponseCodeObject instanceof Integer) {
                    responseCode = ((Integer) intentResponseCodeObject).intValue();
                } else if (intentResponseCodeObject instanceof Long) {
                    responseCode = (int) ((Long) intentResponseCodeObject).longValue();
                } else {
                    logError("Unexpected type for intent response code.");
                    logError(intentResponseCodeObject.getClass().getName());
                    throw new RuntimeException("Unexpected type for intent response code: " + intentResponseCodeObject.getClass().getName());
                }
                // Code 7 (item already owned) is handled like success, so an owned item's purchase
                // data is still recorded.
                if (responseCode == 0 || responseCode == 7) {
                    String purchaseData;
                    String dataSignature;
                    purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    if (purchaseData != null && dataSignature != null) {
                        // The purchase JSON is accepted only if its signature verifies against the
                        // embedded key string; otherwise it is dropped without a message, and the
                        // listener still receives the response code.
                        if (PurchaseVerifier.verify("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRnpK+oYxXvv5RirxmFVMJUoiCQ+bNQ9HWx8O5McS30ZeMCCVwyiwbutMoTJ5kMMLqd13nqCsMqFE15aWMrLA6yIZTg2gJs0Vg+3ZB9GqvScQYNBaVZE2aS80IB8pErNBbcWDgiDnr1/AYNHSwiISTdTCUBXdKJjtcAsvKXvIO5wIDAQAB", purchaseData, dataSignature)) {
                            try {
                                String productId;
                                JSONObject json;
                                json = new JSONObject(purchaseData);
                                productId = json.getString("productId");
                                // Products with the pro prefix are saved and followed by a
                                // payments refresh, while premium-prefix products below are saved
                                // and added directly. A product id matching neither prefix is
                                // ignored.
                                if (productId != null && productId.startsWith("com.dalnevia.office.pro")) {
                                    ArrayList<PaymentIn> payments = new ArrayList<PaymentIn>(1);
                                    payments.add(parsePayment(json));
                                    savePurchases(payments);
                                    PremiumManager.getInstance().refreshPayments();
                                }
                                if (productId != null && productId.startsWith("com.dalnevia.office.premium")) {
                                    PaymentIn payment;
                                    ArrayList<PaymentIn> payments;
                                    payment = parsePayment(json);
                                    payments = new ArrayList<PaymentIn>(1);
                                    payments.add(payment);
                                    savePurchases(payments);
                                    PremiumManager.getInstance().addPayments(payments);
                                }
                            } catch (JSONException jsonEx) {
                                // A malformed purchase JSON is only reported; the listener below
                                // is still told the response code.
                                CrashReporter.report(jsonEx);
                            }
                        }
                    }
                }
                // The listener gets the raw response code whether or not a payment was recorded.
                if (this.listener instanceof Callback) {
                    ((Callback) this.listener).requestFinished(responseCode);
                }
            }
        } catch (Throwable ex) {
            CrashReporter.report(ex);
        } finally {
            // Always unbinds after a result arrives, including on exceptions, so the bound service
            // is not leaked.
            disconnect();
        }
    }

    /**
     * Writes comma-joined lists of item ids, order ids, purchase times and tokens to the
     * DeviceIdRegistration preferences, so that index i of each list belongs to the same payment.
     * For example, two complete payments A and B give orderId "A1,B1" and purchaseTime "tA,tB". An
     * empty list leaves the preferences untouched.
     */
    private static void savePurchases(List<PaymentIn> validPayments) {
        if (validPayments.size() > 0) {
            StringBuilder itemIds = new StringBuilder();
            StringBuilder orderIds = new StringBuilder();
            StringBuilder purchaseTimes = new StringBuilder();
            StringBuilder purchaseTokens = new StringBuilder();

            // Despite its name, this flag becomes true after the first written entry and makes
            // every later entry start with a comma.
            boolean asFirst = false;
            for (PaymentIn payment : validPayments) {
                Map<String, String> payload = payment.getPayload();
                String orderId = null;
                String purchaseTime = null;
                String purchaseToken = null;
                if (payload != null) {
                    orderId = payload.get("orderId");
                    purchaseTime = payload.get("purchaseTime");
                    purchaseToken = payload.get("purchaseToken");
                }
                // A payment without an orderId, purchaseTime or purchaseToken is skipped in all
                // four lists, which keeps the lists aligned. If every payment is skipped, all four
                // keys are overwritten with empty strings.
                if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(purchaseTime) && !TextUtils.isEmpty(purchaseToken)) {
                    if (asFirst) {
                        itemIds.append(",");
                        orderIds.append(",");
                        purchaseTimes.append(",");
                        purchaseTokens.append(",");
                    } else {
                        asFirst = true;
                    }
                    orderIds.append(orderId);
                    purchaseTimes.append(purchaseTime);
                    purchaseTokens.append(purchaseToken);
                    itemIds.append(payment.getInAppItemId());
                }
            }
            String itemsStr = itemIds.toString();
            String orderIdsStr = orderIds.toString();
            String purchaseTimesStr = purchaseTimes.toString();
            String purchaseTokensStr = purchaseTokens.toString();

            // Replaces the previously stored values rather than adding to them; apply writes
            // asynchronously.
            PreferenceFactory.get("DeviceIdRegistration").edit().putString("InAppItem", itemsStr).putString("orderId", orderIdsStr).putString("purchaseTime", purchaseTimesStr).putString("purchaseToken", purchaseTokensStr).apply();
        }
    }

    /**
     * Reads RESPONSE_CODE from a service bundle: absent means 0, Integer and Long are accepted (a
     * Long is cast and may truncate), and any other type throws after logging.
     */
    private static int getResponseCode(Bundle bundle) {
        Object responseCodeObject = bundle.get("RESPONSE_CODE");
        if (responseCodeObject == null) {
            return 0;
        } else {
            int responseCode = 0;
            if (responseCodeObject instanceof Integer) {
                responseCode = ((Integer) responseCodeObject).intValue();
            } else if (responseCodeObject instanceof Long) {
                responseCode = (int) ((Long) responseCodeObject).longValue();
            } else {
                logError("Unexpected type for bundle response code.");
                logError(responseCodeObject.getClass().getName());
                throw new RuntimeException("Unexpected type for bundle response code: " + responseCodeObject.getClass().getName());
            }
            return responseCode;
        }
    }

    private static void logError(String message) {
        Log.e("GooglePlayInApp", "In-app billing error: " + message);
    }

    /**
     * Returns true only when the Play purchase screen was started; on false the connection code
     * disconnects. On success, disconnect is left to onActivityResult.
     */
    final boolean launchPurchaseFlow(final Item item) {
        boolean result = false;
        if (this.billingService != null) {
            try {
                String itemId = item.itemId;
                String itemType = "inapp";
                // Monthly and yearly items are queried as subscriptions ("subs"); everything else
                // is queried as a managed product ("inapp").
                if (item.isMonthly() || item.isYearly()) {
                    itemType = "subs";
                }
                if (item != null) {
                    String purchaseType;
                    if (item.isMonthly()) {
                        purchaseType = "Monthly";
                    } else if (item.isYearly()) {
                        purchaseType = "Yearly";
                    } else if (item.isOneOff()) {
                        purchaseType = "OneOff";
                    } else {
                        purchaseType = "Unknown";
                    }
                    AppLogger.log(3, "GooglePlayInApp", "Purchase type = " + purchaseType);
                    AppLogger.log(3, "GooglePlayInApp", "ItemId = " + item.itemId);
                }

                // API version 3 and an empty developer payload are passed; the bundle carries a
                // RESPONSE_CODE and, on success, a BUY_INTENT.
                Bundle bundle = this.billingService.getBuyIntent(3, this.context.getPackageName(), itemId, itemType, "");
                int responseCode = getResponseCode(bundle);
                if (responseCode == 0) {
                    PendingIntent pending = (PendingIntent) bundle.getParcelable("BUY_INTENT");
                    if (pending != null) {
                        // The activity is derived from the stored context, so the context must
                        // belong to an activity; the zero flag values leave the intent unchanged.
                        ViewUtils.getActivity(this.context).startIntentSenderForResult(pending.getIntentSender(), this.requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        result = true;
                    }
                } else if (responseCode == 7) {
                    if (!PremiumManager.getInstance().hasActiveSubscription()) {
                        restorePurchases();
                    }
                    if (this.listener instanceof Callback) {
                        ((Callback) this.listener).requestFinished(responseCode);
                    }
                }
            } catch (Throwable ex) {
                CrashReporter.report(ex);
            }
        }
        return result;
    }

    @Override
    public final void disconnect() {
        try {
            if (this.context != null) {
                // Uses the same application context as the bind in the constructor; unbinding an
                // unbound connection throws, which the context check and the catch both guard
                // against.
                AppContext.get().unbindService(this.serviceConnection);
                this.context = null;
            }
        } catch (Throwable e) {
            CrashReporter.report(e);
        }
    }

    /**
     * The three bundle lists are parallel, so entry i of the item, data and signature lists
     * describe one purchase. Only premium-prefix items are considered: a verified one with
     * purchaseState 0 goes to valid, other verified states go to invalid, and unverified ones go
     * to neither.
     */
    private static void collectValidPurchases(Bundle bundle, ArrayList<PaymentIn> valid, ArrayList<PaymentIn> invalid) {
        ArrayList<String> itemIds = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> inAppPurchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signaturesList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // A bundle lacking the item list makes size() throw, and restorePurchases catches that as
        // an error.
        BillingLog.log("GooglePlayInApp.checkItems: items to check: " + itemIds.size());
        for (int i = 0; i < itemIds.size(); ++i) {
            if (((String) itemIds.get(i)).startsWith("com.dalnevia.office.premium")) {
                String purchaseData = inAppPurchaseDataList.get(i);
                String signature = signaturesList.get(i);
                boolean verified = PurchaseVerifier.verify("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRnpK+oYxXvv5RirxmFVMJUoiCQ+bNQ9HWx8O5McS30ZeMCCVwyiwbutMoTJ5kMMLqd13nqCsMqFE15aWMrLA6yIZTg2gJs0Vg+3ZB9GqvScQYNBaVZE2aS80IB8pErNBbcWDgiDnr1/AYNHSwiISTdTCUBXdKJjtcAsvKXvIO5wIDAQAB", purchaseData, signature);
                if (verified) {
                    BillingLog.log("GooglePlayInApp.checkItems: VALID: " + purchaseData);
                    try {
                        JSONObject json = new JSONObject(purchaseData);
                        // purchaseState is read before parsePayment, so JSON missing it is
                        // reported and skipped without reaching either list.
                        final int state = json.getInt("purchaseState");

                        PaymentIn payment = parsePayment(json);
                        if (state == 0) {
                            valid.add(payment);
                            BillingLog.log("GooglePlayInApp.checkItems: state is OK payment:" + payment.toString());
                        } else {
                            invalid.add(payment);
                            BillingLog.log("GooglePlayInApp.checkItems: state is " + state + " payment:" + payment.toString());
                        }
                    } catch (JSONException json) {
                        // A JSON failure affects only this item; the loop goes on with the next
                        // index.
                        CrashReporter.report(json);
                    }
                } else {
                    BillingLog.log("GooglePlayInApp.checkItems: INVALID: " + purchaseData);
                }
            }
        }
    }

    /**
     * Queries owned subscriptions and then one-off products, adds debug payments still inside
     * their window, and applies the result to PremiumManager. The listener receives 7 when
     * payments were found, 8 when none were found and the stored payments were cleared, or 6 when
     * a query failed and stored payments were left alone.
     */
    final void restorePurchases() {
        // 8 is the default that remains when both queries succeed but find nothing.
        int responseCode = 8;
        try {
            ArrayList<PaymentIn> allValidPayments = new ArrayList<PaymentIn>();
            ArrayList<PaymentIn> allExpiredOrCanceledPayments = new ArrayList<PaymentIn>();
            Bundle bundle = this.billingService.getPurchases(3, this.context.getPackageName(), "subs", null);
            BillingLog.log("GooglePlayInApp.checkItems: SUBSCRIPTIONS");
            if (getResponseCode(bundle) == 0) {
                collectValidPurchases(bundle, allValidPayments, allExpiredOrCanceledPayments);
            } else {
                responseCode = 6;
            }
            // After a failed subscription query the one-off query is skipped, since the outcome is
            // already an error.
            if (responseCode != 6) {
                bundle = this.billingService.getPurchases(3, this.context.getPackageName(), "inapp", null);
                BillingLog.log("GooglePlayInApp.checkItems: ONEOFFS");
                if (getResponseCode(bundle) == 0) {
                    collectValidPurchases(bundle, allValidPayments, allExpiredOrCanceledPayments);
                } else {
                    responseCode = 6;
                }
            }
            // Debug payments count only if deviceFrom is earlier than now and deviceTo is null or
            // later than now. For example, a 30-day debug purchase made 10 days ago is included,
            // and one made 31 days ago is not.
            if (PremiumManager.enabled) {
                ArrayList<PaymentRecord> debugPayments = new ArrayList<PaymentRecord>();
                DebugPaymentsDialog.loadPayments(debugPayments);

                Date now = Calendar.getInstance().getTime();

                for (PaymentRecord payment : debugPayments) {
                    if (payment.deviceFrom != null && payment.deviceFrom.compareTo(now) < 0 && (payment.deviceTo == null || now.compareTo(payment.deviceTo) < 0)) {
                        allValidPayments.add(payment);
                    }
                }
            }

            // Stored payments change only when both queries succeeded, so a temporary service
            // failure never clears a subscription.
            if (responseCode != 6) {
                if (allValidPayments.size() == 0) {
                    PremiumManager.getInstance().clearPayments();
                } else {
                    savePurchases(allValidPayments);
                    PremiumManager.getInstance().addPayments(allValidPayments);
                    responseCode = 7;
                }
            }
        } catch (Throwable e) {
            // An exception here leaves responseCode at whatever it held before, and that value is
            // still passed to the listener below.
            UiUtils.showError(e);
        }

        // Exceptions thrown by the callback are swallowed so they cannot escape the background
        // thread that calls this method in mode 2.
        if (this.listener != null && this.listener instanceof Callback) {
            try {
                ((Callback) this.listener).requestFinished(responseCode);
            } catch (Throwable e) {
                // ignored
            }
        }
    }

    /**
     * Returns null when no network is available. Otherwise it returns the prices found, or null if
     * neither query answered OK. An exception is reported, and whatever Result was built before it
     * is returned.
     */
    final Result fetchProductDetails(Request request, Object listener) {
        Result result = null;
        try {
            System.currentTimeMillis();

            ProductCatalog.ProductInfo info;
            // Product info from the request takes priority; otherwise the catalog is asked, and a
            // non-ProductInfo answer leaves info null.
            if (request != null && request.info != null) {
                info = request.info;
            } else {
                Object found = ProductCatalog.lookup(true, request);
                if (found instanceof ProductCatalog.ProductInfo) {
                    info = (ProductCatalog.ProductInfo) found;
                } else {
                    info = null;
                }
                if (listener instanceof ProgressListener) {
                    System.currentTimeMillis();
                }
            }

            if (!NetworkUtils.isNetworkAvailable()) {
                return null;
            }

            String baseId = info.baseId;
            // A base id without the premium prefix is replaced by the catalog default, so only
            // premium SKUs are queried.
            if (baseId == null || !baseId.startsWith("com.dalnevia.office.premium")) {
                baseId = ProductCatalog.ProductInfo.defaults().baseId;
            }

            // The product type selects which of the yearly, monthly and one-off items are fetched
            final ArrayList<String> ids = new ArrayList<String>();
            // Yearly is fetched for types 2, 3, 5 and 7; monthly for types 3, 4, 6 and 7. For
            // example, type 3 queries baseId + ".yearly" and baseId + ".monthly".
            boolean fetchYearly = info.type == 5
                    || info.type == 7
                    || info.type == 2
                    || info.type == 3;
            boolean fetchMonthly = info.type == 6
                    || info.type == 4
                    || info.type == 7
                    || info.type == 3;
            if (fetchYearly) {
                ids.add(baseId + ".yearly");
            }
            if (fetchMonthly) {
                ids.add(baseId + ".monthly");
            }

            // t1 is taken here so that the reported timing covers both Play queries but not the
            // catalog lookup.
            final long t1 = System.currentTimeMillis();
            final String packageName = AppContext.get().getPackageName();
            AppLogger.log(4, "GooglePlayInApp", "Fetching subscription IAPs: " + ids.toString());

            if (ids.size() > 0) {
                final Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", ids);
                Bundle detailsBundle = this.billingService.getSkuDetails(3, packageName, "subs", query);
                // Unlike getResponseCode, getInt returns 0 when the key is missing, so a bundle
                // without a code is treated as OK.
                int responseCode = detailsBundle.getInt("RESPONSE_CODE");
                if (responseCode == 0) {
                    result = new Result();
                    List<String> detailStr = detailsBundle.getStringArrayList("DETAILS_LIST");
                    Iterator<String> detailJson = detailStr.iterator();
                    while (detailJson.hasNext()) {
                        String detail = detailJson.next();
                        JSONObject parsedJson = new JSONObject(detail);
                        String itemSku = parsedJson.getString("productId");
                        parsedJson.getString("price");

                        if (itemSku.equals(baseId + ".yearly")) {
                            // Play reports prices in micros, so price_amount_micros 4990000
                            // becomes 4.99.
                            Double itemPrice = parsedJson.getDouble("price_amount_micros") / 1000000.0D;
                            String currency = parsedJson.getString("price_currency_code");
                            String id = parsedJson.getString("productId");
                            result.yearly = Billing.Item.yearly(itemPrice, currency, id);
                            AppLogger.log(4, "GooglePlayInApp", "Fetching subscription IAPs .yearly: " + result.yearly.toString());
                        } else if (itemSku.equals(baseId + ".monthly")) {
                            Double itemPrice = parsedJson.getDouble("price_amount_micros") / 1000000.0D;
                            String currency = parsedJson.getString("price_currency_code");
                            String id = parsedJson.getString("productId");
                            result.monthly = new Item(itemPrice, currency, id, 0);
                            AppLogger.log(4, "GooglePlayInApp", "Fetching subscription IAPs .monthly: " + result.monthly.toString());
                        }
                    }
                }
            } else {
                AppLogger.log(4, "GooglePlayInApp", "Fetching subscription IAPs: skip");
            }

            final ArrayList<String> oneOffIds = new ArrayList<String>();
            // One-off is fetched for types 1, 5, 6 and 7. A protectId adds its own ".oneoff" SKU
            // whatever the type.
            boolean fetchOneOff = info.type == 6
                    || info.type == 1
                    || info.type == 7
                    || info.type == 5;
            if (fetchOneOff) {
                oneOffIds.add(baseId + ".oneoff");
            }
            if (info.protectId != null) {
                oneOffIds.add(info.protectId + ".oneoff");
            }

            AppLogger.log(4, "GooglePlayInApp", "Fetching oneoffs IAPs: " + oneOffIds.toString());
            if (oneOffIds.size() > 0) {
                final Bundle inappBundle = new Bundle();
                inappBundle.putStringArrayList("ITEM_ID_LIST", oneOffIds);
                final Bundle oneBundle = this.billingService.getSkuDetails(3, packageName, "inapp", inappBundle);
                if (oneBundle.getInt("RESPONSE_CODE") == 0) {
                    // The one-off query can still produce a Result even when the subscription
                    // query failed or was skipped.
                    if (result == null) {
                        result = new Result();
                    }
                    Iterator<String> details = oneBundle.getStringArrayList("DETAILS_LIST").iterator();
                    while (details.hasNext()) {
                        JSONObject parsedJson = new JSONObject(details.next());
                        String itemSku = parsedJson.getString("productId");
                        if (itemSku.equals(baseId + ".oneoff")) {
                            Double itemPrice = parsedJson.getDouble("price_amount_micros") / 1000000.0D;
                            String curr = parsedJson.getString("price_currency_code");
                            String productId = parsedJson.getString("productId");
                            result.oneOff = Billing.Item.oneOff(itemPrice, curr, productId);
                            AppLogger.log(4, "GooglePlayInApp", "Fetching oneoffs IAPs .oneoff: " + result.oneOff.toString());
                        } else if (itemSku.equals(info.protectId + ".oneoff")) {
                            Double itemPrice = parsedJson.getDouble("price_amount_micros") / 1000000.0D;
                            String currency = parsedJson.getString("price_currency_code");
                            String id = parsedJson.getString("productId");
                            Item protectOneOff = new Item(itemPrice, currency, id, 3);
                            result.protectOneOff = protectOneOff;
                            AppLogger.log(4, "GooglePlayInApp", "Fetching oneoffs IAPs dprotectId.oneoff: " + result.protectOneOff.toString());
                        }
                    }
                }
            } else {
                AppLogger.log(4, "GooglePlayInApp", "Fetching oneoffs IAPs: skip");
            }

            final long t3 = System.currentTimeMillis();
            // The elapsed time covers both getSkuDetails calls; only a ProgressListener receives
            // it.
            final long inappTime = t3 - t1;
            if (listener instanceof ProgressListener) {
                ((ProgressListener) listener).reportTiming(inappTime);
            }
            if (result != null && info != null) {
                // Drops offers not meant for the product type, but only when the expected offers
                // were found. For example, type 2 with a yearly price clears one-off and monthly,
                // while type 2 without a yearly price keeps whatever was fetched. Type 7 and
                // unlisted types keep everything.
                switch (info.type) {
                    case 1:
                        if (result.oneOff != null) {
                            result.monthly = null;
                            result.yearly = null;
                        }
                        break;
                    case 2:
                        if (result.yearly != null) {
                            result.oneOff = null;
                            result.monthly = null;
                        }
                        break;
                    case 3:
                        if (result.yearly != null && result.monthly != null) {
                            result.oneOff = null;
                        }
                        break;
                    case 4:
                        if (result.monthly != null) {
                            result.oneOff = null;
                            result.yearly = null;
                        }
                        break;
                    case 5:
                        if (result.oneOff != null && result.yearly != null) {
                            result.monthly = null;
                        }
                        break;
                    case 6:
                        if (result.oneOff != null && result.monthly != null) {
                            result.yearly = null;
                        }
                        break;
                }
            }
        } catch (Throwable ex) {
            UiUtils.reportError(ex);
        }
        return result;
    }

    // Builds a payment from Google Play purchase data; subscriptions get a validity end one month or year later
    private static PaymentIn parsePayment(JSONObject json) throws JSONException {
        PaymentIn payment = new PaymentIn();

        long purchaseTimeLong = json.getLong("purchaseTime");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(purchaseTimeLong);

        payment.setValidFrom(calendar.getTime());

        if (json.has("orderId")) {
            // The id combines the orderId with the purchase time; without an orderId, no id is
            // set.
            payment.setId(json.getString("orderId") + "-" + purchaseTimeLong);
        }

        String itemSku = json.getString("productId");
        payment.setInAppItemId(itemSku);
        if (itemSku.endsWith(".monthly")) {
            calendar.add(Calendar.MONTH, 1);
            payment.setValidTo(calendar.getTime());
        } else if (itemSku.endsWith(".yearly")) {
            calendar.add(Calendar.YEAR, 1);
            payment.setValidTo(calendar.getTime());
        }

        // Every JSON field is copied as a string, which is how savePurchases later finds orderId,
        // purchaseTime and purchaseToken. A nested value is stored as its JSON text.
        Map<String, String> payload = new HashMap<String, String>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            String val = String.valueOf(json.get(key));
            payload.put(key, val);
        }

        payment.setPayload(payload);
        return payment;
    }

    /**
     * Receives the binding callbacks; Android calls them on the main thread, which is why the
     * blocking restore and price queries are moved to new threads.
     */
    private final class GooglePlayServiceConnection implements ServiceConnection {
        Request request;

        private GooglePlayServiceConnection() {
            this.request = null;
        }

        /**
         * Delegates to the private no-argument constructor, whose only work is to start with no
         * request.
         */
        GooglePlayServiceConnection(byte unused) {
            this();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only clears the interface; it does not unbind or notify the listener, so the work in
            // progress fails on its next service call.
            GooglePlayBilling.this.billingService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            GooglePlayBilling.this.billingService = IInAppBillingService.Stub.asInterface(iBinder);
            // Mode 1 runs on the callback thread, because it only asks for a buy intent and starts
            // the activity. Modes 2 and 3 run their service queries on a new thread and disconnect
            // when done.
            switch (GooglePlayBilling.this.mode) {
                case 1:
                    final GooglePlayBilling self = GooglePlayBilling.this;
                    Item item = GooglePlayBilling.this.item;
                    // With a null item the connection stays bound, because neither a purchase nor
                    // a disconnect happens.
                    if (item != null && !self.launchPurchaseFlow(item)) {
                        self.disconnect();
                    }
                    return;
                case 2:
                    new Thread() {
                        @Override
                        public final void run() {
                            GooglePlayBilling.this.restorePurchases();
                            GooglePlayBilling.this.disconnect();
                        }
                    }.start();
                    return;
                case 3:
                    new Thread() {
                        @Override
                        public final void run() {
                            // The request comes from the connection, stored there by the
                            // constructor, while the listener comes from the outer object.
                            Result result = GooglePlayBilling.this.fetchProductDetails(GooglePlayServiceConnection.this.request, GooglePlayBilling.this.listener);
                            if (GooglePlayBilling.this.listener instanceof ProgressListener) {
                                // A ProgressListener always gets either reportEmpty or
                                // reportResult, including after a network failure or error.
                                if (result == null) {
                                    ((ProgressListener) GooglePlayBilling.this.listener).reportEmpty();
                                } else {
                                    ((ProgressListener) GooglePlayBilling.this.listener).reportResult(result);
                                }
                            }
                            GooglePlayBilling.this.disconnect();
                        }
                    }.start();
                    return;
                default:
                    // Unknown modes release the binding immediately, since no work is defined for
                    // them.
                    GooglePlayBilling.this.disconnect();
                    return;
            }
        }
    }
}
