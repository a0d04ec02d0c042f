/*
 * Reservation bean whose setters all return this, so a value is built by chaining, e.g. new
 * SubKeyReservation().setProduct(p).setMaxAccounts(5).setValidity(v). No constructor is declared,
 * so only the default one exists and both maps start as empty HashMaps. There are no checks, and
 * no field is derived from another.
 */
package com.fenlerel.connect.common.beans;

import java.util.HashMap;
import java.util.Map;

public class SubKeyReservation {
    private String reservation;
    private long expiresAfter;
    private String product;
    private String pricingPlan;
    private String pricingPlanTitle;
    /**
     * maxAccounts and storagePerAccount are boxed, so null means unset, which differs from 0.
     * Unboxing a null one throws NullPointerException.
     */
    private Integer maxAccounts;
    private Long storagePerAccount;
    private Map<DeviceType, Integer> devicesPerAccount = new HashMap<>();
    private Map<String, String> features = new HashMap<>();
    /**
     * validity and validityAsString are set independently; neither is computed from the other.
     */
    private long validity;
    private String validityAsString;

    public String getReservation() {
        return reservation;
    }

    public long getExpiresAfter() {
        return expiresAfter;
    }

    public String getProduct() {
        return product;
    }

    public String getPricingPlan() {
        return pricingPlan;
    }

    public String getPricingPlanTitle() {
        return pricingPlanTitle;
    }

    public Integer getMaxAccounts() {
        return maxAccounts;
    }

    public Long getStoragePerAccount() {
        return storagePerAccount;
    }

    public Map<DeviceType, Integer> getDevicesPerAccount() {
        return devicesPerAccount;
    }

    public Map<String, String> getFeatures() {
        return features;
    }

    public String getValidityAsString() {
        return validityAsString;
    }

    public long getValidity() {
        return validity;
    }

    public SubKeyReservation setReservation(String reservation) {
        this.reservation = reservation;
        return this;
    }

    public SubKeyReservation setExpiresAfter(long expiresAfter) {
        this.expiresAfter = expiresAfter;
        return this;
    }

    public SubKeyReservation setProduct(String product) {
        this.product = product;
        return this;
    }

    public SubKeyReservation setPricingPlan(String pricingPlan) {
        this.pricingPlan = pricingPlan;
        return this;
    }

    public SubKeyReservation setPricingPlanTitle(String pricingPlanTitle) {
        this.pricingPlanTitle = pricingPlanTitle;
        return this;
    }

    public SubKeyReservation setMaxAccounts(Integer maxAccounts) {
        this.maxAccounts = maxAccounts;
        return this;
    }

    public SubKeyReservation setStoragePerAccount(Long storagePerAccount) {
        this.storagePerAccount = storagePerAccount;
        return this;
    }

    /**
     * Replaces the map reference rather than copying entries, so passing null makes
     * getDevicesPerAccount return null instead of an empty map.
     */
    public SubKeyReservation setDevicesPerAccount(Map<DeviceType, Integer> devicesPerAccount) {
        this.devicesPerAccount = devicesPerAccount;
        return this;
    }

    /**
     * Like setDevicesPerAccount, this stores the given map itself, so later changes by the caller
     * show here.
     */
    public SubKeyReservation setFeatures(Map<String, String> features) {
        this.features = features;
        return this;
    }

    public SubKeyReservation setValidity(long validity) {
        this.validity = validity;
        return this;
    }

    public SubKeyReservation setValidityAsString(String validityAsString) {
        this.validityAsString = validityAsString;
        return this;
    }
}
