/*
 * Holds one promoted app's details for display, read back through getters: package name, cover and
 * icon image locations, description, title and developer, plus an int the caller passes as
 * priority.
 */
package com.dialog;

public class AppPro {
    private String cover;
    private String des;
    private String dev;
    private String icon;
    /**
     * Set from the constructor's priority argument and returned by getPriority.
     */
    private int numberForm;
    private String pkm;
    private String title;

    public AppPro( String pkm, String cover, String icon, String des, String title, int priority, String dev) {
		this.pkm = pkm;
		this.cover = cover;
		this.icon = icon;
		this.des = des;
		this.title = title;
		this.numberForm = priority;
		this.dev = dev;
	}

	public String getPkm() {
        return this.pkm;
    }

    public String getCover() {
        return this.cover;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getDes() {
        return this.des;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPriority() {
        return this.numberForm;
    }

    public String getDev() {
        return this.dev;
    }
}
