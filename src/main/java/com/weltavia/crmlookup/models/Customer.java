/*
 * Holds a customer's id and staged flag, with equality and hashing based on the staged flag alone.
 */
package com.weltavia.crmlookup.models;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Customer {
    private Long id;
    private boolean staged;

    @Override
    public boolean equals(Object other) {
        if (null == other) {
            return false;
        }
        if (!(other instanceof Customer)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        Customer castOther = (Customer)other;
        // Only staged is compared and id is ignored, so customers with ids 1 and 2 that are both
        // staged are equal, and a hash set keeps at most two customers.
        return new EqualsBuilder().append(staged,castOther.staged).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal customers hash alike;
        // HashCodeBuilder needs both seeds odd.
        return new HashCodeBuilder(171,31).append(staged).toHashCode();
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setStaged(boolean staged) {
        this.staged = staged;
    }

    public boolean isStaged() {
        return staged;
    }
}
