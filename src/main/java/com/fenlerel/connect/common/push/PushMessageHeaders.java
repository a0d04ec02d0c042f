/*
 * HTTP headers map, filled in the constructor with a JSON content type, a UTF-8 charset and a
 * key-based Authorization value.
 */
package com.fenlerel.connect.common.push;

import java.util.HashMap;

public class PushMessageHeaders extends HashMap<String, String> {
    public PushMessageHeaders(String googleServerKey) {
        put("Content-Type", "application/json");
        put("Authorization", "key=" + googleServerKey);
        put("Accept-Charset", "UTF-8");
        put("charset", "UTF-8");
    }

}
