/*
 * Maps one flight leg to a database row through ORMLite annotations and to JSON through Jackson
 * names, then derives display values from the raw fields. Each end of the leg has scheduled,
 * estimated and actual times. getUpdatedDepart and getUpdatedArrive pick the best known one, and
 * the time strings, delay checks and tracking window are all built from those picks, measured
 * against the scheduled times. Times are formatted in the departure or arrival timezone column.
 * paxList lives only in memory, while the parent itinerary is a required foreign key that ORMLite
 * refreshes when it loads a segment.
 */
package com.jalrono.mypnrlib.model.flight;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.StringUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One leg of a flight itinerary, stored in the FlightSegment table and loaded eagerly with its
 * itinerary. Dates are kept as epoch milliseconds in the "2" columns the version 2 upgrade added.
 * Segments sort by scheduled departure, those without one first.
 */
@DatabaseTable(tableName = "FlightSegment")
public class FlightSegment implements Serializable, Comparable<FlightSegment> {

    //region Constants

    private static final long serialVersionUID = 5167321871034566470L;
    public static final String TAG = FlightSegment.class.getSimpleName();

    //endregion

    //region Variables

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Segment PNR; the sync reads it as "segmentPNR".
     */
    @JsonProperty("segmentPNR")
    @DatabaseField(columnName = "pnr", dataType = DataType.STRING, canBeNull = true)
    private String pnr;

    @DatabaseField(columnName = "origin", dataType = DataType.STRING, canBeNull = true)
    private String origin;

    @DatabaseField(columnName = "destination", dataType = DataType.STRING, canBeNull = true)
    private String destination;

    @DatabaseField(columnName = "departAirportCode", dataType = DataType.STRING, canBeNull = true)
    private String departAirportCode;

    @DatabaseField(columnName = "departAirport", dataType = DataType.STRING, canBeNull = true)
    private String departAirport;

    @DatabaseField(columnName = "departureTerminal", dataType = DataType.STRING, canBeNull = true)
    private String departureTerminal;

    /**
     * Olson id such as "Asia/Kolkata"; times are shown in it.
     */
    @DatabaseField(columnName = "departTimezone", dataType = DataType.STRING, canBeNull = true)
    private String departTimezone;

    @DatabaseField(columnName = "arriveAirportCode", dataType = DataType.STRING, canBeNull = true)
    private String arriveAirportCode;

    @DatabaseField(columnName = "arriveAirport", dataType = DataType.STRING, canBeNull = true)
    private String arriveAirport;

    @DatabaseField(columnName = "arrivalTerminal", dataType = DataType.STRING, canBeNull = true)
    private String arrivalTerminal;

    @DatabaseField(columnName = "arriveTimezone", dataType = DataType.STRING, canBeNull = true)
    private String arriveTimezone;

    @DatabaseField(columnName = "airlineName", dataType = DataType.STRING, canBeNull = true)
    private String airlineName;

    @DatabaseField(columnName = "airlineCode", dataType = DataType.STRING, canBeNull = true)
    private String airlineCode;

    @DatabaseField(columnName = "flightNumber", dataType = DataType.STRING, canBeNull = true)
    private String flightNumber;

    @DatabaseField(columnName = "aircraft", dataType = DataType.STRING, canBeNull = true)
    private String aircraft;

    @DatabaseField(columnName = "airlinePhone", dataType = DataType.STRING, canBeNull = true)
    private String airlinePhone;

    /**
     * The scheduled times are the baseline for delays, sorting, isValid and the tracking window.
     * The estimated and actual times only override them for display and delay amounts.
     */
    @DatabaseField(columnName = "scheduledDeparture2", dataType = DataType.DATE_LONG, canBeNull = true)
    private Date scheduledDeparture;

    @DatabaseField(columnName = "scheduledArrival2", dataType = DataType.DATE_LONG, canBeNull = true)
    private Date scheduledArrival;

    /**
     * Second choice in getUpdatedDepart/getUpdatedArrive: used when no actual time is known and
     * preferred over the schedule.
     */
    @DatabaseField(columnName = "estimatedDeparture2", dataType = DataType.DATE_LONG, canBeNull = true)
    private Date estimatedDeparture;

    @DatabaseField(columnName = "estimatedArrival2", dataType = DataType.DATE_LONG, canBeNull = true)
    private Date estimatedArrival;

    /**
     * First choice in getUpdatedDepart/getUpdatedArrive: once set, it hides both the estimate and
     * the schedule.
     */
    @DatabaseField(columnName = "actualDeparture2", dataType = DataType.DATE_LONG, canBeNull = true)
    private Date actualDeparture;

    @DatabaseField(columnName = "actualArrival2", dataType = DataType.DATE_LONG, canBeNull = true)
    private Date actualArrival;

    @DatabaseField(columnName = "checkinUrl", dataType = DataType.STRING, canBeNull = true)
    private String checkinUrl;

    @DatabaseField(columnName = "bookingClass", dataType = DataType.STRING, canBeNull = true)
    private String bookingClass;

    /**
     * Stored as INTEGER_OBJ, so null (stop count unknown) stays distinct from 0 (non-stop).
     */
    @DatabaseField(columnName = "stops", dataType = DataType.INTEGER_OBJ, canBeNull = true)
    private Integer stops;

    /**
     * Delay in minutes, as the status API reports it.
     */
    @DatabaseField(columnName = "delay", dataType = DataType.INTEGER, canBeNull = true)
    private int delay;

    /**
     * Null until the status API has been asked; the sync reads it as "isDelayInfoAvailable".
     */
    @JsonProperty("isDelayInfoAvailable")
    @DatabaseField(columnName = "delayInfoAvailable", dataType = DataType.BOOLEAN_OBJ, canBeNull = true)
    private Boolean delayInfoAvailable;

    /**
     * Set once the status API has overwritten the static fields (terminals, airports, airline).
     */
    @DatabaseField(columnName = "updated", dataType = DataType.BOOLEAN, canBeNull = true)
    private boolean updated;

    /**
     * Has no getter and is read only through getFlightStatus, which maps it with
     * FlightStatus.getStatus.
     */
    @DatabaseField(columnName = "flightStatusCode", dataType = DataType.STRING, canBeNull = true)
    private String flightStatusCode;

    /**
     * Per-segment passengers of a retrieved booking; not stored.
     */
    private List<FlightPax> paxList;

    /**
     * Left out of JSON, so the itinerary and its segments do not recurse.
     */
    @JsonIgnore
    @DatabaseField(columnName = "itineraryId", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private FlightItinerary flightItinerary;

    //endregion

    //region Constructor

    public FlightSegment() {

    }

    //endregion

    //region Getter/Setter

    public int getId() {
        // 0 until ORMLite creates the row and assigns the generated id.
        return id;
    }

    public String getPnr() {
        return pnr;
    }

    public void setPnr(String pnr) {
        this.pnr = pnr;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDepartAirportCode() {
        return departAirportCode;
    }

    public void setDepartAirportCode(String departAirportCode) {
        this.departAirportCode = departAirportCode;
    }

    public String getDepartAirport() {
        return departAirport;
    }

    public void setDepartAirport(String departAirport) {
        this.departAirport = departAirport;
    }

    public String getDepartureTerminal() {
        return departureTerminal;
    }

    public void setDepartureTerminal(String departureTerminal) {
        this.departureTerminal = departureTerminal;
    }

    public String getDepartTimezone() {
        return departTimezone;
    }

    public void setDepartTimezone(String departTimezone) {
        this.departTimezone = departTimezone;
    }

    public String getArriveAirportCode() {
        return arriveAirportCode;
    }

    public void setArriveAirportCode(String arriveAirportCode) {
        this.arriveAirportCode = arriveAirportCode;
    }

    public String getArriveAirport() {
        return arriveAirport;
    }

    public void setArriveAirport(String arriveAirport) {
        this.arriveAirport = arriveAirport;
    }

    public String getArrivalTerminal() {
        return arrivalTerminal;
    }

    public void setArrivalTerminal(String arrivalTerminal) {
        this.arrivalTerminal = arrivalTerminal;
    }

    public String getArriveTimezone() {
        return arriveTimezone;
    }

    public void setArriveTimezone(String arriveTimezone) {
        this.arriveTimezone = arriveTimezone;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getAircraft() {
        return aircraft;
    }

    public void setAircraft(String aircraft) {
        this.aircraft = aircraft;
    }

    public String getAirlinePhone() {
        return airlinePhone;
    }

    public void setAirlinePhone(String airlinePhone) {
        this.airlinePhone = airlinePhone;
    }

    public Date getScheduledDeparture() {
        return scheduledDeparture;
    }

    public void setScheduledDeparture(Date scheduledDeparture) {
        this.scheduledDeparture = scheduledDeparture;
    }

    public Date getScheduledArrival() {
        return scheduledArrival;
    }

    public void setScheduledArrival(Date scheduledArrival) {
        this.scheduledArrival = scheduledArrival;
    }

    public Date getEstimatedDeparture() {
        return estimatedDeparture;
    }

    public void setEstimatedDeparture(Date estimatedDeparture) {
        this.estimatedDeparture = estimatedDeparture;
    }

    public Date getEstimatedArrival() {
        return estimatedArrival;
    }

    public void setEstimatedArrival(Date estimatedArrival) {
        this.estimatedArrival = estimatedArrival;
    }

    public Date getActualDeparture() {
        return actualDeparture;
    }

    public void setActualDeparture(Date actualDeparture) {
        this.actualDeparture = actualDeparture;
    }

    public Date getActualArrival() {
        return actualArrival;
    }

    public void setActualArrival(Date actualArrival) {
        this.actualArrival = actualArrival;
    }

    public String getCheckinUrl() {
        return checkinUrl;
    }

    public void setCheckinUrl(String checkinUrl) {
        this.checkinUrl = checkinUrl;
    }

    public String getBookingClass() {
        return bookingClass;
    }

    public void setBookingClass(String bookingClass) {
        this.bookingClass = bookingClass;
    }

    public Integer getStops() {
        return stops;
    }

    public void setStops(Integer stops) {
        this.stops = stops;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Returns the boxed value, so a caller testing it directly in a condition must handle null
     * first; unboxing null throws NullPointerException.
     */
    public Boolean isDelayInfoAvailable() {
        return delayInfoAvailable;
    }

    public void setDelayInfoAvailable(Boolean delayInfoAvailable) {
        this.delayInfoAvailable = delayInfoAvailable;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setFlightStatusCode(String flightStatusCode) {
        this.flightStatusCode = flightStatusCode;
    }

    /**
     * Not a database column, so a segment loaded by ORMLite carries whatever the no-arg
     * constructor left, which is null.
     */
    public List<FlightPax> getPaxList() {
        return paxList;
    }

    public void setPaxList(List<FlightPax> paxList) {
        this.paxList = paxList;
    }

    /**
     * foreignAutoRefresh makes ORMLite load the full itinerary row whenever this segment is
     * queried, not just its id.
     */
    public FlightItinerary getFlightItinerary() {
        return flightItinerary;
    }

    public void setFlightItinerary(FlightItinerary flightItinerary) {
        this.flightItinerary = flightItinerary;
    }

    //endregion

    //region Manipulator Methods

    /**
     * Null while no status code is stored.
     */
    public FlightStatus getFlightStatus() {
        return flightStatusCode == null ? null : FlightStatus.getStatus(flightStatusCode);
    }

    /**
     * Best known departure: actual, else estimated, else scheduled.
     */
    public Date getUpdatedDepart() {
        // Example: with actual null, estimated 11:05 and scheduled 10:00, the result is 11:05. It
        // is null only when all three times are null.
        return actualDeparture != null ? actualDeparture
                : estimatedDeparture != null ? estimatedDeparture : scheduledDeparture;
    }

    /**
     * Best known arrival: actual, else estimated, else scheduled.
     */
    public Date getUpdatedArrive() {
        return actualArrival != null ? actualArrival
                : estimatedArrival != null ? estimatedArrival : scheduledArrival;
    }

    /**
     * Departure time as "HH:mm" in the departure timezone, or "" when unknown.
     */
    public String getDepartTime() {
        // Calls getUpdatedDepart twice; both calls see the same fields, so the null check covers
        // the formatted value.
        return getUpdatedDepart() == null ? "" : DateUtils.formatDate(getUpdatedDepart(), "HH:mm", departTimezone);
    }

    /**
     * Arrival time as "HH:mm" in the arrival timezone. When it lands on another local day than it
     * left, the day difference follows after one space, e.g. "06:10 (+1)". "" when unknown.
     */
    public String getArriveTime() {
        // Unlike getDepartTime, the best known arrival is read once and reused for both the time
        // text and the day offset.
        Date arrive = getUpdatedArrive();
        if (arrive == null) {
            return "";
        }
        String time = DateUtils.formatDate(arrive, "HH:mm", arriveTimezone);
        Date depart = getUpdatedDepart();
        // Without a known departure there is nothing to compare days with, so the bare "HH:mm" is
        // returned.
        if (depart != null) {
            // Example: leaving at 23:30 local and landing at 06:10 local the next calendar day
            // gives local day numbers N and N+1, so days = 1. A westbound leg that lands on the
            // previous local day gives -1.
            long days = localDay(arrive, arriveTimezone) - localDay(depart, departTimezone);
            if (days != 0) {
                // A positive offset gets an explicit "+", while a negative one already prints its
                // own minus sign, e.g. "(-1)". A zero offset adds nothing.
                time += " (" + (days > 0 ? "+" : "") + days + ")";
            }
        }
        return time;
    }

    /**
     * Turns an instant into a whole-day index in the given zone. It shifts the epoch millis by
     * that zone's offset at that instant, which includes daylight saving, then divides by the day
     * length. Example: 20:00 UTC in a +05:30 zone is 01:30 local the next day, so the index is one
     * more than the UTC day. A null or empty id falls back to the device zone, and
     * java.util.TimeZone turns an unknown id into GMT.
     */
    private static long localDay(Date date, String timeZone) {
        TimeZone zone = StringUtils.isNotEmpty(timeZone) ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
        return (date.getTime() + zone.getOffset(date.getTime())) / DateUtils.MILLIS_PER_DAY;
    }

    /**
     * Only a best known departure strictly after the schedule counts.
     */
    public boolean isDepartureDelayed() {
        // When scheduledDeparture is set, getUpdatedDepart can never be null because it falls back
        // to it, so the call after && cannot throw. An equal or earlier best known time is not a
        // delay.
        return scheduledDeparture != null && getUpdatedDepart().after(scheduledDeparture);
    }

    /**
     * Best known minus scheduled departure, e.g. "1 hr 5 mins"; null unless delayed.
     */
    public String getDepartDelay() {
        // Example: scheduled 10:00 and estimated 11:05 pass 3,900,000 ms (65 minutes) to
        // formatDurationMillis.
        return isDepartureDelayed()
                ? DateUtils.formatDurationMillis(getUpdatedDepart().getTime() - scheduledDeparture.getTime()) : null;
    }

    /**
     * Arrival counterpart of isDepartureDelayed. A null schedule means not delayed, and only a
     * best known arrival strictly later counts.
     */
    public boolean isArrivalDelayed() {
        return scheduledArrival != null && getUpdatedArrive().after(scheduledArrival);
    }

    /**
     * Null unless isArrivalDelayed. The difference is positive whenever it is formatted.
     */
    public String getArriveDelay() {
        return isArrivalDelayed()
                ? DateUtils.formatDurationMillis(getUpdatedArrive().getTime() - scheduledArrival.getTime()) : null;
    }

    /**
     * Live status is worth fetching from one day before the scheduled departure until the best
     * known arrival.
     */
    public boolean isTrackingRequired() {
        // Both bounds are strict and use one "now". Example: for a departure scheduled at 10:00
        // tomorrow, tracking starts just after 10:00 today and ends at the best known arrival, so
        // a later estimate or actual arrival extends the window.
        Date now = DateUtils.now();
        return scheduledDeparture != null && getUpdatedArrive() != null
                && now.after(new Date(scheduledDeparture.getTime() - DateUtils.MILLIS_PER_DAY))
                && now.before(getUpdatedArrive());
    }

    /**
     * A segment needs both scheduled times.
     */
    public boolean isValid() {
        // Segments missing either scheduled time have no baseline for delays or tracking;
        // getArriveTime still works from estimates.
        return scheduledDeparture != null && scheduledArrival != null;
    }

    @Override
    public int compareTo(FlightSegment another) {
        // Keeps the ordering total when schedules are missing, so Collections.sort does not throw
        // on them.
        if (scheduledDeparture == null || another.scheduledDeparture == null) {
            // At least one side is null here, so == is true only when both are null (result 0).
            // Otherwise the null side sorts first.
            return scheduledDeparture == another.scheduledDeparture ? 0 : scheduledDeparture == null ? -1 : 1;
        }
        // Date.compareTo orders by epoch millis, so the zone columns play no part in sorting.
        return scheduledDeparture.compareTo(another.scheduledDeparture);
    }

    @Override
    public String toString() {
        // Null fields print as "null". The dates use Date.toString, which renders in the device
        // default zone, not the segment's zones.
        return airlineCode + " " + flightNumber + " " + departAirportCode + "-" + arriveAirportCode
                + " " + scheduledDeparture + " - " + scheduledArrival;
    }

    //endregion
}
