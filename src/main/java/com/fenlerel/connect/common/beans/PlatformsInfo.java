/*
 * Maps platform key strings to a Date, starting from an empty HashMap. The four constants match
 * the platform strings used by OriginApplication, but the map accepts any key.
 */
package com.fenlerel.connect.common.beans;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PlatformsInfo {

    public static final String WEB = "web";
    public static final String ANDROID = "android";
    public static final String iOS = "ios";
    public static final String WINDOWS = "windows";

    private Map<String, Date> platforms = new HashMap<>();

    public Map<String, Date> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(Map<String, Date> platforms) {
        this.platforms = platforms;
    }

    @Override
    public String toString() {
        return "PlatformsInfo{" +
                "platforms=" + platforms +
                '}';
    }
}
