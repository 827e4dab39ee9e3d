/*
 * Carries one passenger's journey details to send for a confirmation prediction. All four values
 * are plain strings set as given, and nothing here parses or checks their format.
 */
package com.jalrono.mypnrlib.pnrprediction.model;

import java.io.Serializable;

/**
 * One passenger of a prediction request: travel date ("dd-MM-yyyy"), class, current and booking
 * status.
 */
public class PnrPredictionRequestItem implements Serializable {

    private static final long serialVersionUID = -2093484716525069312L;
    /**
     * The travel date is a string, so callers must format it as "dd-MM-yyyy" before setting it; a
     * Date is not converted.
     */
    private String travelDate;
    private String bookingClass;
    private String currentStatus;
    private String bookingStatus;

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    public String getBookingClass() {
        return bookingClass;
    }

    public void setBookingClass(String bookingClass) {
        this.bookingClass = bookingClass;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    @Override
    public String toString() {
        // Unset fields appear as 'null' inside the quotes, which keeps them distinguishable from
        // empty strings only by that text.
        return "PnrPredictionRequestItem{" +
                "travelDate='" + travelDate + '\'' +
                ", bookingClass='" + bookingClass + '\'' +
                ", currentStatus='" + currentStatus + '\'' +
                ", bookingStatus='" + bookingStatus + '\'' +
                '}';
    }
}
