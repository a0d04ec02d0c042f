/*
 * Declares the remote command set for managing a product's subscriptions, plus the value classes
 * those commands take and return. Each interface method carries a command name and an
 * authorisation level, and most parameters carry a description and an example value. The nested
 * classes are mutable holders whose setters either return the object for chaining or return void.
 * SubscriptionResult holds the plan data and a list of SubscriptionAccount, each owning
 * AccountDevice entries, while SubAccount, SubscriptionAccountInfo, SubscriptionHistory,
 * SubscriptionEventResult and BasicSubsriptionInfo carry narrower views. Background account adding
 * needs a call order: a job id returned by an add-accounts-in-background command is later passed
 * to add-accounts-status.
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.beans.DeviceType;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.beans.SubKeyReservation;
import com.fenlerel.connect.common.beans.SubscriptionAccountJob;
import com.fenlerel.connect.common.beans.SubscriptionAccountStatus;
import com.fenlerel.connect.common.beans.SubscriptionAccountsStatus;
import com.fenlerel.connect.common.beans.SubscriptionOrigin;
import com.fenlerel.connect.common.beans.UserRole;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Transactionless;
import com.fenlerel.connect.common.util.SizeUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Every method below is tied to a command name through its Command annotation. Java overloads such
 * as addAccounts and createSubscription are told apart by those names, not only by their parameter
 * lists. All methods require user-level authorisation except create-subscription-with-key and
 * reserve-subscription-key, which are marked with the application level.
 */
@Path("subscriptions")
public interface Subscriptions {

  /**
   * Fields declared in an interface are implicitly public, static and final. Because this one is
   * set from a literal it is a compile-time constant, which is what lets it appear inside
   * annotations such as Example(PLAN_BIZ) further down.
   */
  public static String PLAN_BIZ = "business";


  /**
   * Shared description text reused on the product parameter of nearly every command, so changing
   * it changes the description of all of them at once.
   */
  public static String PRODIDDESC = "Product ID for the subscription.";
  /**
   * Example product value placed next to PRODIDDESC on each product parameter. Like the other
   * interface constants, it can only be used in annotations because it is a compile-time constant.
   */
  public static String PRODUCT = "OFFICE_NOW";

  /**
   * Looks up the subscription of the caller's account for one product and returns it as a
   * SubscriptionResult. The description says the account data included depends on whether the
   * caller is the subscription master.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Get current account's subscription. ",
      "Includes account data if subscription is master, and this account's data - otherwise."})
  @Example("")
  @Command("get-subscription")
  @Transactionless
  SubscriptionResult getSubscription(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product
  );

  /**
   * The Void return type can only ever hold null, so success is signalled purely by not throwing.
   * The description says a failure is raised when any listed account already belongs to another
   * subscription.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Add accounts to the logged-in user's subscription, if multiusers allowed",
      "If one or more of these accounts are already part of a different subscription the method will throw exception",
      "In that case client application must call 'send-invitation' to those accounts (with a button click or something)"})
  @Example("")
  @Command("add-accounts")
  Void addAccounts(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Example({"user1@example.com", "user2@example.com"}) @Param("accounts") List<String> accounts
  );


  /**
   * Same Java name and first two parameters as the method above, but bound to a different command
   * name. It also takes a role that is applied to the accounts being added.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Add accounts to the logged-in user's subscription, if multiusers allowed",
  "If one or more of these accounts are already part of a different subscription the method will throw exception",
  "In that case client application must call 'send-invitation' to those accounts (with a button click or something)"})
  @Example("")
  @Command("add-accounts-with-role")
  Void addAccounts(
          @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
          @Example({"user1@example.com", "user2@example.com"}) @Param("accounts") List<String> accounts,
          @Param("role") UserRole role
  );

  /**
   * Takes a SubAccount object, which carries an id and a name, instead of a plain string. This
   * lets the caller supply a display name along with the account.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Add account to the logged-in user's subscription",
          "If this account is already part of a different subscription the method will throw exception",
          "In that case client application must call 'send-invitation' to those accounts (with a button click or something)"})
  @Example("")
  @Command("add-account-with-role-ext")
  Void addAccountExt(
          @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
          @Example({"user1@example.com"}) @Param("account") SubAccount accounts,
          @Param("role") UserRole role
  );

  /**
   * Single-account, plain-string form of addAccountExt. Like the other Void commands, it can only
   * return null, so success means no exception was thrown.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Add account to the logged-in user's subscription",
                "If this account is already part of a different subscription the method will throw exception",
                "In that case client application must call 'send-invitation' to those accounts (with a button click or something)"})
  @Example("")
  @Command("add-account-with-role")
  Void addAccount(
          @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
          @Example("user1@example.com") @Param("account") String accounts,
          @Param("role") UserRole role
  );

  /**
   * Same inputs as addAccountExt, but it reports a SubscriptionAccountStatus instead of returning
   * nothing. Callers that need to know the outcome per account should use this form.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Add account to the logged-in user's subscription",
          "If this account is already part of a different subscription the method will throw exception",
          "In that case client application must call 'send-invitation' to those accounts (with a button click or something)",
          "Returns status"})
  @Example("")
  @Command("add-account-with-role-ext-and-status")
  SubscriptionAccountStatus addAccountExtStatus(
          @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
          @Example({"user1@example.com"}) @Param("account") SubAccount accounts,
          @Param("role") UserRole role
  );

  /**
   * String-account counterpart of addAccountExtStatus. Its return value is the
   * SubscriptionAccountStatus for the single account that was added.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Add account to the logged-in user's subscription",
          "If this account is already part of a different subscription the method will throw exception",
          "In that case client application must call 'send-invitation' to those accounts (with a button click or something)",
          "Returns SubscriptionAccountStatus"})
  @Example("")
  @Command("add-account-with-role-and-status")
  SubscriptionAccountStatus addAccountStatus(
          @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
          @Example("user1@example.com") @Param("account") String accounts,
          @Param("role") UserRole role
  );


  /**
   * Returns a Long job id instead of adding the accounts during the call. That id is what
   * add-accounts-status and the job list refer to. The role may be null, in which case plain
   * members are created.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Add accounts to the logged-in user's subscription, if multiusers allowed",
      "This method will return numeric (long) id pointing to the background job that handles new subscription accounts",
      "24 HOURS AFTER THE BACKGROUND JOB FINISHES IT WILL BE DELETED!",
      "'finishes' means that the job will no longer continue",
      "either because all accounts are added to the subscription (except for those that already have a sub)",
      "or because 'tooManyAccounts' reached",
      "Client applications might query this job id for status update via method 'add-accounts-status'"})
  @Example("")
  @Command("add-accounts-in-background")
  Long addAccountsInBackground(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Description({
          "List of accounts to be added into the subscription",
          "Might be account id or account email",
          "There is no limit to the number of accounts that can be passed to this method, but just to be sure do not pass more that 1024 accounts"
      }) @Example({"user1@example.com", "user2@example.com"}) @Param("accounts") List<String> accounts,
      @Description({
          "The user role to be added to all of the accounts passed to this method",
          "Might be null - if so - no user role added (will create regular subscription accounts)"
      }) @Example("userAdmin") @Param("role") UserRole role
  );

  /**
   * Same background job as addAccountsInBackground, but the accounts arrive as SubAccount objects.
   * SubAccount.convert can build that list from plain strings, leaving each name null.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Add accounts to the logged-in user's subscription, if multiusers allowed",
          "This method will return numeric (long) id pointing to the background job that handles new subscription accounts",
          "24 HOURS AFTER THE BACKGROUND JOB FINISHES IT WILL BE DELETED!",
          "'finishes' means that the job will no longer continue",
          "either because all accounts are added to the subscription (except for those that already have a sub)",
          "or because 'tooManyAccounts' reached",
          "Client applications might query this job id for status update via method 'add-accounts-status'"})
  @Example("")
  @Command("add-accounts-in-background-ext")
  Long addAccountsInBackgroundExt(
          @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
          @Description({
                  "List of accounts to be added into the subscription",
                  "Might be account id or account email",
                  "There is no limit to the number of accounts that can be passed to this method, but just to be sure do not pass more that 1024 accounts"
          }) @Example({"user1@example.com", "user2@example.com"}) @Param("accounts") List<SubAccount> accounts,
          @Description({
                  "The user role to be added to all of the accounts passed to this method",
                  "Might be null - if so - no user role added (will create regular subscription accounts)"
          }) @Example("userAdmin") @Param("role") UserRole role
  );


  /**
   * The job parameter is a primitive long, so a null id cannot reach this method and a caller
   * holding a Long must unbox it first. The status it returns lists pending accounts, per-account
   * outcomes, and start and finish dates.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Load add-accounts-in-background status",
  "The status object contains two arrays: ",
  "1. pending - the accounts not processed yet",
  "2. statuses - little json objects containing the processed account, the processed date and the account job status",
  "Status of an account is one of the following : added, alreadyPartOfThisSub, alreadyPartOfOtherSub, tooManyAccounts",
  "If status = added then the account is now a part of the desired subscription",
  "alreadyPartOfThisSub, alreadyPartOfOtherSub indicate that account is not added",
  "Statuses 'added', ''alreadyPartOfThisSub, 'alreadyPartOfOtherSub ' do not stop the job - the rest of the accounts will be eventually added",
  "If we reach 'tooManyAccounts' (too many accounts in subscription) - the job stops",
  "There are two dates returned with the as well as the pending and processed accounts: started, finished",
  "non-null 'finished' date means that the job will no longer continue - either because all accounts are added to the subscription (except for those that already have a sub), or because 'tooManyAccounts' reached",
  "Do not call this method too often, if client application needs to show a progress bar - loop for status as long as it reaches 'finished' state, but pause (sleep) in-between calls for at lease 500ms",
  "Client application might choose not to call the 'status' method at all - 'add-accounts' job will run as long as it has to, and just listing accounts would show the updates to the subscription"})
  @Example("")
  @Command("add-accounts-status")
  @Transactionless
  SubscriptionAccountsStatus addAccountsStatus(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Description("Job id; Obtained via 'add-accounts-in-background' call") @Example("123456") @Param("job") long job
  );

  /**
   * Returns a BasicSubsriptionInfo, which holds only the origin, the creation date and the validTo
   * date. This is much less than the full SubscriptionResult.
   */
  @Authorisation(Authorisation.Type.user)
  @Example("")
  @Command("basic-subscription-info")
  BasicSubsriptionInfo basicSubscriptionInfo(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product
  );

  /**
   * num-accounts is a boxed Integer, so it can be null. The description requires null for every
   * plan other than the business plan named by PLAN_BIZ. The plan itself is a free string, not an
   * enum, so unknown values are not rejected by the type.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Create subscription for the logged-in user.",
      "In this method client app specifies the plan type (business/group/personal) and number of users (for business only)",
      "This method should be called right after paypal payment is performed",
      "The new subscription's master will be the logged-in account",
      "Expiration date will correspond to the payment expiration date",
      "The payment parameter should be of type (inap item) that corresponds to the subscription plan and number of users",
      "Returns information about the new subscription"})
  @Example("")
  @Command("create-subscription")
  SubscriptionResult createSubscription(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Description("The plan for the subscription. Possible values 'business'/'personal','group'")
      @Example(PLAN_BIZ) @Param("plan") String plan,
      @Description("Number of users. Should be null for any plan other than 'business'")
      @Example("0") @Param("num-accounts") Integer numAccounts,
      @Description("Initial payment information") @Example("")
      @Param("payment") Payments.PaymentIn payment
  );

  /**
   * Takes the same plan, number of accounts and payment inputs as create-subscription. It is meant
   * for a caller who already has a subscription and wants to move it to another plan.
   */
  @Description({"Change subscription's pricing plan.",
      "If user already has a subscription, he cannot create new one ('create-subscription' method will throw an exception)",
      "We still need to provide means to allow the user to change subscription (to change to different pricing plan)",
      "This method is similar to 'create-subscription' - it needs plan, payment and number of accounts",
      "This method will upgrade(/or downgrade) the plan to the new desired plan",
      "Returns information about the new/updated subscription"})
  @Example("")
  @Command("upgrade-subscription")
  @Authorisation(Authorisation.Type.user)
  SubscriptionResult upgradeSubscription(
          @Description(PRODIDDESC)  @Example(PRODUCT) @Param("product") String product,
          @Example(Subscriptions.PLAN_BIZ) @Param("plan") String plan,
          @Example("0") @Param("num-accounts") Integer numAccounts,
          @Example("") @Param("payment") Payments.PaymentIn payment
  );


  /**
   * Overload of createSubscription bound to its own command and guarded by application-level
   * authorisation. It needs only the key string, because the plan, the number of users and the
   * validity come from the key.
   */
  @Authorisation(Authorisation.Type.application)
  @Description({
      "Create subscription from subscription key for the logged in user.",
      "The key itself holds information about the plan, number of users and validity",
      "The new subscription's master will be the logged-in account",
      "Returns information about the subscription"
  })
  @Example("")
  @Command("create-subscription-with-key")
  SubscriptionResult createSubscription(
      @Example("abcd-efgh") @Param("key") String key
  );

  /**
   * User-level command that applies a key to an existing subscription. The key's plan has to match
   * the current plan, and the subscription's validity is extended by the key's validity.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({
      "Extend subscription with subscription key.",
      "The provided subscription key should be of the same 'plan' as the plan of the logged user subscription",
      "The validity of the subscription will be extended with the validity of the key",
      "The number of users will be changed to the number of users of the key (if plan is 'business')",
      "Returns information about the subscription"
  })
  @Example("")
  @Command("extend-subscription-with-key")
  SubscriptionResult extendSubscription(
      @Example("") @Param("key") String key
  );

  /**
   * Returns the updated SubscriptionResult, so the caller can read the stored cancel timestamp
   * through getCanceled.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Cancel subscription.",
      "Timestamp of the cancel is saved in the subscription",
      "Returns information about the subscription"})
  @Example("")
  @Command("cancel-subscription")
  SubscriptionResult cancelSubscription(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product
  );

  /**
   * Same command inputs as cancelSubscription, but the return type is Void. The caller gets only
   * null back and must load the subscription again to see the cancel timestamp.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Cancel subscription.",
          "Timestamp of the cancel is saved in the subscription",
          "Returns information about the subscription"})
  @Example("")
  @Command("cancel-only-subscription")
  Void cancelOnlySubscription(
          @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product
  );

  /**
   * accounts is a boxed Integer giving the new number of seats. The description requires a valid
   * payment to come with it.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({
      "Add to (or remove from) account slots(seats) from subscription",
      "This method requires valid subscription payment"
  })
  @Example("")
  @Command("change-accounts-num")
  Void changeAccountsNum(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Example("10") @Param("accounts") Integer accounts,
      @Example("") @Param("payment") Payments.PaymentIn payment
  );

  /**
   * Each entry in the list is an account identifier in the same form as for addAccounts. The Void
   * return means the caller learns nothing beyond success or an exception.
   */
  @Authorisation(Authorisation.Type.user)
  @Description("Remove accounts from subscription, if multiusers allowed")
  @Example("")
  @Command("remove-accounts")
  Void removeAccounts(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Example({"user1@example.com", "user2@example.com"}) @Param("accounts") List<String> accounts
  );

  /**
   * Applies one UserRole to every account in the list and returns the resulting subscription, so
   * the caller can check the roles on each SubscriptionAccount.
   */
  @Authorisation(Authorisation.Type.user)
  @Description("The master of the subscription can mark one or more other accounts as \"delegated admin\" accounts.")
  @Example("")
  @Command("set-role")
  SubscriptionResult setUserRole(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Example({"user1@example.com", "user2@example.com"}) @Param("accounts") List<String> accounts,
      @Param("role") UserRole role
  );


  /**
   * The account parameter may be an account id or an email. The result is a single
   * SubscriptionAccount, including its device list.
   */
  @Description("Load single account profile in the context of a subscription")
  @Example("")
  @Authorisation(Authorisation.Type.user)
  @Command("account-profile")
  @Transactionless
  SubscriptionAccount accountProfile(
      @Description (PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Description("Account ID or account email") @Example("")
      @Param("account") String account
  );

  /**
   * Returns the plan periods as SubscriptionHistory entries, each holding a pricing plan name and
   * a from and to date.
   */
  @Description("If a account (but not the master) wants to leave a group/business subscription, he can use this method")
  @Example("")
  @Authorisation(Authorisation.Type.user)
  @Command("get-subscription-history")
  List<SubscriptionHistory> getSubscriptionHistory(
        @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product
  );

  /**
   * Boxed Boolean result for a non-master member leaving a group or business subscription.
   */
  @Description("If a account (but not the master) wants to leave a group/business subscription, he can use this method")
  @Example("")
  @Authorisation(Authorisation.Type.user)
  @Command("leave-subscription")
  Boolean leaveSubscription(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product
  );

  /**
   * Page size and cursor come from ListOptions. Each page holds full SubscriptionAccount objects,
   * including their devices and added dates.
   */
  @Description({
      "List accounts from a subscription using pagination",
      "This method should be used in order to retrieve large amount of accounts in big business subscriptions"
  })
  @Example("")
  @Authorisation(Authorisation.Type.user)
  @Command("list-accounts")
  @Transactionless
  PaginatedResults<SubscriptionAccount> listAccounts(
      @Description (PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Description("List options - size and cursor") @Example("")
      @Param("options") ListOptions options
  );

  /**
   * Paginated like listAccounts, but each entry is a SubscriptionAccountInfo. That holds only the
   * id, email, name and role, and none of the device lists.
   */
  @Description({
      "List accounts from a subscription using pagination",
      "This method should be used in order to retrieve large amount of accounts in big business subscriptions"
  })
  @Example("")
  @Authorisation(Authorisation.Type.user)
  @Command("quick-list-accounts")
  @Transactionless
  PaginatedResults<SubscriptionAccountInfo> quickList(
          @Description (PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
          @Description("List options - size and cursor") @Example("")
          @Param("options") ListOptions options
  );

  /**
   * Takes string key-value pairs to attach to the subscription. It returns the SubscriptionResult,
   * whose getMetadata map exposes them.
   */
  @Description({
      "Edit subscription metadata",
      "Attach key-value pairs to the subscription",
      "Use this method to store information about business account"
  })
  @Example("")
  @Authorisation(Authorisation.Type.user)
  @Command("meta-set")
  SubscriptionResult meta(
      @Description (PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Example({"a", "b", "c"}) @Param("metadata") Map<String, String> metadata
  );

  /**
   * Returns SubscriptionEventResult entries. Their compareTo orders newest first, so sorting the
   * list yields the most recent event at index zero.
   */
  @Description("Load subscription life events - such as payments, creation, etc.")
  @Example("")
  @Authorisation(Authorisation.Type.user)
  @Command("get-subscription-events")
  List<SubscriptionEventResult> getSubscriptionEvents(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product
  );

  /**
   * running is a boxed Boolean. True asks for running jobs only, while false or null asks for all
   * jobs. The job ids returned are the same kind of id that add-accounts-status accepts.
   */
  @Description({"Retrieves all existing subscription jobs of an account",
  "The job object contains three fields = id and two dates",
  "1. id - this is the id of pending subscription account",
  "The two dates represent pending and processed accounts: started, finished",
  "2. started - cannot be null; this is the date that the pending account object was created",
  "3. finished - can be null; if 'finished!=null' that means that the job will no longer continue",
  "either because all accounts are added to the subscription (except for those that already have a sub), or because 'tooManyAccounts' reached",
  "24 HOURS AFTER THE BACKGROUND JOB IS SET TO FINISHED IT WILL BE DELETED!"})
  @Example("")
  @Authorisation(Authorisation.Type.user)
  @Command("retrieve-existing-jobs")
  List<SubscriptionAccountJob> retrieveExistingJobs(
      @Description (PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Description({"If true - Return only running tasks","If false or empty - return all tasks"}) @Example("true")
      @Param("running") Boolean running
  );

  /**
   * Records one more payment against an existing subscription and returns a
   * Payments.SavePaymentResult for it.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({
      "Once subscription is created based on a paypal payment it should be periodically extended",
      "This method should be called 'offline' each time a new payment is reported by paypal for an account"
  })
  @Example("")
  @Command("save-payment")
  Payments.SavePaymentResult savePayment(
      @Description(PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
      @Example("") @Param("payment") Payments.PaymentIn payment
  );



  /**
   * Application-level command that takes a key string and returns a SubKeyReservation.
   */
  @Authorisation(Authorisation.Type.application)
  @Description({})
  @Example("")
  @Command("reserve-subscription-key")
  SubKeyReservation reserveKey(
      @Example("abcd-efgh") @Param("key") String key
  );

  /**
   * Both account and device are plain strings, and which of them is empty decides the scope. With
   * both filled, one device is removed. With only account filled, that user's devices are removed.
   * With both empty, every device is removed.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({"Use this method to remove devices that use the premium features of a subscription",
          "If 'account' and 'device' parameters are both not empty - removes specific device",
          "If 'account' parameter is no empty - remove devices of specific user",
          "If both 'account' and 'device' parameters are empty - remove all devices"
  })
  @Example("")
  @Command("reset-devices-all")
  Boolean resetDevices(
          @Description (PRODIDDESC) @Example(PRODUCT) @Param("product") String product,
          @Example("user1@example.com") @Param("account") String account,
          @Example("abdcef-012345") @Param("device") String device
  );

  /**
   * Unlike create-subscription-with-key, this is guarded by user-level authorisation and takes a
   * reservation string rather than a key.
   */
  @Authorisation(Authorisation.Type.user)
  @Description({
      "Create subscription from subscription key for the logged in user.",
      "The key itself holds information about the plan, number of users and validity",
      "The new subscription's master will be the logged-in account",
      "Returns information about the subscription"
  })
  @Example("")
  @Command("create-subscription-with-reservation")
  SubscriptionResult createSubscriptionWithRsrv(
          @Example("0123456789abcdef") @Param("reservation") String reservation
  );


  /**
   * Member entry of a subscription, as found in SubscriptionResult.getAccounts and the paginated
   * account listing. isMaster defaults to false and role defaults to null until they are set.
   */
  @Example("account")
  public class SubscriptionAccount  {
    private String accountId;
    private String accountEmail;
    private String name;
    private UserRole role;
    private String accountPhone;
    private boolean isMaster;
    private Date added;
    /**
     * Starts as an empty list, so getDevices returns a usable list unless setDevices is given
     * null.
     */
    private List<AccountDevice> devices = new ArrayList<>();

    public SubscriptionAccount() {
    }

    /**
     * Uses the id as both accountId and name, stamps added with the current time, and leaves
     * email, phone and role null. For example, new SubscriptionAccount("x") has name "x" and three
     * devices.
     */
    public SubscriptionAccount(String accountId) {
      this.accountId = accountId;
      this.name = accountId;
      this.added = new Date();
      // Each of the three devices gets its own random UUID token, and through the AccountDevice
      // constructor a mobile type, the name "Device Name" and current added and used times.
      this.devices.add(new AccountDevice(UUID.randomUUID().toString()));
      this.devices.add(new AccountDevice(UUID.randomUUID().toString()));
      this.devices.add(new AccountDevice(UUID.randomUUID().toString()));
    }

    public String getAccountId() {
      return accountId;
    }

    public String getName() {
      return name;
    }

    public Date getAdded() {
      return added;
    }

    public String getAccountEmail() {
      return accountEmail;
    }

    /**
     * Returns the list the object holds, so adding to or removing from it changes this account
     * directly.
     */
    public List<AccountDevice> getDevices() {
      return devices;
    }

    public SubscriptionAccount setAccountId(String accountId) {
      this.accountId = accountId;
      return this;
    }

    public SubscriptionAccount setName(String name) {
      this.name = name;
      return this;
    }

    public SubscriptionAccount setAdded(Date added) {
      this.added = added;
      return this;
    }

    /**
     * Stores the given list reference as it is. Later changes made through the caller's list show
     * up in this account.
     */
    public SubscriptionAccount setDevices(List<AccountDevice> devices) {
      this.devices = devices;
      return this;
    }

    public SubscriptionAccount setAccountEmail(String accountEmail) {
      this.accountEmail = accountEmail;
      return this;
    }

    public String getAccountPhone() {
      return accountPhone;
    }

    public SubscriptionAccount setAccountPhone(String accountPhone) {
      this.accountPhone = accountPhone;
      return this;
    }

    public UserRole getRole() {
      return role;
    }

    /**
     * The only setter in this class that returns void, so it cannot be chained the way setName or
     * setMaster can.
     */
    public void setRole(UserRole role) {
      this.role = role;
    }

    public boolean isMaster() {
      return isMaster;
    }

    /**
     * The field is named isMaster, while the accessor pair is isMaster/setMaster.
     */
    public SubscriptionAccount setMaster(boolean master) {
      isMaster = master;
      return this;
    }

    @Override
    public String toString() {
      // Prints the id, email, name, added date, devices and role, with the role labelled
      // "delegated admin". The phone and master flag are not included.
      return "SubscriptionAccount{" +
              "accountId='" + accountId + '\'' +
              ", accountEmail='" + accountEmail + '\'' +
              ", name='" + name + '\'' +
              ", added=" + added +
              ", devices=" + devices +
              ", delegated admin= " + role +

              '}';
    }
  }

  /**
   * Light account view used by quickList. It has the same identity fields as SubscriptionAccount
   * but no phone, dates, devices or master flag.
   */
  @Example("info")
  public class SubscriptionAccountInfo {
    private String accountId;
    private String accountEmail;
    private UserRole role;
    private String name;

    public SubscriptionAccountInfo() {
    }

    public SubscriptionAccountInfo(String accountId, String accountEmail, String name, UserRole role) {
      this.accountId = accountId;
      this.accountEmail = accountEmail;
      this.name = name;
      this.role = role;
    }

    /**
     * Fills a random UUID id, a fixed email and the userAdmin role, and leaves name null. The
     * result does not depend on value.
     */
    public SubscriptionAccountInfo(String value){
      this.accountId = UUID.randomUUID().toString();
      this.accountEmail = "test@pest.com";
      this.role = UserRole.userAdmin;
    }

    public String getAccountId() {
      return accountId;
    }

    public void setAccountId(String accountId) {
      this.accountId = accountId;
    }

    public String getAccountEmail() {
      return accountEmail;
    }

    public void setAccountEmail(String accountEmail) {
      this.accountEmail = accountEmail;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public UserRole getRole() {
      return role;
    }

    public void setRole(UserRole role) {
      this.role = role;
    }

    @Override
    public String toString() {
      return "SubscriptionAccountInfo{" +
              "accountEmail='" + accountEmail + '\'' +
              ", name='" + name + '\'' +
              ", role=" + role +
              ", accountId='" + accountId + '\'' +
              '}';
    }
  }


  /**
   * Device bound to a subscription account, identified by its token.
   */
  @Example("device")
  public class AccountDevice {
    private String token;
    private DeviceType deviceType;
    private Date added;
    private Date used;
    private String name;

    public AccountDevice() {
    }

    /**
     * Sets only the token from the argument. The type becomes mobile, the name a fixed label, and
     * added and used are two separate Date objects holding the current time.
     */
    public AccountDevice(String token) {
      this.token = token;
      this.deviceType = DeviceType.mobile;
      this.added = new Date();
      this.used = new Date();
      this.name = "Device Name";
    }

    public String getToken() {
      return token;
    }

    public String getName() {
      return name;
    }

    public DeviceType getDeviceType() {
      return deviceType;
    }

    public Date getAdded() {
      return added;
    }

    public Date getUsed() {
      return used;
    }

    public AccountDevice setToken(String token) {
      this.token = token;
      return this;
    }

    public AccountDevice setName(String name) {
      this.name = name;
      return this;
    }

    public AccountDevice setDeviceType(DeviceType deviceType) {
      this.deviceType = deviceType;
      return this;
    }

    public AccountDevice setAdded(Date added) {
      this.added = added;
      return this;
    }

    public AccountDevice setUsed(Date used) {
      this.used = used;
      return this;
    }

    @Override
    public String toString() {
      return "{" +
          "token='" + token + '\'' +
          ", name='" + name + '\'' +
          ", deviceType=" + deviceType +
          ", added=" + added +
          ", used=" + used +
          '}';
    }
  }

  /**
   * One plan period: a pricing plan name and the from and to dates that bound it.
   */
  @Example("")
  public class SubscriptionHistory {
    private String pricingPlan;
    private Date from;
    private Date to;

    public SubscriptionHistory() {
    }

    public SubscriptionHistory(String pricingPlan, Date from, Date to) {
      this.pricingPlan = pricingPlan;
      this.from = from;
      this.to = to;
    }
    /**
     * Sets the plan to "Business" and both dates to the current time, whatever is passed as value.
     */
    public SubscriptionHistory(String value){
      pricingPlan = "Business";
      from = new Date();
      to = new Date();
    }

    public String getPricingPlan() {
      return pricingPlan;
    }

    public void setPricingPlan(String pricingPlan) {
      this.pricingPlan = pricingPlan;
    }

    public Date getFrom() {
      return from;
    }

    public void setFrom(Date from) {
      this.from = from;
    }

    public Date getTo() {
      return to;
    }

    public void setTo(Date to) {
      this.to = to;
    }
  }

  /**
   * A subscription life event made of a type string, a creation date and a string-to-string
   * payload. Its natural ordering is newest first.
   */
  @Example("event")
  public class SubscriptionEventResult implements  Comparable<SubscriptionEventResult> {
    private Date created;
    /**
     * Starts as an empty map. The getter hands out this same map, so callers can add payload
     * entries in place.
     */
    private Map<String,String> payload = new HashMap<>();
    private String type;

    public SubscriptionEventResult() {
    }

    /**
     * Sets only the type. created stays null, so this object cannot take part in compareTo until
     * setCreated is called.
     */
    public SubscriptionEventResult(String type) {
      this.type = type;
    }

    public Date getCreated() {
      return created;
    }

    public SubscriptionEventResult setCreated(Date created) {
      this.created = created;
      return this;
    }

    public Map<String, String> getPayload() {
      return payload;
    }

    public SubscriptionEventResult setPayload(Map<String, String> payload) {
      this.payload = payload;
      return this;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    /**
     * Compares the other event's date with this one, which reverses the usual order. If A was
     * created at 10:00 and B at 11:00, A.compareTo(B) is positive, so a sort puts B before A. Both
     * created dates must be non-null, otherwise Date.compareTo throws.
     */
    @Override
    public int compareTo(SubscriptionEventResult result) {
      return result.getCreated().compareTo(getCreated());
    }
  }

  /**
   * Full view of one subscription: plan and license labels, the master, the validity window,
   * limits, string maps and the member accounts. Most setters return this for chaining.
   */
  @Example("result")
  public class SubscriptionResult {
    private Long sid;
    private String  product;
    private String pricingPlan;
    private String pricingPlanTitle;
    private String licenseType;

    private String masterId;
    private String masterName;
    private Date validFrom;
    private Date validTo;
    private Date created;
    private Date canceled;
    private Integer maxAccounts;
    private Long storagePerAccount;
    /**
     * Keyed by DeviceType, with a count per type. It starts empty, and the getter returns this
     * same map so entries can be added in place.
     */
    private Map<DeviceType, Integer> devicesPerAccount = new HashMap<>();
    private Map<String, String> features = new HashMap<>();
    private Map<String,String> settings = new HashMap<>();
    private Map<String, String> metadata = new HashMap<>();

    private List<SubscriptionAccount> accounts = new ArrayList<>();

    private SubscriptionOrigin origin;
    /**
     * Unlike the other maps, this one starts as null in the no-argument constructor, so callers
     * must check for null before reading it.
     */
    private Map<String,String> lastPaymentPayload = null;
    private String lastPaymentOrigin;
    private String lastPaymentManageUrl;


    public SubscriptionResult() {
    }


    /**
     * Fills every field with fixed values, whatever is passed as value. The validity window is
     * centred on the current time, and two member accounts are created, each carrying three
     * devices.
     */
    public SubscriptionResult(String value) {
      this.setProduct(" ");
      this.setPricingPlan(PLAN_BIZ);
      this.setPricingPlanTitle("Business");
      this.setLicenseType("Monthly");
      this.setMasterId("master.account@subscription.com");
      this.setMasterName("Master Name");
      // Starts 100 days before now, because TimeUnit.DAYS.toMillis(100) is 8,640,000,000 ms
      // subtracted from the current millisecond time. validTo adds the same amount.
      this.setValidFrom(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100)));
      this.setValidTo(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(100)));
      // created receives the same Date object as validFrom, not a copy. Mutating either Date
      // changes both fields.
      this.setCreated(this.getValidFrom());
      this.setCanceled(null);
      this.setMaxAccounts(10);
      // The storage limit comes from SizeUnit.parse applied to a size string, and is stored as a
      // Long.
      this.setStoragePerAccount(SizeUnit.parse("5gb"));
      this.getDevicesPerAccount().put(DeviceType.desktop, 2);
      this.getDevicesPerAccount().put(DeviceType.mobile, 5);
      this.features.put("OSP-A", "yes");
      this.features.put("OSP-I", "no");
      this.features.put("OSP-W", "no");
      this.metadata.put("a", "b");
      this.metadata.put("c", "d");
      this.metadata.put("e", "f");

      // Each SubscriptionAccount built this way uses the string as both its id and its name and
      // owns three devices. Neither account is marked as master.
      this.accounts.add(new SubscriptionAccount("slave.user1@subscription.com"));
      this.accounts.add(new SubscriptionAccount("slave.user2@subscription.com"));

      this.origin = SubscriptionOrigin.manual;
      // Here the payload is an empty map rather than the null left by the no-argument constructor.
      this.lastPaymentPayload = new HashMap<>();
      this.lastPaymentOrigin = null;
      this.lastPaymentManageUrl = null;
    }

    public Long getSid() {
      return sid;
    }

    public SubscriptionResult setSid(Long sid) {
      this.sid = sid;
      return this;
    }

    public String getLastPaymentOrigin() {
      return lastPaymentOrigin;
    }

    public String getPricingPlanTitle() {
      return pricingPlanTitle;
    }

    public SubscriptionResult setPricingPlanTitle(String pricingPlanTitle) {
      this.pricingPlanTitle = pricingPlanTitle;
      return this;
    }

    public SubscriptionResult setLastPaymentOrigin(String lastPaymentOrigin) {
      this.lastPaymentOrigin = lastPaymentOrigin;
      return this;
    }

    public String getLastPaymentManageUrl() {
      return lastPaymentManageUrl;
    }

    public SubscriptionResult setLastPaymentManageUrl(String lastPaymentManageUrl) {
      this.lastPaymentManageUrl = lastPaymentManageUrl;
      return this;
    }

    public SubscriptionOrigin getOrigin() {
      return origin;
    }

    public SubscriptionResult setOrigin(SubscriptionOrigin origin) {
      this.origin = origin;
      return this;
    }

    public Map<String, String> getMetadata() {
      return metadata;
    }

    public SubscriptionResult setMetadata(Map<String, String> metadata) {
      this.metadata = metadata;
      return this;
    }

    public String getProduct() {
      return product;
    }

    public String getPricingPlan() {
      return pricingPlan;
    }

    public String getLicenseType() {
      return licenseType;
    }

    public String getMasterId() {
      return masterId;
    }

    public String getMasterName() {
      return masterName;
    }

    public Date getValidFrom() {
      return validFrom;
    }

    public Date getValidTo() {
      return validTo;
    }

    public Date getCreated() {
      return created;
    }

    public Date getCanceled() {
      return canceled;
    }

    /**
     * Returns the live list. Adding to it changes this result, and the list is shared with whoever
     * supplied it through setAccounts.
     */
    public List<SubscriptionAccount> getAccounts() {
      return accounts;
    }

    public Integer getMaxAccounts() {
      return maxAccounts;
    }

    public Long getStoragePerAccount() {
      return storagePerAccount;
    }

    public Map<DeviceType, Integer> getDevicesPerAccount() {
      return devicesPerAccount;
    }

    public Map<String, String> getFeatures() {
      return features;
    }

    public Map<String, String> getLastPaymentPayload() {
      return lastPaymentPayload;
    }

    public SubscriptionResult setProduct(String product) {
      this.product = product;
      return this;
    }

    public SubscriptionResult setPricingPlan(String pricingPlan) {
      this.pricingPlan = pricingPlan;
      return this;
    }

    public SubscriptionResult setLicenseType(String licenseType) {
      this.licenseType = licenseType;
      return this;
    }

    public SubscriptionResult setMasterId(String masterId) {
      this.masterId = masterId;
      return this;
    }

    public SubscriptionResult setMasterName(String masterName) {
      this.masterName = masterName;
      return this;
    }

    public SubscriptionResult setValidFrom(Date validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public SubscriptionResult setValidTo(Date validTo) {
      this.validTo = validTo;
      return this;
    }

    public SubscriptionResult setCreated(Date created) {
      this.created = created;
      return this;
    }

    public SubscriptionResult setCanceled(Date canceled) {
      this.canceled = canceled;
      return this;
    }

    /**
     * Stores the reference without copying, so the caller and this object share one list.
     */
    public SubscriptionResult setAccounts(List<SubscriptionAccount> accounts) {
      this.accounts = accounts;
      return this;
    }

    public SubscriptionResult setMaxAccounts(Integer maxAccounts) {
      this.maxAccounts = maxAccounts;
      return this;
    }

    public SubscriptionResult setStoragePerAccount(Long storagePerAccount) {
      this.storagePerAccount = storagePerAccount;
      return this;
    }

    public SubscriptionResult setDevicesPerAccount(Map<DeviceType, Integer> devicesPerAccount) {
      this.devicesPerAccount = devicesPerAccount;
      return this;
    }

    public SubscriptionResult setFeatures(Map<String, String> features) {
      this.features = features;
      return this;
    }

    public SubscriptionResult setLastPaymentPayload(Map<String, String> lastPaymentPayload) {
      this.lastPaymentPayload = lastPaymentPayload;
      return this;
    }

    public Map<String, String> getSettings() {
      return settings;
    }

    public SubscriptionResult setSettings(Map<String, String> settings) {
      this.settings = settings;
      return this;
    }

    @Override
    public String toString() {
      // Covers every field, including the nested accounts. Each account is printed through
      // SubscriptionAccount.toString and therefore lists its devices too.
      return "SubscriptionResult{" +
              "product='" + product + '\'' +
              ", pricingPlan='" + pricingPlan + '\'' +
              ", licenseType='" + licenseType + '\'' +
              ", masterId='" + masterId + '\'' +
              ", masterName='" + masterName + '\'' +
              ", validFrom=" + validFrom +
              ", validTo=" + validTo +
              ", created=" + created +
              ", canceled=" + canceled +
              ", pricingPlanTitle='" + pricingPlanTitle + '\'' +
              ", maxAccounts=" + maxAccounts +
              ", storagePerAccount=" + storagePerAccount +
              ", devicesPerAccount=" + devicesPerAccount +
              ", features=" + features +
              ", settings=" + settings +
              ", metadata=" + metadata +
              ", accounts=" + accounts +
              ", origin=" + origin +
              ", lastPaymentPayload=" + lastPaymentPayload +
              ", lastPaymentOrigin='" + lastPaymentOrigin + '\'' +
              ", lastPaymentManageUrl='" + lastPaymentManageUrl + '\'' +
              ", sid=" + sid +
              '}';
    }
  }

  /**
   * Not marked public or static, yet, being declared in an interface, it is implicitly both. It
   * carries an account id and an optional display name for the Ext commands.
   */
  class SubAccount{
    private String id;
    private String name;

    public SubAccount(){}

    public SubAccount(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * Ignores value and sets a fixed id and a fixed name.
     */
    public SubAccount(String value){
      this.id = "test@pest.com";
      this.name = "Test Account 123";
    }

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    /**
     * Wraps one identifier with a null name, giving the same result as new SubAccount(acc, null).
     */
    public static SubAccount convert(String acc){
      return new SubAccount(acc, null);
    }

    /**
     * Builds a new list in the collection's iteration order, with each name null. An empty
     * collection yields an empty list, and a null collection throws when the loop starts.
     */
    public static List<SubAccount> convert(Collection<String> acc){
      List<SubAccount> ret = new ArrayList<>();
      for(String a : acc) ret.add(new SubAccount(a, null));
      return ret;
    }
  }

  /**
   * Implicitly public static like the other nested classes. It holds only the origin, the creation
   * date and validTo, as returned by basicSubscriptionInfo.
   */
  @Example("info")
  class BasicSubsriptionInfo{
    private SubscriptionOrigin origin;
    private Date created;
    private Date validTo;

    /**
     * Stores the three values as given. Any of them may be null, since nothing here checks them.
     */
    public BasicSubsriptionInfo(SubscriptionOrigin origin, Date created, Date validTo) {
      this.origin = origin;
      this.created = created;
      this.validTo = validTo;
    }

    /**
     * Leaves origin, created and validTo all null, exactly as the no-argument constructor does.
     */
    public BasicSubsriptionInfo(String value) {
    }

    public BasicSubsriptionInfo() {
    }

    public SubscriptionOrigin getOrigin() {
      return origin;
    }

    public void setOrigin(SubscriptionOrigin origin) {
      this.origin = origin;
    }

    public Date getCreated() {
      return created;
    }

    public void setCreated(Date created) {
      this.created = created;
    }

    public Date getValidTo() {
      return validTo;
    }

    public void setValidTo(Date validTo) {
      this.validTo = validTo;
    }

    @Override
    public String toString() {
      return "BasicSubsriptionInfo{" +
              "origin=" + origin +
              ", created=" + created +
              ", validTo=" + validTo +
              '}';
    }
  }
}
