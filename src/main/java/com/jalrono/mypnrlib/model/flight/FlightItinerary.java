/*
 * Models one flight itinerary, either a booking or a tracked flight, stored through ORMLite with
 * its passengers and segments loaded eagerly as foreign collections and serialized to JSON by
 * Jackson. Most behaviour is derived from the segment collection in its iteration order:
 * getCurrentTripSegment picks the segment in progress or next, and that feeds getJourneyDate,
 * requiresUserData and the fallback date string. isReturn and the largest scheduled gap between
 * consecutive segments split the trip into onward and return parts for getJourneyDateStr. isValid
 * and isActive both consult requiresUserData, and getType decides which completeness rules apply.
 */
package com.jalrono.mypnrlib.model.flight;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.ObjectMapperHolder;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.database.FlightItineraryDaoImpl;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(daoClass = FlightItineraryDaoImpl.class,
        tableName = "FlightItinerary")
public class FlightItinerary extends TravelItinerary {

    //region Constants

    private static final long serialVersionUID = -4281609730860312313L;
    public static final String TAG = FlightItinerary.class.getSimpleName();

    /**
     * Never stored; getType derives it on each call, and requiresUserData demands an airline code
     * and scheduled times only for BOOKING.
     */
    public enum Type {
        BOOKING, TRACKING
    }

    //endregion

    //region Variables

    /**
     * firstName of booker
     */
    @DatabaseField(columnName = "firstName",
            dataType = DataType.STRING,
            canBeNull = true)
    private String firstName;

    /**
     * lastName of booker
     */
    @DatabaseField(columnName = "lastName",
            dataType = DataType.STRING,
            canBeNull = true)
    private String lastName;

    /**
     * Email of booker
     */
    @DatabaseField(columnName = "email",
            dataType = DataType.STRING,
            canBeNull = true)
    private String email;

    /**
     * Provider id
     */
    @DatabaseField(columnName = "providerId",
            dataType = DataType.INTEGER_OBJ,
            canBeNull = true)
    private Integer providerId;

    /**
     * Booking class
     */
    @JsonIgnore
    private String bookingClass;

    /**
     * Provider phone no
     */
    @JsonProperty("providerPhoneNo")
    @DatabaseField(columnName = "providerPhone",
            dataType = DataType.STRING,
            canBeNull = true)
    private String providerPhone;

    /**
     * Passenger list
     */
    @ForeignCollectionField(eager = true)
    private Collection<FlightPax> passengers = new ArrayList<>();

    /**
     * Flight segments
     */
    @ForeignCollectionField(eager = true)
    private Collection<FlightSegment> segments = new ArrayList<>();

    /**
     * Kept as a nullable Boolean so an unknown state can be persisted; isCanceled treats null the
     * same as false.
     */
    @DatabaseField(columnName = "cancelled",
            canBeNull = true)
    @JsonProperty("cancelled")
    private Boolean cancelled;

    //endregion

    //region Constructor

    public FlightItinerary() {

    }

    //endregion

    //region Getter/Setter

    public Collection<FlightPax> getPassengers() {
        return passengers;
    }

    public void setPassengers(Collection<FlightPax> passengers) {
        this.passengers = passengers;
    }

    public Collection<FlightSegment> getSegments() {
        return segments;
    }

    /**
     * Replacing this collection changes every derived result, since the current segment, return
     * split, journey date and activity are all recomputed from it on each call.
     */
    public void setSegments(Collection<FlightSegment> segments) {
        this.segments = segments;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getProviderId() {
        return providerId;
    }

    public void setProviderId(Integer providerId) {
        this.providerId = providerId;
    }

    /**
     * bookingClass has no database column and is ignored by Jackson, so it lives only in memory
     * for the life of this object.
     */
    public String getBookingClass() {
        return bookingClass;
    }

    public void setBookingClass(String bookingClass) {
        this.bookingClass = bookingClass;
    }

    /**
     * Stored in column providerPhone but read and written in JSON as providerPhoneNo.
     */
    public String getProviderPhone() {
        return providerPhone;
    }

    public void setProviderPhone(String providerPhone) {
        this.providerPhone = providerPhone;
    }

    //endregion

    //region Manipulator Methods

    /**
     * Get current trip segment
     *
     * @return flight segment
     */
    @JsonIgnore
    public FlightSegment getCurrentTripSegment() {
        // Segments are scanned in collection order and the first one that still has a future
        // updated arrival or departure wins; a null collection returns null straight away.
        if (getSegments() != null) {
            for (FlightSegment flightSegment : getSegments()) {
                // Arrival is checked before departure, so a flight that has taken off but not
                // landed is still the current one.
                if (flightSegment.getUpdatedArrive() != null &&
                        flightSegment.getUpdatedArrive().after(DateUtils.now())) {
                    return flightSegment;
                }

                if (flightSegment.getUpdatedDepart() != null &&
                        flightSegment.getUpdatedDepart().after(DateUtils.now())) {
                    return flightSegment;
                }
            }
        } else {
            return null;
        }
        // When every segment lies in the past the first segment is used, so a finished trip keeps
        // a journey date; an empty collection gives null.
        if (getSegments() != null && getSegments().size() > 0) {
            return getSegments().iterator().next();
        }
        return null;
    }

    /**
     * Is international
     *
     * @return international
     */
    public boolean isInternational() {
        // A segment counts as international when either of its non-empty timezones differs,
        // ignoring case, from Asia/Kolkata; segments without timezones add nothing, and an empty
        // list yields false.
        boolean international = false;
        for (FlightSegment segment : getSegments()) {
            if (StringUtils.isNotEmpty(segment.getDepartTimezone())) {
                international |= !"Asia/Kolkata".equalsIgnoreCase(segment.getDepartTimezone());
            }

            if (StringUtils.isNotEmpty(segment.getArriveTimezone())) {
                international |= !"Asia/Kolkata".equalsIgnoreCase(segment.getArriveTimezone());
            }

        }
        return international;
    }

    /**
     * Get journey date str
     *
     * @param formatString format string
     * @return date str
     */
    @JsonIgnore
    @Override
    public String getJourneyDateStr(String formatString) {
        // With complete data the onward trip, or the whole round trip, is shown as a date span. A
        // span whose ends fall on the same day collapses to a single date.
        if (!requiresUserData()) {
            // Onward is the whole trip for one-way itineraries and only the part up to the longest
            // layover for return ones, so firstInOnward and lastInOnward bracket the outbound
            // journey.
            List<FlightSegment> onwardSegments = getOnwardSegments();
            FlightSegment firstInOnward = null;
            FlightSegment lastInOnward = null;
            if (onwardSegments != null && onwardSegments.size() > 0) {
                firstInOnward = onwardSegments.get(0);
                lastInOnward = onwardSegments.get(onwardSegments.size() - 1);
            }
            if (firstInOnward != null || lastInOnward != null) {
                // For a return trip the span runs from the first onward departure to the arrival
                // of the last return segment, covering the whole round trip.
                if (isReturn()) {
                    // show return date
                    List<FlightSegment> returnSegments = getReturnSegments();
                    if (returnSegments != null) {
                        // Both ends are reduced to yyyyMMdd text, so a trip that departs and
                        // returns on the same calendar day collapses to one date instead of a
                        // span.
                        if (DateUtils.formatWithPattern(firstInOnward.getUpdatedDepart(), "yyyyMMdd").equals(DateUtils.formatWithPattern(returnSegments.get(returnSegments.size() - 1).getUpdatedArrive(), "yyyyMMdd"))) {
                            // The single date prefers the first segment's departure zone, then the
                            // last return segment's departure zone, and otherwise formats without
                            // a zone.
                            return StringUtils.isNotEmpty(firstInOnward.getDepartTimezone())
                                    ? DateUtils.formatDate(firstInOnward.getUpdatedDepart(), formatString, firstInOnward.getDepartTimezone())
                                    : StringUtils.isNotEmpty(returnSegments.get(returnSegments.size() - 1).getDepartTimezone())
                                    ? DateUtils.formatDate(firstInOnward.getUpdatedDepart(), formatString, returnSegments.get(returnSegments.size() - 1).getDepartTimezone())
                                    : DateUtils.formatWithPattern(firstInOnward.getUpdatedDepart(), formatString);
                        } else if (StringUtils.isNotEmpty(firstInOnward.getDepartTimezone())
                                && StringUtils.isNotEmpty(returnSegments.get(returnSegments.size() - 1).getDepartTimezone())) {
                            // Each end is formatted in its own zone, the departure in the origin's
                            // zone and the arrival in the destination's zone.
                            return DateUtils.formatDate(firstInOnward.getUpdatedDepart(), formatString, firstInOnward.getDepartTimezone())
                                    + " - "
                                    + DateUtils.formatDate(returnSegments.get(returnSegments.size() - 1).getUpdatedArrive(), formatString, returnSegments.get(returnSegments.size() - 1).getArriveTimezone());
                        } else if (StringUtils.isNotEmpty(firstInOnward.getDepartTimezone())) {
                            // Only the start has a timezone here, so the end of the span is
                            // formatted without one.
                            return DateUtils.formatDate(firstInOnward.getUpdatedDepart(), formatString, firstInOnward.getDepartTimezone())
                                    + " - "
                                    + DateUtils.formatWithPattern(returnSegments.get(returnSegments.size() - 1).getUpdatedDepart(), formatString);
                        } else if (StringUtils.isNotEmpty(returnSegments.get(returnSegments.size() - 1).getArriveTimezone())) {
                            // Only the end has a timezone here, so the start is formatted without
                            // one.
                            return DateUtils.formatWithPattern(firstInOnward.getUpdatedDepart(), formatString)
                                    + " - "
                                    + DateUtils.formatDate(returnSegments.get(returnSegments.size() - 1).getUpdatedArrive(), formatString, returnSegments.get(returnSegments.size() - 1).getArriveTimezone());
                        } else {
                            return DateUtils.formatWithPattern(firstInOnward.getUpdatedDepart(), formatString)
                                    + " - "
                                    + DateUtils.formatWithPattern(returnSegments.get(returnSegments.size() - 1).getUpdatedArrive(), formatString);
                        }
                    }
                    return null;
                } else {
                    // show first entry and last entry date if not same
                    if (DateUtils.formatWithPattern(firstInOnward.getUpdatedDepart(), "yyyyMMdd").equals(DateUtils.formatWithPattern(lastInOnward.getUpdatedArrive(), "yyyyMMdd"))) {
                        // Same-day one-way trips show a single date, preferring the first
                        // segment's departure zone, then the last segment's departure zone.
                        return StringUtils.isNotEmpty(firstInOnward.getDepartTimezone())
                                ? DateUtils.formatDate(firstInOnward.getUpdatedDepart(), formatString, firstInOnward.getDepartTimezone())
                                : StringUtils.isNotEmpty(lastInOnward.getDepartTimezone())
                                ? DateUtils.formatDate(firstInOnward.getUpdatedDepart(), formatString, lastInOnward.getDepartTimezone())
                                : DateUtils.formatWithPattern(firstInOnward.getUpdatedDepart(), formatString);
                    } else if (StringUtils.isNotEmpty(firstInOnward.getDepartTimezone())
                            && StringUtils.isNotEmpty(lastInOnward.getArriveTimezone())) {
                        // Example: the first leg departs on day 5 and the last leg arrives on day
                        // 6, so the result is the two formatted dates joined by " - ", each in its
                        // own zone.
                        return DateUtils.formatDate(firstInOnward.getUpdatedDepart(), formatString, firstInOnward.getDepartTimezone())
                                + " - "
                                + DateUtils.formatDate(lastInOnward.getUpdatedArrive(), formatString, lastInOnward.getArriveTimezone());
                    } else if (StringUtils.isNotEmpty(firstInOnward.getDepartTimezone())) {
                        return DateUtils.formatDate(firstInOnward.getUpdatedDepart(), formatString, firstInOnward.getDepartTimezone())
                                + " - "
                                + DateUtils.formatWithPattern(lastInOnward.getUpdatedDepart(), formatString);
                    } else if (StringUtils.isNotEmpty(lastInOnward.getArriveTimezone())) {
                        return DateUtils.formatWithPattern(firstInOnward.getUpdatedDepart(), formatString)
                                + " - "
                                + DateUtils.formatDate(lastInOnward.getUpdatedArrive(), formatString, lastInOnward.getArriveTimezone());
                    } else {
                        return DateUtils.formatWithPattern(firstInOnward.getUpdatedDepart(), formatString)
                                + " - "
                                + DateUtils.formatWithPattern(lastInOnward.getUpdatedArrive(), formatString);
                    }
                }
            }
            // No onward segments means there is nothing to format.
            return null;
        } else {
            // With incomplete data only the current segment's departure is shown, in its departure
            // zone when one is known.
            FlightSegment currentSegment = getCurrentTripSegment();
            if (currentSegment != null) {
                return StringUtils.isNotEmpty(currentSegment.getDepartTimezone())
                        ? DateUtils.formatDate(currentSegment.getUpdatedDepart(), formatString, currentSegment.getDepartTimezone())
                        : DateUtils.formatWithPattern(currentSegment.getUpdatedDepart(), formatString);
            }
            return null;
        }
    }

    /**
     * Will be true if PNR doesn't have all information required.
     *
     * @return requiresUserdata
     */
    @Override
    public boolean requiresUserData() {

        // Returns true only when there are no segments at all, or for a BOOKING whose current
        // segment lacks an airline code or a scheduled departure or arrival; a missing journey
        // date or a TRACKING itinerary never requires data.
        FlightSegment currentSegment = getCurrentTripSegment();

        if (currentSegment != null) {
            if (getJourneyDate() != null) {
                if (Type.BOOKING == getType()) {
                    return StringUtils.isEmpty(currentSegment.getAirlineCode()) ||
                            currentSegment.getScheduledDeparture() == null ||
                            currentSegment.getScheduledArrival() == null;
                } else if (Type.TRACKING == getType()) {
                    return false;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Is return?
     *
     * @return return
     */
    public boolean isReturn() {
        // A trip is a return when the first segment's departure airport equals the last segment's
        // arrival airport, e.g. DEL to BOM then BOM to DEL; a missing first departure code makes
        // it one-way.
        List<FlightSegment> totalSegments = new ArrayList<>(getSegments());
        if (totalSegments.get(0).getDepartAirportCode() != null) {
            return totalSegments.get(0).getDepartAirportCode()
                    .equals(totalSegments.get(totalSegments.size() - 1).getArriveAirportCode());
        }
        return false;
    }

    /**
     * Get onward segments
     *
     * @return flight segments
     */
    @JsonIgnore
    public List<FlightSegment> getOnwardSegments() {
        // Works on a copy of the segments, so the returned sublist is a view of that copy and not
        // of the stored collection.
        List<FlightSegment> totalSegments = new ArrayList<>(getSegments());
        List<FlightSegment> onwardSegments = totalSegments;

        if (isReturn()) {
            // Maps each layover length in milliseconds, the next segment's scheduled departure
            // minus this segment's scheduled arrival, to the segment before it; equal gaps
            // overwrite, so the later one is kept.
            TreeMap<Long, FlightSegment> gap = new TreeMap<>();
            FlightSegment lastSegment = null;
            for (FlightSegment segment : totalSegments) {
                if (lastSegment != null) {
                    gap.put(segment.getScheduledDeparture().getTime() - lastSegment.getScheduledArrival().getTime(), lastSegment);
                }
                lastSegment = segment;
            }

            // The largest key marks the turnaround: e.g. gaps of 2 hours and 3 days put the split
            // after the segment preceding the 3-day gap, and that segment ends the onward list.
            onwardSegments = onwardSegments.subList(0, onwardSegments.indexOf(gap.lastEntry().getValue()) + 1);
        }
        return onwardSegments;
    }

    /**
     * Get return segments
     *
     * @return flight segments
     */
    @JsonIgnore
    public List<FlightSegment> getReturnSegments() {
        // One-way trips have no return part and get null rather than an empty list.
        if (!isReturn()) {
            return null;
        }
        List<FlightSegment> onwardSegments = getOnwardSegments();
        List<FlightSegment> returnSegments = new ArrayList<>(getSegments());
        // Everything after the last onward segment is the return leg; its position is found with
        // indexOf, so it relies on FlightSegment's equals.
        returnSegments = returnSegments.subList(returnSegments.indexOf(onwardSegments.get(onwardSegments.size() - 1)) + 1, returnSegments.size());

        return returnSegments;
    }

    /**
     * Is valid
     *
     * @return valid
     */
    @Override
    public boolean isValid() {

        // If it requires additional data, return false
        if (requiresUserData()) return false;

        // Invalid when user data is still required, when there are no segments, or when any single
        // segment reports itself invalid.
        if (getSegments() != null && !getSegments().isEmpty()) {
            for (FlightSegment segment : getSegments()) {
                if (!segment.isValid()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Is active
     *
     * @return active
     */
    @Override
    public boolean isActive() {

        // Cancelled itineraries are never active, whatever their times.
        if (isCanceled()) {
            return false;
        }

        // Active means some segment still lies ahead: with incomplete data the scheduled departure
        // is compared to now, otherwise the scheduled arrival, so a flight in the air stays active
        // until it lands.
        for (FlightSegment segment : getSegments()) {
            if (requiresUserData()) {
                if (segment.getScheduledDeparture() != null
                        && segment.getScheduledDeparture().after(DateUtils.now())) {
                    return true;
                }
            } else {
                if (segment.getScheduledArrival() != null
                        && segment.getScheduledArrival().after(DateUtils.now())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get flight segment
     *
     * @param flightId id
     * @return flight segment
     */
    public FlightSegment getSegment(int flightId) {
        // Linear search by database id that returns the first match, or null when none matches.
        FlightSegment result = null;
        for (FlightSegment segment : getSegments()) {
            if (segment.getId() == flightId) {
                result = segment;
                break;
            }
        }
        return result;
    }



    @Override
    public String toString() {
        try {
            // Appends the booker fields, then each passenger and each segment followed by "|",
            // e.g. "pax=A-12C-VEG|B-12D-null|".
            StringBuilder str = new StringBuilder(super.toString());
            str.append(", ").append("firstName=" + firstName + ", lastName=" + lastName + ", email=" + email);

            if (getPassengers() != null) {
                String pax = "";
                for (FlightPax flightPax : getPassengers()) {
                    pax = pax + flightPax.toString() + "|";
                }
                str.append(", pax=" + pax);
            }

            if (getSegments() != null) {
                String segments = "";
                for (FlightSegment flightSegment : getSegments()) {
                    segments = segments + flightSegment.toString() + "|";
                }
                str.append(", segments=" + segments);
            }
            return str.toString();
        } catch (Exception e) {
            // Any failure while building the text is reported to Crashlytics, and the PNR alone is
            // returned instead of throwing.
            Crashlytics.logException(e);
        }
        return getPnr();
    }

    //endregion

    @Override
    public Date getJourneyDate() {
        // Departure time of the current segment, so it moves forward as legs complete; null when
        // there are no segments.
        return getCurrentTripSegment() != null ? getCurrentTripSegment().getUpdatedDepart() : null;
    }

    public Type getType() {
        // Items created through IXIBOOK are always bookings; otherwise the PNR length decides,
        // e.g. a six-character code is a booking and a ten-character one is tracking.
        if (Itinerary.CreationSource.IXIBOOK == getCreationSource()) {
            return Type.BOOKING;
        } else if (pnr.length() <= 6) {
            return Type.BOOKING;
        } else {
            return Type.TRACKING;
        }
    }

    @Override
    public boolean isCanceled() {
        // Null counts as not cancelled.
        return this.cancelled != null && this.cancelled;
    }

    /**
     * Set cancelled
     *
     * @param cancelled cancelled
     */
    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Get booking id
     *
     * @return booking id
     */
    @JsonIgnore
    public String getBookingId() {
        // The booking id is another name for the PNR and is hidden from JSON.
        return this.pnr;
    }

    /**
     * Set booking id
     *
     * @param bookingId booking id
     */
    @JsonIgnore
    public void setBookingId(String bookingId) {
        this.pnr = bookingId;
    }

    /**
     * To json object
     *
     * @return jsonobject
     * @throws JSONException json exceptions
     */
    @JsonIgnore
    @Override
    public JSONObject toJsonObject() throws JSONException {
        try {
            // Serializes through the shared Jackson mapper, then reparses the text into an
            // org.json object so that extra keys can be added.
            String jsonStr = ObjectMapperHolder.getMapper().writeValueAsString(this);
            JSONObject jsonObject = new JSONObject(jsonStr);
            // type marks the itinerary kind, and subType carries getType, either BOOKING or
            // TRACKING.
            jsonObject.put("type", "FLIGHT");
            jsonObject.put("subType", getType());
            return jsonObject;
        } catch (JsonProcessingException e) {
            // Jackson failures are rethrown as JSONException carrying only the message, so callers
            // handle a single exception type.
            throw new JSONException(e.getMessage());
        }
    }

}
