package com.fenlerel.connect.common.beans;

import java.util.Date;

/**
 * A background job adding accounts to a subscription: its id, when it started and, once it no
 * longer goes on, when it finished.
 */
public class SubscriptionAccountJob {
    private String id;
    private Date started;
    private Date finished;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }
}
