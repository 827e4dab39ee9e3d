// Stand-in for TrueCaller's sign-in client (the TrueCaller SDK is not served). It opens no TrueCaller
// screen: it answers at once for the device's own first account (any type, from AccountManager), with
// a TrueProfile of its name and e-mail, or reports a TrueError when the device holds no account.
package com.truecaller.android.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class TrueClient {

    private final Context context;

    private final ITrueCallback callback;

    public TrueClient(Context context, ITrueCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    void requestProfile() {
        // Any account type counts, and from Android 8 only accounts visible to this app are
        // returned, so the profile depends on the device and not on a Truecaller user.
        Account[] accounts = AccountManager.get(context).getAccounts();
        if (accounts.length == 0) {
            callback.onFailureProfileShared(new TrueError(TrueError.ERROR_PROFILE_NOT_FOUND));
        } else {
            callback.onSuccesProfileShared(new TrueProfile(accounts[0].name));
        }
    }

    /**
     * The stand-in starts no activity, so no result is its own.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
