package com.onedrive.sdk.authentication;

/**
 * OneDrive SDK stand-in (Microsoft's sign-in can't be had): a signed-in OneDrive account.
 */
public interface IAccountInfo {
    Object getAccountType();

    String getAccessToken();

    String getServiceRoot();
}
