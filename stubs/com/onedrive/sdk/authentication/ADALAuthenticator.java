package com.onedrive.sdk.authentication;

/**
 * OneDrive SDK stand-in: signs a work or school account in (never, here).
 */
public abstract class ADALAuthenticator implements IAuthenticator {
}
