package com.fenlerel.util;

/**
 * A running upload that can be stopped: the handle uploads to the cloud give back.
 */
public abstract class CancellableTask extends UploadResult {
    @Override
    public abstract void cancel();
}
