package com.dalnevia.libfilemng.safpermrequest;

/**
 * How a location can be written: directly (NOT_PROTECTED), or only through the Storage Access
 * Framework tree the user granted for it, so its file uri has to be converted (CONVERSION_NEEDED).
 */
public enum SafStatus {
    NOT_PROTECTED,
    CONVERSION_NEEDED
}
