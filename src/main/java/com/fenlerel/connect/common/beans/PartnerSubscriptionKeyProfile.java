/*
 * Describes one key. It holds an activation limit, activation and conversion counters, a
 * reservation expiration, an activation date, and two lists of PartnerSubInfo for conversions and
 * activations. The counters are separate fields and are never derived from the list sizes, so
 * nothing here keeps them in step. Only setReservationExpiration returns this; the other setters
 * are void.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PartnerSubscriptionKeyProfile {
    private List<PartnerSubInfo> conversions = new ArrayList<>();
    private List<PartnerSubInfo> activations = new ArrayList<>();
    private String key;
    /**
     * The boxed Integer fields use null for "not set". Unboxing one into an int while it is null
     * throws NullPointerException.
     */
    private Integer activationsMax;
    private Integer activationsCount;
    private Integer conversionsCount;
    private long reservationExpiration;
    private Date activationDate;

    public PartnerSubscriptionKeyProfile() {
    }

    /**
     * The argument is ignored. Both lists are two-element Arrays.asList lists of empty
     * PartnerSubInfo; they are fixed-size, so add or remove on them throws
     * UnsupportedOperationException. key, the counters and activationDate stay null.
     */
    public PartnerSubscriptionKeyProfile(String v) {
        conversions = Arrays.asList(new PartnerSubInfo(), new PartnerSubInfo());
        activations = Arrays.asList(new PartnerSubInfo(), new PartnerSubInfo());
    }

    /**
     * There is no activations parameter, so activations keeps its empty ArrayList. conversions is
     * stored as passed and may be null or fixed-size.
     */
    public PartnerSubscriptionKeyProfile(String key, Integer activationsMax, Integer activationsCount, Integer conversionsCount, long reservationExpiration, Date activationDate, List<PartnerSubInfo> conversions) {
        this.key = key;
        this.activationsMax = activationsMax;
        this.activationsCount = activationsCount;
        this.conversionsCount = conversionsCount;
        this.reservationExpiration = reservationExpiration;
        this.activationDate = activationDate;
        this.conversions = conversions;
    }

    public Integer getConversionsCount() {
        return conversionsCount;
    }

    public void setConversionsCount(Integer conversionsCount) {
        this.conversionsCount = conversionsCount;
    }

    public Integer getActivationsMax() {
        return activationsMax;
    }

    public void setActivationsMax(Integer activationsMax) {
        this.activationsMax = activationsMax;
    }

    public Integer getActivationsCount() {
        return activationsCount;
    }

    public void setActivationsCount(Integer activationsCount) {
        this.activationsCount = activationsCount;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getReservationExpiration() {
        return reservationExpiration;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public PartnerSubscriptionKeyProfile setReservationExpiration(long reservationExpiration) {
        this.reservationExpiration = reservationExpiration;
        return this;
    }

    public List<PartnerSubInfo> getConversions() {
        return conversions;
    }

    public void setConversions(List<PartnerSubInfo> conversions) {
        this.conversions = conversions;
    }

    public List<PartnerSubInfo> getActivations() {
        return activations;
    }

    public void setActivations(List<PartnerSubInfo> activations) {
        this.activations = activations;
    }

    @Override
    public String toString() {
        // Prints the list sizes rather than their contents, and "null" for a missing list. With
        // two conversions and an empty activations list, the output ends "conversions=2,
        // activations=0}".
        return "PartnerSubscriptionKeyProfile{" +
                "activationDate=" + activationDate +
                ", key='" + key + '\'' +
                ", activationsMax=" + activationsMax +
                ", activationsCount=" + activationsCount +
                ", conversionsCount=" + conversionsCount +
                ", reservationExpiration=" + reservationExpiration +
                ", conversions=" + (conversions == null ? null : conversions.size()) +
                ", activations=" + (activations == null ? null : activations.size()) +
                '}';
    }
}
