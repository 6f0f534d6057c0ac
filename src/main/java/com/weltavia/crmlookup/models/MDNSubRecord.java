/*
 * Plain holder pairing a subscription number with effective and expiry dates, set and read only
 * through its accessors.
 */
package com.weltavia.crmlookup.models;

import java.util.Date;

public class MDNSubRecord {
    private String subscriptionNumber;
    private Date effDt;
    private Date exprDt;

    public String getSubscriptionNumber() {
        return subscriptionNumber;
    }

    public void setSubscriptionNumber(String subscriptionNumber) {
        this.subscriptionNumber = subscriptionNumber;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it also changes this record.
     */
    public Date getEffDt() {
        return effDt;
    }

    public void setEffDt(Date effDt) {
        this.effDt = effDt;
    }

    public Date getExprDt() {
        return exprDt;
    }

    public void setExprDt(Date exprDt) {
        this.exprDt = exprDt;
    }
}
