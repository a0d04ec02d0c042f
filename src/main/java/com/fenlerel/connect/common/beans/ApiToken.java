package com.fenlerel.connect.common.beans;

import java.util.Date;

/**
 * The sign-in token the cloud API hands back: the account it opens, the secret the client sends
 * with each later call (header "tkn"), until when it is valid, and the account's profile.
 */
public class ApiToken {
    private String accountId;
    private String token;
    private Date validTo;
    private UserProfile profile;

    public ApiToken() {
    }

    public ApiToken(String accountId, String token, Date validTo, UserProfile profile) {
        this.accountId = accountId;
        this.token = token;
        this.validTo = validTo;
        this.profile = profile;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }
}
