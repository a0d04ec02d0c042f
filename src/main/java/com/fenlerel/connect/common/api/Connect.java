/*
 * Declares the "connect" commands, which trade an external sign-in credential (an access token, an
 * ID token or an exchange code) for an ApiToken, plus one status check. Each exchange call takes a
 * numeric type next to the credential. The descriptions fix that type at 2 for the access-token
 * call and 3 for the others. The constants used by the type annotations are declared at the end;
 * interface constants are compile-time constants, so annotations above them may reference them.
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Tag;

@Path("connect")
public interface Connect {

	String PARAM_TOKEN = "token";
	String PARAM_TYPE = "type";
	String PARAM_IDTOKEN = "id-token";
	/**
	 * "code" here, unlike Auth's "xchangeCode", so the two exchange-code parameters arrive under
	 * different keys.
	 */
	String PARAM_XCHANGE_CODE = "code";

	/**
	 * type is a long under the "type" key shared by every exchange call; its description and
	 * example both say 2.
	 */
	@Command("connect-by-token")
	@Tag( { "3", "5" })
	@Description("Obtain facebook access token and exchange it for ApiToken; for web: https://developers.facebook.com/docs/facebook-login/web#token;")
	@Example(Auth.SAMPLE_EMAIL)
	@Result("Object containing information about the session and the account of the user.")
	ApiToken connectByToken(@Param(PARAM_TYPE) @Description("Always pass 2") @Example("2") long type, @Param(PARAM_TOKEN) @Description("Facebook access token") @Example("facebook_access_token") String token);

	/**
	 * Sends the ID token under "id-token"; the description excludes ios and web from this route.
	 */
	@Command("connect-by-id")
	@Tag( { "3", "5" })
	@Description("Obtain google ID TOKEN and exchange it for ApiToken; not used for ios and web")
	@Example(Auth.SAMPLE_EMAIL)
	@Result("Object containing information about the session and the account of the user.")
	ApiToken connectById(@Param(PARAM_TYPE) @Description(CONNECT_TYPE_GOOGLE) @Example(EX_CONNECT_TYPE_GOOGLE) long type, @Param(PARAM_IDTOKEN) @Description("Google ID TOKEN") @Example("google_id_token") String idToken);

	/**
	 * Same parameters, keys and description as connect-by-code. Only the command and method names
	 * differ, and both return an ApiToken for a code.
	 */
	@Command("connect-by-web-code")
	@Tag( { "3", "5" })
	@Description("Obtain google Xchange Code and exchange it for ApiToken; for web : https://developers.google.com/identity/sign-in/web/server-side-flow; for ios : https://developers.google.com/identity/sign-in/ios/offline-access")
	@Example(Auth.SAMPLE_EMAIL)
	ApiToken connectByWebXchangeCode(@Param(PARAM_TYPE) @Description(CONNECT_TYPE_GOOGLE) @Example(EX_CONNECT_TYPE_GOOGLE) long type, @Param(PARAM_XCHANGE_CODE) @Description("Google xchange code") @Example("abcdefg") String code);

	@Command("connect-by-code")
	@Tag( { "3", "5" })
	@Description("Obtain google Xchange Code and exchange it for ApiToken; for web : https://developers.google.com/identity/sign-in/web/server-side-flow; for ios : https://developers.google.com/identity/sign-in/ios/offline-access")
	@Example(Auth.SAMPLE_EMAIL)
	ApiToken connectByXchangeCode(@Param(PARAM_TYPE) @Description(CONNECT_TYPE_GOOGLE) @Example(EX_CONNECT_TYPE_GOOGLE) long type, @Param(PARAM_XCHANGE_CODE) @Description("Google xchange code") @Example("abcdefg") String code);

	@Command("check-connect-enabled")
	@Description("Not used anymore")
	@Blockable(ResultBuilder.BooleanTrue.class)
	@Example("true")
	@Result("Always true for now")
	Boolean checkConnectEnabled(@Param(PARAM_DATA) @Description("Unused") @Example("Unused") String data);

	/**
	 * Texts reused by the type-3 parameters: the description asks callers to pass 3, and
	 * EX_CONNECT_TYPE_GOOGLE supplies "3" as the example.
	 */
	String CONNECT_TYPE_GOOGLE = "Always pass 3";
	String PARAM_DATA = "data";

	String EX_CONNECT_TYPE_GOOGLE = "3";

}
