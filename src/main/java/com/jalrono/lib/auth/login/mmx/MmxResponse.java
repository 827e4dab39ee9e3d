/*
 * Holds the user data recovered from a login reply that lacked a complete auth response: first and
 * last name, a token and a possibly null phone, all set once in the constructor.
 */
package com.jalrono.lib.auth.login.mmx;

import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.signup.model.UserPhone;

import java.io.Serializable;

/**
 * Response when auth token is exchanged for user data
 */
public class MmxResponse implements AuthResult, Serializable {

    private String firstName;

    private String lastName;

    private String token;

    private UserPhone userPhone;

    public MmxResponse(String firstName, String lastName, String token, UserPhone phone) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.token = token;
        this.userPhone = phone;
    }
}
