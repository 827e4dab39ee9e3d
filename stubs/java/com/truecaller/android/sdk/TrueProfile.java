// Stand-in for TrueCaller's shared profile: the name and e-mail of the device's account, and the
// payload an app's server checks the profile with: here Base64 (URL-safe, no padding, no wrap) of the
// account name, so the backend stand-in can tell the account back.
package com.truecaller.android.sdk;

import android.util.Base64;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * The real profile has many more fields, such as lastName, phoneNumber and signature, which are
 * absent here.
 */
public class TrueProfile implements Serializable {

    public String firstName;

    public String email;

    public String payload;

    TrueProfile(String accountName) {
        int at = accountName.indexOf('@');
        firstName = at > 0 ? accountName.substring(0, at) : accountName;
        email = at > 0 ? accountName : null;
        payload = Base64.encodeToString(accountName.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
