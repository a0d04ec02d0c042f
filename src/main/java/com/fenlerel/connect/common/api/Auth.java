/*
 * Declares the authentication calls grouped under the "auth" path: registering in three variants,
 * signing in by password or by exchange code, verification, and password reset. Each method
 * carries a @Command name, @Param keys and @Description/@Example/@Result text. The keys and texts
 * come from the constants below, so one edit reaches every method that uses them. Calls that
 * create or restore a session return ApiToken; the rest return Void, so implementations of those
 * can only return null. Per the descriptions, reset-password-request issues an expiring token,
 * which reset-password-attempt then takes together with the new password.
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.Tag;

@Path("auth")
public interface Auth {

	/**
	 * Phone number or email of the user
	 */
	String PARAM_ACCOUNT_ID = "id";
	String PARAM_PASSWORD = "password";
	/**
	 * The full name of the user
	 */
	String PARAM_FULLNAME = "fullName";
	/**
	 * Setting this while registration will set the identity to verified
	 */
	String PARAM_SECRET = "secret";
	/**
	 * Holds the same string as PARAM_SECRET, so both constants name one request parameter.
	 */
	String PARAM_ACCOUNT_SECRET = "secret";
	/**
	 * Key for the token argument of reset-password-attempt; per that command's description it is
	 * the token generated by reset-password-request.
	 */
	String PARAM_TOKEN = "token";
	/**
	 * verify reads the account id from "aid", not from PARAM_ACCOUNT_ID's "id".
	 */
	String PARAM_VERIFY_ACCOUNT_ID = "aid";
	String PARAM_VERIFY_CODE = "code";
	/**
	 * The xchange code.
	 */
	String PARAM_XCHANGE_CODE = "xchangeCode";

	String PARAM_NEW_EMAIL = "newEmail";
	String PARAM_OLD_EMAIL = "oldEmail";

	String SAMPLE_EMAIL = "user@test.com";
	String SAMPLE_FULLNAME = "FirstNme LastName";
	String SAMPLE_PASSWORD = "password123";
	String SAMPLE_UUID = "11dbd9cc-8f95-471a-a673-57f4d9e24f66";

	String DESCRIBE_EMAIL = "Account's email/phone";
	String DESCRIBE_PASSWORD = "Account's password";
	String DESCRIBE_FULLNAME = "Account's full name";
	String DESCRIBE_XCHANGE_CODE = "XChange code given by some other MS application";

	/**
	 * Returns an ApiToken straight away, so no separate sign-in is needed. Per its description the
	 * new identity starts unverified.
	 */
	@Command("register")
	@Tag("3")
	@Description({ "Register new account with email and password and obtain ApiToken", "This will create an Account object with a custom Identity", "Identity is set to 'not verified' state", "After registration account is considered to be signed-in so ApiToken is returned" })
	@Example(SAMPLE_EMAIL)
	@Result("ApiToken to use in authenticated calls")
	ApiToken register(@Param(PARAM_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String id, @Param(PARAM_PASSWORD) @Description(DESCRIBE_PASSWORD) @Example(SAMPLE_PASSWORD) String password);

	@Command("register-with-name")
	@Tag("3")
	@Description({ "Register new account with email/phone number, password and full name and obtain ApiToken", "This will create an Account object with a custom Identity", "Identity is set to 'not verified' state", "After registration account is considered to be signed-in so ApiToken is returned" })
	@Example(SAMPLE_EMAIL)
	@Result("ApiToken to use in authenticated calls")
	ApiToken registerWithName(@Param(PARAM_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String id, @Param(PARAM_PASSWORD) @Description(DESCRIBE_PASSWORD) @Example(SAMPLE_PASSWORD) String password, @Param(PARAM_FULLNAME) @Description(DESCRIBE_FULLNAME) @Example(SAMPLE_FULLNAME) String fullName);

	@Command("register-with-secret")
	@Tag("3")
	@Description({ "Register new account with email/phone number, password, full name and a secret and obtain ApiToken", "This will create an Account object with a custom Identity", "Identity is set to 'verified' state", "After registration account is considered to be signed-in so ApiToken is returned" })
	@Example(SAMPLE_EMAIL)
	@Result("ApiToken to use in authenticated calls")
	ApiToken registerWithSecret(@Param(PARAM_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String id, @Param(PARAM_PASSWORD) @Description(DESCRIBE_PASSWORD) @Example(SAMPLE_PASSWORD) String password, @Param(PARAM_FULLNAME) @Description(DESCRIBE_FULLNAME) @Example(SAMPLE_FULLNAME) String fullName, @Param(PARAM_SECRET) @Example(SAMPLE_PASSWORD) String secret);

	/**
	 * Uses the same id and password keys as register but expects an account that already exists.
	 */
	@Command("sign-in")
	@Tag("3")
	@Description({ "Login account with email and password and obtain new ApiToken", "Account should have been already registered" })
	@Example(SAMPLE_EMAIL)
	@Result("ApiToken to use in authenticated calls")
	ApiToken signIn(@Param(PARAM_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String id, @Param(PARAM_PASSWORD) @Description(DESCRIBE_PASSWORD) @Example(SAMPLE_PASSWORD) String password);

	@Command("verify")
	@Tag("3")
	@Description(unused = true)
	@Result("")
	Void verify(@Param(PARAM_VERIFY_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String aid, @Param(PARAM_VERIFY_CODE) @Description("Verification code") @Example(SAMPLE_PASSWORD) String code);

	/**
	 * Per its description this sends a new password to the user directly, unlike the two-step
	 * request/attempt pair below.
	 */
	@Command("reset-password")
	@Tag("3")
	@Description({ "Reset account's password", "Sends email/sms to the user with his new password" })
	Void resetPassword(@Param(PARAM_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String id);

	/**
	 * First step of the two-step reset: creates a token with an expiry and emails it. The caller
	 * then passes that token to reset-password-attempt.
	 */
	@Command("reset-password-request")
	@Tag("3")
	@Description({ "Request for resetting the account's password", "Generates token for reset with expiration period", "Sends email to the account with the generated token " })
	Void resetPasswordRequest(@Param(PARAM_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String id);

	/**
	 * Second step: needs the id, the emailed token and the new password, and returns an ApiToken
	 * rather than Void.
	 */
	@Command("reset-password-attempt")
	@Tag("3")
	@Description("Resets account's password with the new password param")
	ApiToken resetPasswordAttempt(@Param(PARAM_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String id, @Param(PARAM_TOKEN) @Description("token") @Example(SAMPLE_PASSWORD) String token, @Param(PARAM_PASSWORD) @Description(DESCRIBE_PASSWORD) @Example(SAMPLE_PASSWORD) String password);

	/**
	 * The code travels under "xchangeCode", while Connect sends its exchange codes under "code".
	 * Per the description the value comes from profile:issue-xchange-code, which is why the
	 * example is a UUID.
	 */
	@Command("sign-in-by-xchange-code")
	@Tag("3")
	@Description({ "Login account with xchange code and obtain ApiToken", "Xchange tokens are obtained via method profile:issue-xchange-code" })
	@Example(SAMPLE_EMAIL)
	@Result("ApiToken to use in authenticated calls")
	ApiToken signInByXChangeCode(@Param(PARAM_XCHANGE_CODE) @Description(DESCRIBE_XCHANGE_CODE) @Example(SAMPLE_UUID) String xchangeCode);

	@Command("resend-validation")
	@Tag("3")
	@Description({ "Resend verification email to account", "When account is created via 'register' method verification link is sent to accounts email", "This API call will trigger sending the same email one more time" })
	Void resendValidation(@Param(PARAM_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String id);

	@Command("verify-number")
	@Description("Verify phone number after register")
	ApiToken verifyPhoneNumber(@Param("number") @Description("Phone number") String phoneNumber, @Param("secret") @Description("Secret") String secret);

	@Command("resend-validation-after-reset")
	@Tag("3")
	@Description("Resends sms or email for after reset password")
	Void resendValidationAfterReset(@Param(PARAM_ACCOUNT_ID) @Description(DESCRIBE_EMAIL) @Example(SAMPLE_EMAIL) String id);
}
