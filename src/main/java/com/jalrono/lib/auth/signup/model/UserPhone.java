/*
 * Serializable phone number split into ISD code, country code and local number, all strings set
 * once in the constructor.
 */
package com.jalrono.lib.auth.signup.model;

import java.io.Serializable;

public class UserPhone implements Serializable {

    private String isdCode;
    private String countryCode;
    private String phoneNumber;

    public UserPhone(String isdCode, String countryCode, String phoneNumber) {
        this.isdCode = isdCode;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }
}
