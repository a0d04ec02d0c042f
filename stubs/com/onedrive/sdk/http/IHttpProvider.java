package com.onedrive.sdk.http;

/**
 * OneDrive SDK stand-in: the SDK's HTTP transport.
 */
public interface IHttpProvider {
}
