/*
 * Stand-in for Google Play Services' Plus: the signed-in device account as a person.
 */
package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Unlike Google Play Services, the current person here comes from the client's device account
 * rather than a profile, and API is a plain string.
 */
public final class Plus {

    public static final String API = "plus";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    public static final class PlusOptions {
        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            Account account = client.getAccount();
            return account == null ? null : new Person(client.getContext(), account);
        }
    }

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccount() == null ? null : client.getAccount().name;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.setDefaultAccountCleared(client.getContext(), true);
        }
    }
}
