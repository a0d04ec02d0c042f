/*
 * Collects query parameters in a map and appends them to a base URI as a URL-encoded query string.
 * setParam returns the builder for chaining, and build calls buildQuery, returning the base
 * unchanged when no parameters were set.
 */
package com.fenlerel.connect.common.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UriBuilder {

    private String base;
    /**
     * A later setParam with the same key replaces the earlier value. HashMap iteration decides the
     * order of parameters.
     */
    private Map<String, Object> values = new HashMap<String, Object>();

    public UriBuilder(String base) {
        this.base = base;
    }

    public UriBuilder setParam(String key, Object value) {
        this.values.put(key, value);
        return this;
    }

    /**
     * An encoding failure is printed and yields null instead of being thrown.
     */
    public String build() {
        try {
            String query = buildQuery();
            String uri = query == null ? base : base + "?" + query;
            return uri;
        } catch (UnsupportedEncodingException e) {
            System.out.println("error building uri");
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Values pass through String.valueOf, so a null value becomes "null"; keys are not encoded.
     * With no parameters this returns null rather than "", so build adds no '?'.
     */
    public String buildQuery() throws UnsupportedEncodingException {
        if (this.values != null && !this.values.isEmpty()) {
            String currEnc;
            StringBuilder retVal;

            currEnc = "UTF-8";
            retVal = new StringBuilder();
            for (String key : this.values.keySet()) {
                retVal.append(retVal.length() == 0 ? "" : "&");
                String value = String.valueOf(this.values.get(key));
                value = URLEncoder.encode(value, currEnc);
                retVal.append(key).append("=").append(value);
            }

            return retVal.toString();
        } else {
            return null;
        }
    }
}
