package com.onedrive.sdk.authentication;

/**
 * OneDrive SDK stand-in: signs a personal Microsoft account in (never, here).
 */
public abstract class MSAAuthenticator implements IAuthenticator {
}
