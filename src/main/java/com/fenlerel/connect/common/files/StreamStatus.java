/*
 * Names three stream states: uploading, failed or canceled.
 */
package com.fenlerel.connect.common.files;

public enum StreamStatus {
    uploading, failed, canceled
}
