package com.inmobi.ads;

/**
 * Stand-in of the InMobi SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public final class InMobiAdRequestStatus {
    public enum StatusCode {
        NETWORK_UNREACHABLE, NO_FILL, REQUEST_TIMED_OUT, INTERNAL_ERROR
    }

    private final StatusCode code;

    public InMobiAdRequestStatus(StatusCode code) {
        this.code = code;
    }

    public StatusCode getStatusCode() {
        return code;
    }

    @Override
    public String toString() {
        return code.toString();
    }
}
