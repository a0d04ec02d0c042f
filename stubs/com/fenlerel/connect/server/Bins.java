package com.fenlerel.connect.server;

import com.fenlerel.connect.common.api.Storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Cloud server stand-in: the "storage" bins, named text blobs of an account (the recent files
 * list is one). A write names the timestamp it last read (none, or -1, for a new bin); if the bin
 * changed since, it is refused (mismatchingTimestamp) and the client reads again.
 */
class Bins {
    private final CloudServer server;

    Bins(CloudServer server) {
        this.server = server;
    }

    private Map<String, Storage.BinBlob> bins() {
        return server.data().bins.computeIfAbsent(server.account().id, k -> new HashMap<>());
    }

    public Storage.BinBlob binGet(String key) {
        synchronized (server) {
            return bins().get(key);
        }
    }

    public Storage.BinUpdateResult binPut(String key, String value, Long lastKnownTimestamp) {
        synchronized (server) {
            Storage.BinBlob current = bins().get(key);
            long known = lastKnownTimestamp == null ? -1 : lastKnownTimestamp;
            if (current == null ? known != -1 : current.getTimestamp() != known)
                return new Storage.BinUpdateResult(Storage.BinUpdateResult.BinResultCode.mismatchingTimestamp,
                        current == null ? -1 : current.getTimestamp());
            long timestamp = Math.max(System.currentTimeMillis(), current == null ? 0 : current.getTimestamp() + 1);
            bins().put(key, new Storage.BinBlob(key, value, timestamp));
            server.save();
            return new Storage.BinUpdateResult(Storage.BinUpdateResult.BinResultCode.success, timestamp);
        }
    }
}
