// Stand-in for Play services' Google+ API (Play services is not on these machines; the plus part is
// not served). The signed-in account is the first Google account the device holds; the person is made
// from its name (the given name is the part before "@"). Both are null when the device holds none.
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api();

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account();

    public static final People PeopleApi = new People();

    public static final class Account {

        public String getAccountName(GoogleApiClient client) {
            android.accounts.Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
            return accounts.length == 0 ? null : accounts[0].name;
        }
    }

    public static final class People {

        public Person getCurrentPerson(GoogleApiClient client) {
            String accountName = AccountApi.getAccountName(client);
            return accountName == null ? null : new Person(accountName.split("@")[0]);
        }
    }
}
