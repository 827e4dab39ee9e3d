package com.jalrono.lib.auth.common;

import org.json.JSONObject;

/**
 * User profile parsed from the response's "info" object and saved by IxiAuth.saveCredentials. Keys
 * the response lacks leave fields null or false.
 */
public final class UserInfo {

    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private String prefix;
    private String countryCode;
    private boolean phoneVerified;
    private JSONObject places;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    /**
     * Receives the data-level "places" object, which the parser reads outside "info".
     */
    public void setPlaces(JSONObject places) {
        this.places = places;
    }
}
