// Stand-in for TrueCaller's shared profile: the name and e-mail of the device's account.
package com.truecaller.android.sdk;

import java.io.Serializable;

public class TrueProfile implements Serializable {

    public String firstName;

    public String email;

    TrueProfile(String accountName) {
        int at = accountName.indexOf('@');
        firstName = at > 0 ? accountName.substring(0, at) : accountName;
        email = at > 0 ? accountName : null;
    }
}
