package com.onedrive.sdk.authentication;

/**
 * OneDrive SDK stand-in: signs a OneDrive account in (never, here).
 */
public interface IAuthenticator {
}
