package com.facebook;

/**
 * Facebook sign-in stand-in: routes activity results to the SDK's callbacks (none come).
 */
public interface CallbackManager {
}
