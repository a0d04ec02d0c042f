package com.fenlerel.connect.common.beans;

/**
 * The reseller a partner's key batch was made for: its id and name.
 */
public class PartnerResellerProfile {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
