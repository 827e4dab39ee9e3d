/*
 * Holds one hotel booking row: provider ids, guest contact details, stay dates, amount, occupancy
 * and a cancellation flag. The sync fills it through the setters and its type comes from
 * Type.parseType. Identity for equals and hashCode rests only on providerBookingId, so collections
 * treat a re-synced copy as the same booking even when its generated id or any other field
 * differs.
 */
package com.jalrono.mypnrlib.model.hotel;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * The booking of a hotel itinerary. The sync finds a stored booking by the provider's booking id,
 * and two bookings with the same provider booking id are the same.
 */
@DatabaseTable(tableName = "Booking")
public class Booking implements Serializable {

    private static final long serialVersionUID = 4708243152763405316L;

    /**
     * The sync's "subType" of a hotel itinerary.
     */
    public enum Type {
        /**
         * parseType only ever returns this constant or null.
         */
        BOOKING;

        /**
         * Matches the constant name case-insensitively; null or an unknown string gives null.
         */
        public static Type parseType(String typeString) {
            // Loops over all constants, so adding a constant makes parseType accept its name too.
            // Example: "booking" and "BOOKING" both return BOOKING. Null returns null, because
            // equalsIgnoreCase(null) is false.
            for (Type type : Type.values()) {
                if (type.name().equalsIgnoreCase(typeString)) {
                    return type;
                }
            }
            return null;
        }
    }

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed because stored bookings are looked up by this column. Null is allowed, and equals
     * treats all null ids as one booking.
     */
    @DatabaseField(columnName = "providerBookingId", index = true, canBeNull = true)
    private String providerBookingId;

    @DatabaseField(columnName = "invoiceId", canBeNull = true)
    private String invoiceId;

    @DatabaseField(columnName = "type", canBeNull = true)
    private Type type;

    @DatabaseField(columnName = "providerId", dataType = DataType.INTEGER_OBJ, canBeNull = true)
    private Integer providerId;

    @DatabaseField(columnName = "guestName", canBeNull = true)
    private String guestName;

    @DatabaseField(columnName = "guestEmail", canBeNull = true)
    private String guestEmail;

    @DatabaseField(columnName = "guestPhone", canBeNull = true)
    private String guestPhone;

    @DatabaseField(columnName = "checkInDate2", dataType = DataType.DATE_LONG, canBeNull = true)
    private Date checkInDate;

    @DatabaseField(columnName = "checkOutDate2", dataType = DataType.DATE_LONG, canBeNull = true)
    private Date checkOutDate;

    /**
     * Boxed so that a missing amount stays null instead of 0.
     */
    @DatabaseField(columnName = "amount", dataType = DataType.INTEGER_OBJ, canBeNull = true)
    private Integer amount;

    /**
     * The three counts are primitive, so a booking without them reads as 0, not as unknown.
     */
    @DatabaseField(columnName = "adultCount")
    private int adultCount;

    @DatabaseField(columnName = "childCount")
    private int childCount;

    @DatabaseField(columnName = "roomCount")
    private int roomCount;

    /**
     * Nullable on purpose: isCancelled treats null the same as false.
     */
    @DatabaseField(columnName = "cancelled", dataType = DataType.BOOLEAN_OBJ, canBeNull = true)
    private Boolean cancelled;

    public Booking() {
    }

    /**
     * 0 until ORMLite inserts the row. It does not take part in equals.
     */
    public int getId() {
        return id;
    }

    public String getProviderBookingId() {
        return providerBookingId;
    }

    public void setProviderBookingId(String providerBookingId) {
        this.providerBookingId = providerBookingId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setProviderId(Integer providerId) {
        this.providerId = providerId;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public void setGuestEmail(String guestEmail) {
        this.guestEmail = guestEmail;
    }

    public void setGuestPhone(String guestPhone) {
        this.guestPhone = guestPhone;
    }

    public Date getCheckInDate() {
        return checkInDate;
    }

    public void setCheckInDate(Date checkInDate) {
        this.checkInDate = checkInDate;
    }

    public Date getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(Date checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public int getAdultCount() {
        return adultCount;
    }

    public void setAdultCount(int adultCount) {
        this.adultCount = adultCount;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public int getRoomCount() {
        return roomCount;
    }

    public void setRoomCount(int roomCount) {
        this.roomCount = roomCount;
    }

    /**
     * Unboxes only after the null check, so a null column reads as not cancelled instead of
     * throwing.
     */
    public boolean isCancelled() {
        return cancelled != null && cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a Booking.
        if (o == null || getClass() != o.getClass()) return false;

        Booking booking = (Booking) o;

        // Null-safe comparison. Two bookings that both lack a provider id are equal, so a HashSet
        // keeps only one of them.
        return providerBookingId != null ? providerBookingId.equals(booking.providerBookingId) : booking.providerBookingId == null;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, keeping equal bookings in the same hash bucket. A
        // null id hashes to 0.
        return providerBookingId != null ? providerBookingId.hashCode() : 0;
    }
}
