/*
 * Declares the "payments" command set as a Java interface: each method is one remote command, with
 * its name, the parameter names, sample values and authorisation given by annotations rather than
 * by code. The nested classes and enums are the data those commands carry: PaymentIn and
 * PaymentsFilter go in, and FeaturesResult, BulkFeatureResult, ValidPaymentStatus,
 * SavePaymentResult and PaymentInfo come back. Every method with @Blockable names a builder class;
 * the one shown, FeaturesResult.BlockableBuilder, builds a fixed status-no result. Most nested
 * classes have a constructor taking a String that ignores its argument. PaymentBase, PaymentIn and
 * BulkFeatureResult instead fill themselves with sample values.
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.beans.DeviceType;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Zip;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@Path("payments")
public interface Payments {
    @Authorisation(Authorisation.Type.user)
    @Command(value = "get-features")
    @Description("Load subscription features for account. ")
    @Blockable(FeaturesResult.BlockableBuilder.class)
    @Example("features")
    FeaturesResult getFeatures (@Example("OFFICESUITE_NOW") @Param("product") String product);


    /**
     * Returns the account-level features and, in one map, the features for each requested in-app
     * item id.
     */
    @Command(value = "get-bulk-features")
    @Description("Load subscription features for account and for inApp items.")
    @Example("features")
    BulkFeatureResult getBulkFeatures(@Description("Product identifier") @Example("OFFICESUITE_NOW") @Param("product") String product,
                                                @Description("List of ids for inApp items, for which to return features.") @Example({"2", "5"}) @Param("in-app-items") List<String> inAppItemIds);

    /**
     * Overload that asks about one in-app item, registered under a separate command name.
     */
    @Command(value = "get-features-inapp")
    @Example("features-for-inapp")
    FeaturesResult getFeatures (@Example("OFFICESUITE_NOW") @Param("product") String product,
                                        @Example("com.dalnevia.office.oneoff") @Param("inappid") String inAppItemId);



    @Authorisation(Authorisation.Type.user)
    @Command(value = "save-payment")
    @Description("")
    @Example("yes")
    @Blockable(ResultBuilder.SavePaymentResult.class)
    SavePaymentResult savePayment(@Example("valid-payment") @Param("payment") @Zip Payments.PaymentIn payment);

    /**
     * Batch form of savePayment with one result per payment; per the description, the String keys
     * are payment ids.
     */
    @Authorisation(Authorisation.Type.user)
    @Command(value = "save-payments")
    @Description({"Saves multiple payments",
        "Returns map - payemntId to SavePaymentResult"})
    @Blockable(ResultBuilder.SavePaymentResult.class)
    @Example({"123456","123457"})
    Map<String, SavePaymentResult> savePayments (@Example({"payment1", "payment2"}) @Param("payments") @Zip List<PaymentIn> payments);

    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.ValidPaymentStatus.class)
    @Command(value = "has-valid-payment")
    @Example("test")
    ValidPaymentStatus hasValidPayment (@Example("office_suite_premium") @Param("product-id") String productId);

    /**
     * Carries a ValidPayment verdict and an optional expiry date; both fields may be null.
     */
    @Example("")
    class ValidPaymentStatus {
        private ValidPayment status;
        private Date expires;

        public ValidPaymentStatus(){

        }

        /**
         * Ignores its argument, so status and expires stay null, just as with the no-argument
         * constructor.
         */
        public ValidPaymentStatus(String text){

        }

        public ValidPaymentStatus(ValidPayment status, Date expires) {
            this.status = status;
            this.expires = expires;
        }

        /**
         * Leaves expires null, which toString then leaves out.
         */
        public ValidPaymentStatus(ValidPayment status) {
            this.status = status;
        }

        public ValidPayment getStatus() {
            return status;
        }

        public Date getExpires() {
            return expires;
        }

        public void setStatus(ValidPayment status) {
            this.status = status;
        }

        public void setExpires(Date expires) {
            this.expires = expires;
        }


        /**
         * Concatenating with "" makes a null status print as "null". For example, status yes with
         * no expiry gives "yes"; with an expiry it gives "yes", a tab, then Date.toString().
         */
        @Override
        public String toString() {
            return "" + status
                    + (expires != null ? "\t" + expires : "");
        }
    }

    /**
     * Separate from FeaturesResult.Status: this enum says paymentExpired and
     * paymentNotUpdatedRecently where that one says expired, so values can't be passed between the
     * two.
     */
    enum ValidPayment {
        yes, no, tooManyDevices, paymentExpired, paymentNotUpdatedRecently
    }

    /**
     * Pairs the user's own FeaturesResult with one FeaturesResult per in-app item id.
     */
    class BulkFeatureResult {
        /**
         * Leaves user null, but inapps still holds the empty HashMap from its field initializer.
         */
        public BulkFeatureResult(){

        }

        /**
         * Builds a sample: an empty FeaturesResult as user, and two fixed item ids, each mapped to
         * an empty FeaturesResult. Field initializers run before this body, so the map made here
         * replaces the default one.
         */
        public BulkFeatureResult(String text){
            user = new FeaturesResult("");

            inapps = new HashMap<String, FeaturesResult>();

            for (String id : new String[]{"a.a.a", "com.wordoffice.b"})
                inapps.put(id, new FeaturesResult(""));
        }

        /**
         * Stores both references as given, so a null inapps replaces the default empty map.
         */
        public BulkFeatureResult(FeaturesResult user, Map<String, FeaturesResult> inapps) {
            this.user = user;
            this.inapps = inapps;
        }

        private FeaturesResult user;
        /**
         * The initializer means getInapps returns a non-null empty map until a constructor or
         * setter puts something else in.
         */
        private Map<String, FeaturesResult> inapps = new HashMap<String, FeaturesResult>();

        public FeaturesResult getUser() {
            return user;
        }

        public void setUser(FeaturesResult user) {
            this.user = user;
        }

        public Map<String, FeaturesResult> getInapps() {
            return inapps;
        }

        public void setInapps(Map<String, FeaturesResult> inapps) {
            this.inapps = inapps;
        }
    }

    /**
     * Subscription verdict with expiry, pricing plan name, feature and setting maps, and a
     * per-DeviceType device count.
     */
    @Example("")
    class FeaturesResult {
        private Status status;
        private Date expires;
        private String pricingPlanName;
        private Map<String, String> features;
        private Map<String, String> settings;
        /**
         * Only numDevices starts non-null; features and settings start null unless a constructor
         * sets them.
         */
        private Map<DeviceType, Integer> numDevices = new HashMap<>();
        @SuppressWarnings("UnusedDeclaration")
        public FeaturesResult() {

        }

        /**
         * Ignores its argument; all fields stay null except the empty numDevices map.
         */
        public FeaturesResult(String text){

        }

        /**
         * Doesn't touch numDevices, so it keeps its empty initial map.
         */
        public FeaturesResult(Status status, Date expires, String pricingPlanName, Map<String, String> features, Map<String, String> settings) {
            this.status = status;
            this.expires = expires;
            this.pricingPlanName = pricingPlanName;
            this.features = features;
            this.settings = settings;
        }

        /**
         * Here numDevices comes before settings in the parameter list, unlike the field order, so
         * check positional arguments.
         */
        public FeaturesResult(Status status, Date expires, String pricingPlanName, Map<String, String> features, Map<DeviceType, Integer> numDevices, Map<String, String> settings) {
            this.status = status;
            this.expires = expires;
            this.pricingPlanName = pricingPlanName;
            this.features = features;
            this.numDevices = numDevices;
            this.settings = settings;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public Date getExpires() {
            return expires;
        }

        public void setExpires(Date expires) {
            this.expires = expires;
        }

        public String getPricingPlanName() {
            return pricingPlanName;
        }

        public void setPricingPlanName(String pricingPlanName) {
            this.pricingPlanName = pricingPlanName;
        }

        public Map<String, String> getFeatures() {
            return features;
        }

        public void setFeatures(Map<String, String> features) {
            this.features = features;
        }

        public Map<DeviceType, Integer> getNumDevices() {
            return numDevices;
        }

        /**
         * Returns this so calls can be chained, unlike every other setter in the class.
         */
        public FeaturesResult setNumDevices(Map<DeviceType, Integer> numDevices) {
            this.numDevices = numDevices;
            return this;
        }

        public void setSettings(Map<String, String> settings) {
            this.settings = settings;
        }

        public Map<String, String> getSettings() {
            return settings;
        }

        /**
         * buildResult gives status no, a null expiry and plan name, a raw features map holding the
         * single entry "blocked command", an empty settings map, and the empty numDevices map from
         * the initializer.
         */
        public static class BlockableBuilder extends ResultBuilder.AbstractResultBuilder {
            @Override
            public Object buildResult() {
                Map features = new HashMap();
                features.put("blocked command", "blocked command");

                return new FeaturesResult(Status.no, null, null, features, new HashMap<String, String>());
            }
        }

        /**
         * Every one of the six fields must match for equality, each compared null-safely. The enum
         * status is compared with !=, and getClass() means an instance of a subclass never equals
         * a FeaturesResult.
         */
        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            FeaturesResult that = (FeaturesResult) o;

            if (expires != null ? !expires.equals(that.expires) : that.expires != null)
                return false;
            if (features != null ? !features.equals(that.features) : that.features != null)
                return false;
            if (numDevices != null ? !numDevices.equals(that.numDevices) : that.numDevices != null)
                return false;
            if (pricingPlanName != null ? !pricingPlanName.equals(that.pricingPlanName) : that.pricingPlanName != null)
                return false;
            if (settings != null ? !settings.equals(that.settings) : that.settings != null)
                return false;
            if (status != that.status)
                return false;

            return true;
        }

        /**
         * Folds in the same six fields that equals compares, so equal objects hash alike. An
         * instance whose fields are all null hashes to 0, since each step is 31*0+0.
         */
        @Override
        public int hashCode() {
            int result = status != null ? status.hashCode() : 0;
            result = 31 * result + (expires != null ? expires.hashCode() : 0);
            result = 31 * result + (pricingPlanName != null ? pricingPlanName.hashCode() : 0);
            result = 31 * result + (features != null ? features.hashCode() : 0);
            result = 31 * result + (settings != null ? settings.hashCode() : 0);
            result = 31 * result + (numDevices != null ? numDevices.hashCode() : 0);
            return result;
        }

        /**
         * Leaves out features and settings. Status yes, plan "Pro", no expiry and an empty device
         * map give "yes Pro {}"; a null plan prints as "null".
         */
        @Override
        public String toString() {
            return "" + status + " " + pricingPlanName + (expires == null ? "" : " " + expires) + " " + numDevices;
        }

        /**
         * A freshly constructed instance prints "null; null".
         */
        public String toShortString() {
            return getPricingPlanName() + "; " + getSettings();
        }

        public enum Status {
            yes, expired, tooManyDevices, no;
        }
    }

    /**
     * java.lang.Void has no instances, so the only value this can return is null.
     */
    @Authorisation(Authorisation.Type.user)
    @Command(value = "update-payment")
    @Blockable(ResultBuilder.Void.class)
    @Description("Ping payment on create of application. Validity will be extended with X days")
    Void updatePayment(@Example("1234567890") @Param("payment") String paymentId, @Example("valid") @Param("status") UpdatePaymentStatus status);

    enum UpdatePaymentStatus {
        valid, finished
    }

    /**
     * Adds only constructors and a factory to PaymentBase; all fields and accessors come from
     * there.
     */
    @Example("")
    class PaymentIn extends PaymentBase {

        public PaymentIn(){

        }

        /**
         * Passes the text on to PaymentBase(String), so unlike most String constructors here it
         * yields a filled-in sample payment.
         */
        public PaymentIn(String text){
            super(text);
        }

        public PaymentIn(String id, String product, Date validFrom, Date validTo, String origin, String inAppItemId, Map<String, String> payload) {
            super(id, product, validFrom, validTo, origin, inAppItemId, payload);
        }

        public static PaymentIn create(String inAppItemId, TimeUnit unit, long amount) {
            return new PaymentIn("test://" + UUID.randomUUID().toString(),
                    null, new Date(), new Date(System.currentTimeMillis() + unit.toMillis(amount)),
                    "test source", inAppItemId, new HashMap<String, String>());
        }
    }

    /**
     * The filter selects which of the user's payments are listed; the EmptyList builder is named
     * for the blocked case.
     */
    @Blockable(ResultBuilder.EmptyList.class)
    @Command(value="load-payments-info")
    @Description("Method to extract information about payments of the current user")
    @Authorisation(Authorisation.Type.user)
    @Example({"a", "b"})
    List<PaymentInfo> loadPaymentsInfo(
            @Description("filter payments returned")
            @Example("filter")
            @Param("filter")
            PaymentsFilter filter);

    /**
     * Looks up a single payment by its string id and returns its PaymentInfo view.
     */
    @Blockable(ResultBuilder.Void.class)
    @Command(value = "load-payment-info")
    @Description("Method to extract information about a payment of the current user")
    @Authorisation(Authorisation.Type.user)
    @Example("")
    PaymentInfo loadPaymentInfo(
            @Description("string id of the payment")
            @Example("1234567890")
            @Param("payment")
            String paymentId);

    /**
     * Read-only view of a stored payment for the current user, with display names, device names
     * and tokens, and a link.
     */
    @Example("")
    class PaymentInfo {

        public enum Status {
            valid,
            canceledOrExpired
        }

        private String expiresDisplayName;
        private String productDisplayName;
        private String id;
        private String origin;
        private Date validFrom;
        private Date validTo;
        private Date created;
        private Status status;
        private String inAppItemId;
        private Map<String, String> payload;
        private List<String> deviceNames;
        private Map<String, String> deviceTokens;
        private String infoLink;

        public PaymentInfo() {

        }

        /**
         * Ignores its argument and leaves every field null.
         */
        public PaymentInfo(String text) {

        }

        /**
         * The parameter order differs from the field order: productDisplayName and
         * expiresDisplayName come last, with expiresDisplayName after productDisplayName.
         * Positional calls must follow this order.
         */
        public PaymentInfo(String id, String origin, Date validFrom, Date validTo, Date created, Status status, String inAppItemId, Map<String, String> payload, List<String> deviceNames, Map<String, String> deviceTokens, String infoLink, String productDisplayName, String expiresDisplayName) {
            this.id = id;
            this.origin = origin;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.created = created;
            this.status = status;
            this.inAppItemId = inAppItemId;
            this.payload = payload;
            this.deviceNames = deviceNames;
            this.deviceTokens = deviceTokens;
            this.infoLink = infoLink;
            this.productDisplayName = productDisplayName;
            this.expiresDisplayName = expiresDisplayName;
        }

        public String getExpiresDisplayName() {
            return expiresDisplayName;
        }

        public void setExpiresDisplayName(String expiresDisplayName) {
            this.expiresDisplayName = expiresDisplayName;
        }

        public String getProductDisplayName() {
            return productDisplayName;
        }

        public void setProductDisplayName(String productDisplayName) {
            this.productDisplayName = productDisplayName;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public void setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public String getInAppItemId() {
            return inAppItemId;
        }

        public void setInAppItemId(String inAppItemId) {
            this.inAppItemId = inAppItemId;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        public void setPayload(Map<String, String> payload) {
            this.payload = payload;
        }

        public Date getCreated() {
            return created;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public List<String> getDeviceNames() {
            return deviceNames;
        }

        public void setDeviceNames(List<String> deviceNames) {
            this.deviceNames = deviceNames;
        }

        public Map<String, String> getDeviceTokens() {
            return deviceTokens;
        }

        public void setDeviceTokens(Map<String, String> deviceTokens) {
            this.deviceTokens = deviceTokens;
        }

        public String getInfoLink() {
            return infoLink;
        }

        public void setInfoLink(String infoLink) {
            this.infoLink = infoLink;
        }

        /**
         * Writes out all thirteen fields; string fields are quoted, so a null shows as 'null'.
         */
        @Override
        public String toString() {
            return "PaymentInfo{" +
                    "id='" + id + '\'' +
                    ", origin='" + origin + '\'' +
                    ", validFrom=" + validFrom +
                    ", validTo=" + validTo +
                    ", created=" + created +
                    ", status=" + status +
                    ", inAppItemId='" + inAppItemId + '\'' +
                    ", payload=" + payload +
                    ", deviceNames=" + deviceNames +
                    ", deviceTokens=" + deviceTokens +
                    ", infoLink='" + infoLink + '\'' +
                    ", productDisplayName='" + productDisplayName + '\'' +
                    ", expiresDisplayName='" + expiresDisplayName + '\'' +
                    '}';
        }
    }

    /**
     * Filters by activity type and by a creation-date range. Any of the three values may be null,
     * since every constructor allows it.
     */
    @Example("")
    class PaymentsFilter {

        public enum FilterType {
            activeOnly,
            inactiveOnly,
            all
        }

        private FilterType type;
        private Date createdMin;
        private Date createdMax;

        public PaymentsFilter() {
        }

        public PaymentsFilter(FilterType type, Date createdMin, Date createdMax) {
            this.type = type;
            this.createdMin = createdMin;
            this.createdMax = createdMax;
        }

        /**
         * Ignores its argument; type and both dates stay null.
         */
        public PaymentsFilter(String text) {

        }

        public FilterType getType() {
            return type;
        }

        public void setType(FilterType type) {
            this.type = type;
        }

        public Date getCreatedMin() {
            return createdMin;
        }

        public void setCreatedMin(Date createdMin) {
            this.createdMin = createdMin;
        }

        public Date getCreatedMax() {
            return createdMax;
        }

        public void setCreatedMax(Date createdMax) {
            this.createdMax = createdMax;
        }

        /**
         * A filter with type all and no dates prints "type all; min date null; max date null".
         */
        @Override
        public String toString() {
            return "type " + getType() + "; min date " + getCreatedMin() + "; max date " + getCreatedMax();
        }
    }

    /**
     * Holds the fields that PaymentIn inherits: id, product, validity window, origin, in-app item
     * id and a string payload map.
     */
    class PaymentBase {
        public PaymentBase() {
        }

        /**
         * inAppItemId comes before payload in the parameter list; both maps and dates are stored
         * as the references passed in.
         */
        public PaymentBase(String id, String product, Date validFrom, Date validTo, String origin, String inAppItemId, Map<String, String> payload) {
            this.id = id;
            this.product = product;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.origin = origin;
            this.payload = payload;
            this.inAppItemId = inAppItemId;
        }

        /**
         * Fills in sample data: a random UUID id, no product, validity from now to 30 days later
         * (TimeUnit.DAYS.toMillis(30) = 2,592,000,000 ms), a fixed origin and item id, and a
         * payload with two fixed entries. The text argument is not read.
         */
        public PaymentBase(String text){
            id = UUID.randomUUID().toString();
            product = null;
            validFrom = new Date(System.currentTimeMillis());
            validTo = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
            origin = "PAYPAL_ACTIVATION";
            inAppItemId = "com.fenlerel.web.officepremium.paypal.subscription.yearly";
            payload = new HashMap<>();
            payload.put("paymentId", "PAY-4DS7131800961802SK6IFHWY");
            payload.put("createTime", "2016-07-21T04:47:32Z");
        }

        public String getInAppItemId() {
            return inAppItemId;
        }

        public void setInAppItemId(String inAppItemId) {
            this.inAppItemId = inAppItemId;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getProduct() {
            return product;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public void setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        public void setPayload(Map<String, String> payload) {
            this.payload = payload;
        }

        private String id;
        private String product;
        private Date validFrom;
        private Date validTo;
        private String origin;
        private String inAppItemId;
        private Map<String, String> payload;

        public static final String SAMPLE_ID = "1234567890";

        /**
         * super.toString() here is Object's, so the output starts with the runtime class name and
         * a hex hash. For a PaymentIn it shows that subclass, followed by the seven fields in
         * braces.
         */
        @Override
        public String toString() {
            return super.toString() + "{" +
                    "id" + "=" + id + " " +
                    "product" + "=" + product + " " +
                    "validFrom" + "=" + validFrom + " " +
                    "validTo" + "=" + validTo + " " +
                    "origin" + "=" + origin + " " +
                    "inAppItemId" + "=" + inAppItemId + " " +
                    "payload" + "=" + payload + "}";
        }
    }

    /**
     * Outcome of saving one payment; anotherUserId holds the other account's id whenever a caller
     * supplies one.
     */
    @Example("")
    class SavePaymentResult {
        private Status status;

        private String anotherUserId;

        public SavePaymentResult() {
        }

        public SavePaymentResult(Status status) {
            this.status = status;
        }

        /**
         * Ignores its argument, so status and anotherUserId stay null.
         */
        public SavePaymentResult(String text) {

        }

        public SavePaymentResult(Status status, String anotherUserId) {
            this.status = status;
            this.anotherUserId = anotherUserId;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public String getAnotherUserId() {
            return anotherUserId;
        }

        public void setAnotherUserId(String anotherUserId) {
            this.anotherUserId = anotherUserId;
        }

        public enum Status {
            ok, paymentAlreadyExistsForThisUser, paymentAlreadyExistsForAnotherUser, invalidPayment
        }

        /**
         * Status paymentAlreadyExistsForAnotherUser with anotherUserId "u1" prints
         * "paymentAlreadyExistsForAnotherUser; (other user: u1)"; with a null id only the status
         * is printed.
         */
        @Override
        public String toString() {
            return "" + status + (anotherUserId == null ? "" : "; (other user: " + anotherUserId + ")");
        }
    }
}
