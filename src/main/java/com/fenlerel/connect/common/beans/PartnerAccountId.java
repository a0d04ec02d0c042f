package com.fenlerel.connect.common.beans;

/**
 * The account of a partner's key batch or transaction, by its id.
 */
public class PartnerAccountId {
    private String id;

    public PartnerAccountId() {
    }

    public PartnerAccountId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
