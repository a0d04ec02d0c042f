/*
 * Stores a What's New message for one version: its version name, plus the build code and locale it
 * was added with, all kept as JSON fields through BaseMessage. The title fills the version name
 * into its string resource. The subtitle, icon and tracking key are fixed.
 */
package com.dalnevia.office.fragment.msgcenter;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;

/**
 * "What's new in version N": one per version name; a click opens the What's New screen.
 */
public class WhatIsNewMessage extends BaseMessage {

    private static final long serialVersionUID = 3L;

    private String versionName;
    /**
     * Zero until setAddedVersionBuildCode is called; nothing in this class checks the value.
     */
    private int addedVersionBuildCode;
    private String addedLocale;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getAddedVersionBuildCode() {
        return addedVersionBuildCode;
    }

    public void setAddedVersionBuildCode(int buildCode) {
        addedVersionBuildCode = buildCode;
    }

    public String getAddedLocale() {
        return addedLocale;
    }

    public void setAddedLocale(String locale) {
        addedLocale = locale;
    }

    @Override
    public Type getType() {
        return Type.what_is_new;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_mc_info;
    }

    @Override
    public String getTitle() {
        // versionName is the format argument, so the name must be set before the title is shown.
        return AppContext.get().getString(R.string.message_center_what_is_new_title, versionName);
    }

    @Override
    public String getSubtitle() {
        return AppContext.get().getString(R.string.message_center_what_is_new_subtitle);
    }

    @Override
    protected String getTrackTagManagerKey() {
        return "message_center_what_is_new_track";
    }
}
