/*
 * Each command runs under the server object's lock and saves after a change; a repeat sign-in with
 * the same e-mail, in any letter case, reuses its account, renames it and adds another session
 * token.
 */
package com.fenlerel.connect.server;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.ConnectType;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Cloud server stand-in: the "connect" and "profile" commands. A sign-in stands in for Google's:
 * its id token is the JSON {"name":…,"email":…} that the sign-in stand-in makes; the account of
 * that e-mail (its id, in lower case) is found or made, and a session token valid for 30 days is
 * handed out.
 */
class Accounts {
    /**
     * The 30L keeps this in long: 2,592,000,000 ms would overflow int (maximum 2,147,483,647).
     */
    static final long SESSION_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private final CloudServer server;

    Accounts(CloudServer server) {
        this.server = server;
    }

    public ApiToken connectById(long type, String idToken) {
        if (type != ConnectType.google)
            throw new ApiException(ApiErrorCode.identityServiceNotFound);
        Map<?, ?> identity;
        try {
            identity = server.mapper().readValue(idToken, Map.class);
        } catch (IOException | RuntimeException e) {
            throw new ApiException(ApiErrorCode.couldNotConvertIdTokenToWipId, e);
        }
        Object name = identity.get("name");
        Object email = identity.get("email");
        if (!(email instanceof String) || !((String) email).contains("@") || !(name instanceof String))
            throw new ApiException(ApiErrorCode.couldNotLoadEmail);
        synchronized (server) {
            CloudData data = server.data();
            String id = ((String) email).toLowerCase(java.util.Locale.ROOT);
            CloudData.Account account = data.accounts.get(id);
            if (account == null) {
                account = new CloudData.Account();
                account.id = id;
                account.email = (String) email;
                data.accounts.put(account.id, account);
            }
            account.name = (String) name;
            CloudData.Session session = new CloudData.Session();
            session.accountId = account.id;
            session.validTo = new Date(System.currentTimeMillis() + SESSION_MILLIS);
            String token = UUID.randomUUID().toString();
            data.sessions.put(token, session);
            server.save();
            return new ApiToken(account.id, token, session.validTo, profile(account));
        }
    }

    public UserProfile loadUserProfile() {
        synchronized (server) {
            return profile(server.account());
        }
    }

    public Void signOut() {
        synchronized (server) {
            server.data().sessions.remove(server.currentToken());
            server.save();
        }
        return null;
    }

    public Void saveMeta(Map<String, String> meta) {
        synchronized (server) {
            server.account().meta.putAll(meta);
            server.save();
        }
        return null;
    }

    static UserProfile profile(CloudData.Account account) {
        return new UserProfile(account.id, account.name, account.email);
    }
}
