/*
 * Serializable country entry holding a name, a numeric ISD code and a country code, which
 * PhoneView uses for the prefix text and the flag URL.
 */
package com.jalrono.lib.auth.signup.model;

import java.io.Serializable;

public class Country implements Serializable {

    /**
     * A fixed id keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 3366337552158840519L;

    private String name;
    private int isdCode;
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }

    public int getIsdCode() {
        return isdCode;
    }
}
