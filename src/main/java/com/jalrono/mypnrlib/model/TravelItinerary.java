/*
 * Base model for a booked trip identified by a PNR. It holds the SMS the trip came from, the
 * notification settings and a failure counter, and most of these are mapped to ORMLite columns.
 * Flight and train subclasses supply validity, user-data needs and journey dates through the
 * abstract methods, and the start date and default date string are derived from those.
 * Notification trackers live in an eagerly loaded foreign collection, and getOrCreateNotifTracker
 * looks them up or creates them by type and key. Equality and hashing use only the PNR and the
 * concrete class.
 */
package com.jalrono.mypnrlib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public abstract class TravelItinerary extends Itinerary {

    public static final String TRIP_INFO = "com.jalrono.mypnr.TRIP";

    private static final long serialVersionUID = 7368847481230922742L;

    /**
     * Indexed so rows can be queried by PNR. It is also the only input to equals and hashCode, so
     * it must be set before an instance is compared or put in a hash-based collection.
     */
    @DatabaseField(columnName = "pnr", index = true)
    protected String pnr;

    /**
     * Stored in the column named smsDate2, not smsDate, as a long of epoch milliseconds
     * (DATE_LONG).
     */
    @DatabaseField(columnName = "smsDate2", dataType = DataType.DATE_LONG)
    protected Date smsDate;

    @DatabaseField(columnName = "smsSender")
    protected String smsSender;

    @DatabaseField(columnName = "smsText")
    protected String smsText;

    /**
     * Indexed lookup key kept apart from the PNR; equals does not look at it.
     */
    @DatabaseField(columnName = "uniqueKey", index = true)
    protected String uniqueKey;
    
    /**
     * Starts as true for new objects, and the column definition also declares true as its default
     * value.
     */
    @DatabaseField(canBeNull = true, columnName = "notify", dataType = DataType.BOOLEAN, defaultValue = "true")
    protected boolean notify = true;
    
    @DatabaseField(canBeNull = true, columnName = "failureCount", dataType = DataType.INTEGER)
    protected int failureCount;

    /**
     * These two fields, like underUpdation and newTrip below, have no DatabaseField annotation, so
     * they are not stored in database columns.
     */
    protected String userPhone;
    protected String userEmail;
    
    @DatabaseField(canBeNull = true, columnName = "bookingWebsite", dataType = DataType.STRING)
    protected String bookingWebsite;

    /**
     * Is it under updation?
     **/
    protected boolean underUpdation;
    
    
    protected boolean newTrip;
    
    /**
     * Loaded eagerly with the row and left out of JSON by JsonIgnore. It starts as an empty
     * ArrayList, so getOrCreateNotifTracker can add to it before any load.
     */
    @JsonIgnore
    @ForeignCollectionField(eager = true)
    protected Collection<NotificationTracker> notifTrackers = new ArrayList<NotificationTracker>();

    public String getPnr() {
        return pnr;
    }

    public void setPnr(String pnr) {
        this.pnr = pnr;
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isUnderUpdation() {
        return underUpdation;
    }

    public void setUnderUpdation(boolean underUpdation) {
        this.underUpdation = underUpdation;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public Date getSmsDate() {
        return smsDate;
    }

    public void setSmsDate(Date smsDate) {
        this.smsDate = smsDate;
    }

    public String getSmsSender() {
        return smsSender;
    }

    public void setSmsSender(String smsSender) {
        this.smsSender = smsSender;
    }

    public String getBookingWebsite() {
        return bookingWebsite;
    }

    public void setBookingWebsite(String bookingWebsite) {
        this.bookingWebsite = bookingWebsite;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public boolean isNewTrip() {
        return newTrip;
    }

    public void setNewTrip(boolean newTrip) {
        this.newTrip = newTrip;
    }

    public Collection<NotificationTracker> getNotifTrackers() {
        return notifTrackers;
    }

    public void setNotifTrackers(Collection<NotificationTracker> notifTrackers) {
        this.notifTrackers = notifTrackers;
    }

    /**
     * build TripSms object
     */
    public TripSMS buildTripSMS() {
        // Copies the three SMS fields into a fresh TripSMS with no id. The constructor takes the
        // time before the sender.
        return new TripSMS(smsText, smsDate, smsSender);
    }

    public abstract boolean requiresUserData();
    
    public abstract boolean isValid();
    
    @Deprecated
    public abstract Date getJourneyDate();

    public abstract String getJourneyDateStr(String pattern);

    /**
     * An enum representing the type of trip
     * 
     */
    @Deprecated
    public enum TripType {
        TRAIN, FLIGHT
    }

    /**
     * Does a linear search for a tracker whose type and unique key both match, so type and key
     * must not be null because equals is called on them. If none matches, a new tracker is bound
     * to this trip through the flight or train setter, depending on the runtime subclass. It is
     * then added to the collection and returned, so a second call with the same pair returns that
     * same object.
     */
    public NotificationTracker getOrCreateNotifTracker(String type, String key) {
        for (NotificationTracker notifTracker : getNotifTrackers()) {
            if (type.equals(notifTracker.getType())
                    && key.equals(notifTracker.getUniqueKey())) {
                return notifTracker;
            }
        }

        NotificationTracker newTracker = new NotificationTracker();
        newTracker.setType(type);
        newTracker.setUniqueKey(key);
        // A subclass that is neither a flight nor a train itinerary gets a tracker with no parent
        // trip set.
        if (this instanceof FlightItinerary) {
            newTracker.setFlightItinerary((FlightItinerary) this);
        } else if (this instanceof TrainItinerary) {
            newTracker.setTrainItinerary((TrainItinerary) this);
        }
        getNotifTrackers().add(newTracker);
        return newTracker;
    }
    


    /**
     * Delegates to the deprecated getJourneyDate, so subclasses define the start date through that
     * method.
     */
    @Override
    public Date getTripStartDate() {
        return getJourneyDate();
    }
    
    /**
     * Passes the fixed pattern dd MMM, HH:mm to the subclass formatter.
     */
    public String getJourneyDateStr() {
        return getJourneyDateStr("dd MMM, HH:mm");
    }
    
    @Override
    public String toString() {

        // Includes the inherited typeVersion, creationDate and lastUpdated. notifTrackers,
        // underUpdation and newTrip are left out.
        StringBuilder res = new StringBuilder();
        res.append("type=").append(getClass().getSimpleName());
        res.append(", typeVersion=").append(typeVersion);
        res.append(", creationDate=").append(creationDate);
        res.append(", pnr=").append(pnr);
        res.append(", uniqueKey=").append(uniqueKey);
        res.append(", lastUpdated=").append(lastUpdated);      
        res.append(", smsDate=").append(smsDate);
        res.append(", smsSender=").append(smsSender);
        res.append(", smsText=").append(smsText);
        res.append(", notify=").append(notify);
        res.append(", failureCount=").append(failureCount);
        res.append(", userPhone=").append(userPhone);
        res.append(", userEmail=").append(userEmail);
        res.append(", bookingWebsite=").append(bookingWebsite);
        return res.toString();
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so a flight itinerary and a train itinerary with the same PNR
        // are never equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TravelItinerary that = (TravelItinerary) o;
        return this.pnr.equals(that.pnr);
    }

    @Override
    public int hashCode() {
        return pnr.hashCode();
    }

}
