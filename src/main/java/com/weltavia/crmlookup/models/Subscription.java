/*
 * Holds a subscription's numeric id, its string subscription id and the staged and atlys flags.
 * Equality and hashing use the string id plus both flags and leave the numeric id out.
 */
package com.weltavia.crmlookup.models;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Subscription {
    private Long id;
    private String subscriptionId;
    private boolean staged;
    private boolean atlys;

    @Override
    public boolean equals(Object other) {
        if (null == other) {
            return false;
        }
        if (!(other instanceof Subscription)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        Subscription o = (Subscription) other;
        // Subscriptions with subscriptionId "A", staged true and atlys false are equal even with
        // numeric ids 5 and 9; two null subscription ids also match.
        return new EqualsBuilder().append(subscriptionId,o.subscriptionId).
                append(staged, o.staged).append(atlys,o.atlys).isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same three fields in the same order as equals, so equal subscriptions hash
        // alike; HashCodeBuilder requires 43 and 31 to be odd.
        return new HashCodeBuilder(43,31).append(subscriptionId).append(staged).append(atlys).toHashCode();
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setStaged(boolean staged) {
        this.staged = staged;
    }

    public boolean isStaged() {
        return staged;
    }

    public void setAtlys(boolean atlys) {
        this.atlys = atlys;
    }

    public boolean isAtlys() {
        return atlys;
    }
}
