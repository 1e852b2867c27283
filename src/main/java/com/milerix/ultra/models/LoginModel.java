/*
 * The part of the playlist login kept in preferences: the account's expiry date (epoch seconds,
 * or null when the account does not expire). A plain value, not stored in Realm.
 */
package com.milerix.ultra.models;

public class LoginModel {

    private final Long exp_date;

    public LoginModel(Long exp_date) {
        this.exp_date = exp_date;
    }

    public Long getExp_date() { return exp_date; }
}
