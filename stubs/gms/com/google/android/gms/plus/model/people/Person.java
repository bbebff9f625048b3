/*
 * Stand-in for Google Play Services' Person: read from the device account's user data
 * ("displayName", "nickname", "image", "url").
 */
package com.google.android.gms.plus.model.people;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * All fields come from account user data, and getName returns the display name string, where the
 * library's getName returns a Person.Name.
 */
public class Person {

    private final AccountManager accounts;
    private final Account account;

    public Person(Context context, Account account) {
        this.accounts = AccountManager.get(context);
        this.account = account;
    }

    public boolean hasDisplayName() {
        return getDisplayName() != null;
    }

    public String getDisplayName() {
        return accounts.getUserData(account, "displayName");
    }

    public String getNickname() {
        return accounts.getUserData(account, "nickname");
    }

    public String getName() {
        return getDisplayName();
    }

    public String getUrl() {
        return accounts.getUserData(account, "url");
    }

    public Image getImage() {
        return new Image(accounts.getUserData(account, "image"));
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
