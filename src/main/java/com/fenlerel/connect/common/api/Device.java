/*
 * Declares the "client" commands that report an invalidated token by its string and pass a
 * validated ApiToken under the key "token-and-profile".
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;

@Path("client")
public interface Device {

	@Command("token-invalidated")
	public Void tokenInvalidated(@Param("token") String token);

	@Command("user-is-ok")
	public Void identityValidated(@Param("token-and-profile") ApiToken tokenAndProfile);
}
