package com.onedrive.sdk.concurrency;

/**
 * OneDrive SDK stand-in: where the SDK runs its work.
 */
public interface IExecutors {
}
