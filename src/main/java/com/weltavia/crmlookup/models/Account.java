/*
 * Holds one CRM account as the lookups return it: its numeric id, billing account number, first
 * and last name, email, and the atlys and staged flags. The bean does no validation, so a caller
 * can set any mix of values, and any field not yet set reads as null or false.
 */
package com.weltavia.crmlookup.models;

public class Account {
    /**
     * Boxed so that an account whose id was never set returns null rather than zero.
     */
    private Long id;
    private String accountNumber;
    private boolean atlys;
    private String firstName;
    private String lastName;
    private String email;
    private boolean staged;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAtlys(boolean atlys) {
        this.atlys = atlys;
    }

    public boolean isAtlys() {
        return atlys;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setStaged(boolean staged) {
        this.staged = staged;
    }

    public boolean isStaged() {
        return staged;
    }
}
