/*
 * Holds one airline entry of the providers JSON: its code, name, call-centre number, web check-in
 * URL, the names of the fields a PNR form needs and the check-in field definitions. Everything is
 * set through setters, with no validation.
 */
package com.jalrono.mypnrlib.model.flight;

import java.util.List;

/**
 * An airline from the providers JSON: its contact and web check-in details and the form fields a
 * PNR of this airline needs.
 */
public class AirlineProvider {

    private String code;
    private String name;
    private String callCenterNo;
    private String onlineCheckinUrl;
    /**
     * Field names as plain strings. null unless set, so callers must check before iterating.
     */
    private List<String> fields;
    /**
     * Has a setter but no getter, so the class stores this list without exposing it.
     */
    private List<FlightCheckinField> checkinFields;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallCenterNo() {
        return callCenterNo;
    }

    public void setCallCenterNo(String callCenterNo) {
        this.callCenterNo = callCenterNo;
    }

    public String getOnlineCheckinUrl() {
        return onlineCheckinUrl;
    }

    public void setOnlineCheckinUrl(String onlineCheckinUrl) {
        this.onlineCheckinUrl = onlineCheckinUrl;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public void setCheckinFields(List<FlightCheckinField> checkinFields) {
        this.checkinFields = checkinFields;
    }
}
