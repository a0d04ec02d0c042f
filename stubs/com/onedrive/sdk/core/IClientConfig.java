package com.onedrive.sdk.core;

/**
 * OneDrive SDK stand-in (Microsoft's sign-in can't be had): what a OneDrive client is made with.
 */
public interface IClientConfig {
    com.onedrive.sdk.concurrency.IExecutors getExecutors();

    com.onedrive.sdk.http.IHttpProvider getHttpProvider();

    com.onedrive.sdk.logger.ILogger getLogger();
}
