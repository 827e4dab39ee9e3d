/*
 * Persists a hotel stay as an itinerary row that links one Hotel and one Booking through ORMLite
 * foreign columns. Every itinerary question is answered from the booking: the trip starts on the
 * check-in date, cancellation is read from the booking, and the stay is active while it is not
 * cancelled and its check-out date is after now. Equality and the hash code depend only on the
 * hotel and booking pair.
 */
package com.jalrono.mypnrlib.model.hotel;

import android.support.annotation.Keep;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.database.HotelItineraryDaoImpl;
import com.jalrono.mypnrlib.model.Itinerary;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "HotelItinerary", daoClass = HotelItineraryDaoImpl.class)
@Keep
public class HotelItinerary extends Itinerary {

    /**
     * foreignAutoCreate makes ORMLite insert a Hotel that has no id yet when this row is saved,
     * and foreignAutoRefresh loads the Hotel's fields when this row is read; the column may not be
     * null.
     */
    @DatabaseField(columnName = "hotelId", canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Hotel hotel;

    @DatabaseField(columnName = "bookingId", canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Booking booking;

    public Hotel getHotel() {
        return hotel;
    }

    public void setHotel(Hotel hotel) {
        this.hotel = hotel;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HotelItinerary that = (HotelItinerary) o;

        if (hotel != null ? !hotel.equals(that.hotel) : that.hotel != null) return false;
        return booking != null ? booking.equals(that.booking) : that.booking == null;

    }

    @Override
    public Date getTripStartDate() {
        return booking.getCheckInDate();
    }

    @Override
    public int hashCode() {
        // Hashes as 31 * hash(hotel) + hash(booking), using 0 for a null field, so two objects
        // that equals treats as equal also hash equally.
        int result = hotel != null ? hotel.hashCode() : 0;
        result = 31 * result + (booking != null ? booking.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isActive() {
        // A missing check-out date makes the stay inactive, and the date must be strictly after
        // the current time.
        return !isCanceled()
                && getBooking().getCheckOutDate() != null
                && getBooking().getCheckOutDate().after(DateUtils.now());
    }

    @Override
    public boolean isCanceled() {
        return getBooking().isCancelled();
    }
}
