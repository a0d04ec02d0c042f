package com.dalnevia.office.onlineDocs;

import android.net.Uri;

/**
 * The cloud services an "account://" uri can point at. The uri's authority names the type, for
 * example account://mscloud/... for MsCloud.
 */
public enum AccountType {
    Google, DropBox, BoxNet, SkyDrive, Amazon, MsCloud;

    /**
     * Returns the type named by the authority of an account uri (case-insensitive), or null.
     */
    public static AccountType get(Uri uri) {
        if (uri == null || !"account".equals(uri.getScheme()) || uri.getAuthority() == null) {
            return null;
        }
        String authority = uri.getAuthority();
        for (AccountType type : values()) {
            if (type.name().equalsIgnoreCase(authority)) {
                return type;
            }
        }
        return null;
    }

    /** The name the service is shown under. */
    public String getName() {
        return name();
    }

    /** The icon of the service in lists. */
    public int getIcon() {
        return com.dalnevia.libfilemng.R.drawable.ic_osdrive;
    }
}
