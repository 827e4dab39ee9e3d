/*
 * Represents one passenger of a flight itinerary, stored in the FlightPax table with a generated
 * id and a required foreign key to its FlightItinerary. BookingStatus maps one-letter status codes
 * to enum constants and display labels, and toJsonObject builds a hand-written JSON view of the
 * persisted fields. Equality and hashing use only the id and name.
 */
package com.jalrono.mypnrlib.model.flight;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "FlightPax")
public class FlightPax implements Serializable, Cloneable {

    //region Constants

    public static final String TAG = FlightPax.class.getSimpleName();

    /**
     * Each constant carries a one-letter code used by parseBookingStatus; toString gives a display
     * label instead of the constant name.
     */
    public static enum BookingStatus {

        CONFIRMED("P"),
        CANCELLED("Q"),
        REFUNDED("K"),
        FAILED("H"),
        PAYMENT_PENDING("Z"),
        PAYMENT_DONE_BOOKING_PENDING("F");

        private String name;

        BookingStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches codes ignoring case, so "p" and "P" both give CONFIRMED; unknown codes and null
         * return null.
         */
        public static BookingStatus parseBookingStatus(String name) {
            for (BookingStatus status : BookingStatus.values()) {
                if (status.getName().equalsIgnoreCase(name)) {
                    return status;
                }
            }
            return null;
        }

        /**
         * Display label for the UI; every constant has a case, so label is never null here.
         */
        @Override
        public String toString() {
            String label = null;
            switch (this) {
                case CONFIRMED:
                    label = "Confirmed";
                    break;
                case CANCELLED:
                    label = "Cancelled";
                    break;
                case REFUNDED:
                    label = "Refunded";
                    break;
                case FAILED:
                    label = "Failed";
                    break;
                case PAYMENT_PENDING:
                    label = "Payment Pending";
                    break;
                case PAYMENT_DONE_BOOKING_PENDING:
                    label  = "Booking Pending";
                    break;
            }

            return label;
        }
    }

    //endregion

    //region Variables

    /**
     * Id
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Name
     */
    @DatabaseField(columnName = "name",
            dataType = DataType.STRING,
            canBeNull = true)
    private String name;

    /**
     * Seat number
     */
    @DatabaseField(columnName = "seat",
            dataType = DataType.STRING,
            canBeNull = true)
    private String seat;

    /**
     * Meal
     */
    @DatabaseField(columnName = "meal",
            dataType = DataType.STRING,
            canBeNull = true)
    private String meal;

    /**
     * Booking status
     */
    @JsonIgnore
    private BookingStatus bookingStatus;

    /**
     * Back-reference stored in the itineraryId column; it is required and refreshed on load, and
     * Jackson ignores it because the itinerary already serializes its passengers, which would
     * otherwise loop.
     */
    @DatabaseField(columnName = "itineraryId",
            foreign = true,
            foreignAutoRefresh = true,
            canBeNull = false)
    @JsonIgnore
    private FlightItinerary flightItinerary;

    //endregion

    //region Constructor

    public FlightPax() {

    }

    //endregion

    //region Getter/Setter

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getMeal() {
        return meal;
    }

    public void setMeal(String meal) {
        this.meal = meal;
    }

    public BookingStatus getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(BookingStatus bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public FlightItinerary getFlightItinerary() {
        return flightItinerary;
    }

    public void setFlightItinerary(FlightItinerary flightItinerary) {
        this.flightItinerary = flightItinerary;
    }

    //endregion

    //region Override Methods

    @Override
    public String toString() {
        // Nulls print as the word null, e.g. "A-12C-null" when no meal is set.
        return getName() + "-" + getSeat() + "-" + getMeal();
    }

    @Override
    public FlightPax clone() throws CloneNotSupportedException {
        // Shallow copy through Object.clone, so the clone shares the same FlightItinerary
        // reference.
        return (FlightPax) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FlightPax pax = (FlightPax) o;

        // Only id and name take part in equality, so passengers that differ only in seat, meal or
        // status are equal.
        if (id != pax.id) return false;
        if (name != null ? !name.equals(pax.name) : pax.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash combines the same two fields as equals, using the usual 31 multiplier, which
        // keeps the two consistent.
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    //endregion

    public JSONObject toJsonObject() throws JSONException {
        // Built by hand rather than through Jackson, and leaves out bookingStatus and the
        // itinerary; org.json drops keys whose value is null.
        JSONObject paxJson = new JSONObject();
        paxJson.put("id", id);
        paxJson.put("name", name);
        paxJson.put("seat", seat);
        paxJson.put("meal", meal);
        return paxJson;
    }
}
