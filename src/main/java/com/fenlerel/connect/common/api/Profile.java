/*
 * Declares the account-profile commands that clients call under the "profile" path. Each method is
 * bound to a command name and carries annotation metadata: description lines, example values, a
 * result text, a tag, and on most methods a user authorisation type. Parameters travel under their
 * @Param names, which sometimes differ from the Java names. The interface holds no state and its
 * code imposes no call order. Sequences such as saving a number and then verifying it appear only
 * in command names and descriptions.
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.beans.AccountBillingInfo;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Tag;

import java.util.Map;

@Path("profile")
public interface Profile {

    /**
     * Returns an ApiToken rather than Void. The number is a plain string with no format enforced
     * here, though the edit-number examples use an international "+" form.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("save-number")
    @Description("Save phone number")
    ApiToken savePhoneNumber(@Description("Phone number") @Param("number") String number);

    /**
     * A Void return type means an implementation can only return null. The wire names are "old"
     * and "new", not the Java names oldPassword and newPassword.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("change-password")
    @Description("Change account password")
    @Result("None")
    @Tag("3")
    Void changePassword(@Description("Old password") @Param("old") @Example("password123") String oldPassword,
                        @Description("New password") @Param("new") @Example("password321") String newPassword);

    /**
     * Per its description this only sends a confirmation mail and changes nothing itself.
     * change-email-build-token below has the same description but returns an ApiToken instead of
     * Void.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("change-email")
    @Description({"Change email of account",
            "This method will change nothing - it only sends confirmation email to the user 'new email'",
            "Once the user clicks on the link in his mail - new account will be created with the new email"})
    @Tag("3")
    @Result("None")
    Void changeEmail(@Description("New email for the account") @Example("othermail@example.com") @Param("new-email") String newEmail);

    /**
     * Takes the same input and carries the same description as changeEmail; choose this one when
     * the caller needs an ApiToken back.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("change-email-build-token")
    @Description({"Change email of account",
            "This method will change nothing - it only sends confirmation email to the user 'new email'",
            "Once the user clicks on the link in his mail - new account will be created with the new email"})
    @Tag("3")
    ApiToken changeEmailAndBuildToken(@Description("New email for the account") @Example("othermail@example.com") @Param("new-email") String newEmail);

    @Command("resend-validation-after-save-alias")
    @Description("Resends email/sms to an account that previously added new phone or email to their profile")
    @Tag("3")
    Void resendValidationAfterSaveAlias(@Description("Account alias") @Example("test@example.com") @Param("alias") String alias);

    @Command("verify-number-after-save")
    @Description("Verify phone number after saving")
    ApiToken verifyNumberAfterSave(@Description("Phone number") @Param("number") String number,
                                   @Description("Secret") @Param("secret") String code);

    @Authorisation(Authorisation.Type.user)
    @Command("save-email")
    @Description("Save email")
    ApiToken saveEmail(@Description("Email address") @Param("address") String address);

    /**
     * Takes the address under the wire name "address", the same name save-email uses.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("delete-email")
    @Description("Delete phone number")
    ApiToken deleteEmail(@Description("Email address") @Param("address") String address);

    /**
     * Both numbers are required: per its description, the old one identifies which stored number
     * is replaced by the new one.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("edit-number")
    @Description("Edit phone number")
    ApiToken editPhoneNumber(@Description("Old phone number of the account") @Param("old-number") @Example("+35912345678") String oldNumber,
                             @Description("New edited phone number of the account") @Param("new-number") @Example("+35987654321") String newNumber);

    @Authorisation(Authorisation.Type.user)
    @Command("delete-number")
    @Description("Delete phone number")
    ApiToken deletePhoneNumber(@Description("Phone number") @Param("number") String number);

    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.Void.class)
    @Command("delete-account")
    @Description("Delete user's account and all data")
    @Result("None")
    @Tag("3")
    Void deleteAccount();

    /**
     * Returns a boxed Boolean; both the example and the result text describe true when the mail
     * was sent.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("send-email-template")
    @Description(unused = true)
    @Blockable(ResultBuilder.BooleanFalse.class)
    @Result("Returns true if email was successfully sent")
    @Example("true")
    Boolean sendEmailTemplate(@Description("The name of the template") @Param("template") @Example("ios-invite") String template);

    /**
     * Takes no arguments: per its description, the token to invalidate comes from the request
     * header.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("sign-out")
    @Description("Invalidate the token passed as header value")
    @Result("None")
    @Tag("3")
    Void signOut();

    /**
     * Also takes its token from the header. The description limits calls to about once a day or
     * once per app use, so don't call it on every request.
     */
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.ApiToken.class)
    @Command("refresh-access")
    @Description({"Extends the expiration value of a token",
            "If a valid token (non-expired) is passed as header value - the same token will be extended",
            "Use this method carefully - you should call it only once a day/ or once per app usage"})
    @Example("user@test.com")
    @Result("ApiToken to use in authenticated calls")
    @Tag("3")
    ApiToken refreshApiAccess();

    /**
     * The whole String-to-String map is passed as a single parameter named "meta".
     */
    @Authorisation(Authorisation.Type.user)
    @Command("save-meta")
    @Description("Save account's meta information")
    Void saveMeta(@Description("meta") @Param("meta") Map<String, String> meta);

    @Authorisation(Authorisation.Type.user)
    @Blockable(AccountBillingInfo.BlockableBuider.class)
    @Command("load-account-info")
    @Description("Load account info, including devices, subscriptions and payments")
    @Example("user@test.com")
    @Result("Information about subscriptions, products and devices")
    AccountBillingInfo loadAccountInfo();

    @Authorisation(Authorisation.Type.user)
    @Command("load-user-profile")
    @Description("Get account's UserProfile")
    UserProfile loadUserProfile();

    /**
     * Stores the device push token; remove-device below takes the same kind of token to drop a
     * device.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("save-token")
    @Description("Save push notification token")
    @Result("None")
    Void savePushNotificationToken(@Description("Push notification token") @Param("token") String token);

    /**
     * The picture is a Base64 string, and contentType must start with "image/" per its
     * description. Returns a UserProfile, the same type load-user-profile returns.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("save-profile-picture")
    @Description("Save profile picture for custom identity")
    @Example("user@test.com")
    @Result("Information about user name, e-mail and others.")
    @Tag("3")
    UserProfile saveProfilePicture(@Description("Base64-encoded picture") @Param("picture") @Example("R0lGODlhAQABAIAAAAUEBAAAACwAAAAAAQABAAACAkQBADs=") String picture,
                                   @Description("Content type of image; must start with 'image/'") @Param("contentType") @Example("image/gif") String contentType);

    @Authorisation(Authorisation.Type.user)
    @Command("remove-profile-picture")
    @Description("Remove profile picture of custom identity")
    @Example("user@test.com")
    @Result("Information about user name, e-mail and others.")
    @Tag("3")
    UserProfile removeProfilePicture();

    @Authorisation(Authorisation.Type.user)
    @Command("update-name")
    @Description("Change user name")
    @Example("user@test.com")
    @Result("Information about the user profile like name, e-mail and others.")
    @Tag("3")
    UserProfile updateName(@Description("The name of the account") @Param("name") @Example("User Name") String newName);

    /**
     * Removes every device at once, whereas remove-device below removes a single device identified
     * by its push token.
     */
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.Void.class)
    @Description({
            "Reset all devices in account",
            "Devices are associated with payments and subscriptions - they use free slots of a payment/subscription",
            "User can remove all associated devices so that device count restrictions would apply"
    })
    @Command("reset-all-devices")
    Void resetAllDevices();

    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.Void.class)
    @Description({
            "Remove device from account's data",
            "Devices are associated with payments and subscriptions - they use free slots of a payment/subscription",
            "User can remove a device if he does not use that device anymore so that the device count restrictions would apply"
    })
    @Command("remove-device")
    Void removeDevice(@Description("Device push token to be removed from the account") @Param("token") @Example("01234456789") String token);

    /**
     * Returns a plain String holding the ID of the object with the code details, not the code
     * itself. The application argument is an application ID string.
     */
    @Authorisation(Authorisation.Type.user)
    @Tag("3")
    @Command("issue-xchange-code")
    @Description("Issue new xchange code for alternative app")
    @Result("The ID of the object which contains the XChange code details.")
    @Example("0000-11111-2222")
    String issueXChangeCode(@Description("The ID of the application we need exchange code to be issued") @Param("application") @Example("com.fenlerel.fileman") String application);
}
