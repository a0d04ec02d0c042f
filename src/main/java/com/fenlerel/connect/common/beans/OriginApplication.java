/*
 * Each constant pairs a platform string with a family string. resolve() returns the first constant
 * whose platform and family both match exactly (case-sensitive). When nothing matches, including
 * when either argument is null, it falls back to service, so it never returns null.
 */
package com.fenlerel.connect.common.beans;

public enum OriginApplication {
    fileCommander("android", "fileman"),
    officeAndroid("android", "officesuite"),
    officeWindows("windows", "officesuite"),
    officeIOS("ios", "officesuite"),
    service("web", "officesuite");

    private String platform;
    private String family;

    OriginApplication(String platform, String family) {
        this.platform = platform;
        this.family = family;
    }

    public final String getPlatform() {
        return platform;
    }

    public final String getFamily() {
        return family;
    }

    public static OriginApplication resolve(String platform, String family) {
        for (OriginApplication i: values()) {
            if (i.getPlatform().equals(platform) && i.getFamily().equals(family))
                return i;
        }
        return OriginApplication.service;
    }
}
