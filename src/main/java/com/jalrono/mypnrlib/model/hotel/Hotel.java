/*
 * Stores the hotel's identity from the trip sync, its address parts, map position, zone and
 * check-in/out times as an ORMLite row. Only setters and a few getters are exposed; the rest is
 * read back through ORMLite. Equality and hashing use only xId and mId, so two rows describing the
 * same hotel with different names or addresses still compare equal.
 */
package com.jalrono.mypnrlib.model.hotel;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The hotel of a hotel itinerary, as the trip sync gives it. Two hotels are the same when their
 * sync ids (xId and mId) match.
 */
@DatabaseTable(tableName = "Hotel")
public class Hotel implements Serializable {

    private static final long serialVersionUID = -2317920349153612834L;

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Boxed so that a hotel without this id keeps null; equals then requires the other hotel's xId
     * to be null too.
     */
    @DatabaseField(columnName = "xId", dataType = DataType.INTEGER_OBJ, canBeNull = true)
    private Integer xId;

    @DatabaseField(columnName = "mId", canBeNull = true)
    private String mId;

    @DatabaseField(columnName = "name", canBeNull = true)
    private String name;

    @DatabaseField(columnName = "addressLine1", canBeNull = true)
    private String addressLine1;

    @DatabaseField(columnName = "addressLine2", canBeNull = true)
    private String addressLine2;

    @DatabaseField(columnName = "addressLine3", canBeNull = true)
    private String addressLine3;

    @DatabaseField(columnName = "landmark", canBeNull = true)
    private String landmark;

    @DatabaseField(columnName = "locality", canBeNull = true)
    private String locality;

    @DatabaseField(columnName = "city", canBeNull = true)
    private String city;

    @DatabaseField(columnName = "state", canBeNull = true)
    private String state;

    @DatabaseField(columnName = "country", canBeNull = true)
    private String country;

    @DatabaseField(columnName = "pin", canBeNull = true)
    private String pin;

    /**
     * Latitude and longitude are boxed Doubles, so a missing position is null and never 0.0, which
     * is a real point on the map.
     */
    @DatabaseField(columnName = "latitude", dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double latitude;

    @DatabaseField(columnName = "longitude", dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double longitude;

    /**
     * Kept as the raw string the sync sent; nothing in this class parses it.
     */
    @DatabaseField(columnName = "timeZone", canBeNull = true)
    private String timeZone;

    /**
     * Check-in and check-out times are plain strings, not Dates, so no zone conversion is applied
     * to them.
     */
    @DatabaseField(columnName = "checkInTime", canBeNull = true)
    private String checkInTime;

    @DatabaseField(columnName = "checkOutTime", canBeNull = true)
    private String checkOutTime;

    @DatabaseField(columnName = "website", canBeNull = true)
    private String website;

    public Hotel() {
    }

    public void setxId(Integer xId) {
        this.xId = xId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setCheckInTime(String checkInTime) {
        this.checkInTime = checkInTime;
    }

    public void setCheckOutTime(String checkOutTime) {
        this.checkOutTime = checkOutTime;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Hotel hotel = (Hotel) o;

        // Compares xId null-safely first and returns false early. mId is checked only when xId
        // matches, both values or both null.
        if (xId != null ? !xId.equals(hotel.xId) : hotel.xId != null) return false;
        // When both ids are null on both hotels, the hotels are equal whatever their other fields.
        return mId != null ? mId.equals(hotel.mId) : hotel.mId == null;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals. Example: xId 7 and mId null give 31 * 7 + 0 =
        // 217.
        int result = xId != null ? xId.hashCode() : 0;
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        return result;
    }
}
