/*
 * A serializable bean for one airport, holding its code, name, city and time-zone region. It is
 * filled through setters and read through getters.
 */
package com.jalrono.mypnrlib.entity;

import java.io.Serializable;

/**
 * An airport of a tracked flight, as the schedule lookup gives it.
 */
public class AirportDetail implements Serializable {

    private String code;
    private String name;
    private String cityName;
    /**
     * This field has a setter but no getter, so the class stores it but does not expose it.
     */
    private String cityCode;
    /**
     * Olson id, e.g. "Asia/Kolkata".
     */
    private String timeZoneRegionName;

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

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * The value can be passed to java.util.TimeZone.getTimeZone to show times in the airport's
     * local zone.
     */
    public String getTimeZoneRegionName() {
        return timeZoneRegionName;
    }

    public void setTimeZoneRegionName(String timeZoneRegionName) {
        this.timeZoneRegionName = timeZoneRegionName;
    }
}
