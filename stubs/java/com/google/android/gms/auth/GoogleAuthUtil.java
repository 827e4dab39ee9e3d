// Stand-in for Play services' GoogleAuthUtil (Play services is not on these machines). getToken
// answers for a Google account the device holds: the token is
// Base64 (URL-safe, no padding, no wrap) of "<account name>\n<scope>", so the backend stand-in can
// tell the account and scope back. An account the device doesn't hold gets a GoogleAuthException.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;

public final class GoogleAuthUtil {

    /**
     * Runs on any thread here; the real call blocks on the network and throws
     * IllegalStateException on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return Base64.encodeToString((accountName + "\n" + scope).getBytes(Charset.forName("UTF-8")),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
