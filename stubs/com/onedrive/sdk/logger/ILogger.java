package com.onedrive.sdk.logger;

/**
 * OneDrive SDK stand-in: the SDK's log.
 */
public interface ILogger {
}
