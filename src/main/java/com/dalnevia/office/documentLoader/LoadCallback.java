package com.dalnevia.office.documentLoader;

/**
 * Hears from a document loader: progress, then one of Finished, Error or Canceled.
 */
public interface LoadCallback {
    void NotifyProgress(int progress);

    void Finished();

    void Error(Throwable e);

    void Canceled();
}
