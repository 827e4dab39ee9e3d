/*
 * Sends one e-ticket notice per flight segment of a booked itinerary whose scheduled departure
 * falls within the FLIGHT_ETICKET_GAP window of now. needsHandling and handle run the same
 * per-segment test on a tracker keyed by flight number, so handle acts only when at least one
 * segment is due and not yet sent.
 */
package com.jalrono.mypnrlib.handlers;

import android.content.Context;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.notification.EticketTripNotification;
import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.jalrono.mypnrlib.model.notification.TripNotification;
import com.jalrono.mypnrlib.model.notification.TripNotificationEnum;
import com.jalrono.mypnrlib.model.notification.TripNotificationFactory;

import java.sql.SQLException;

public class EticketTripNotificationHandler extends NotificationHandler<FlightItinerary> {

    public EticketTripNotificationHandler(Context context) {
        super(context);
    }

    /**
     * Besides the segment scan, the trip must be a booking, need no more user data, have
     * notifications on and have a non-empty passenger list; the first due segment returns true.
     */
    @Override
    public boolean needsHandling(FlightItinerary trip) {
        if (FlightItinerary.Type.BOOKING == trip.getType()
                && !trip.requiresUserData()
                && trip.isNotify()
                && trip.getPassengers() != null
                && !trip.getPassengers().isEmpty()) {
            for (FlightSegment segment : trip.getSegments()) {
                NotificationTracker eticketFlightTracker = trip.getOrCreateNotifTracker(TripNotificationEnum.ETICKET_FLIGHT.name(), segment.getFlightNumber());
                if (!eticketFlightTracker.isSent() &&
                        DateUtils.isWithinSecondsOfNow(segment.getScheduledDeparture(), EticketTripNotification.FLIGHT_ETICKET_GAP)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void handle(Context context, FlightItinerary itinerary) {
        if (needsHandling(itinerary)) {
            // Set when any notice goes out, so the database is written once per call and only when
            // a tracker changed; for example, two due segments give two notices and one update.
            boolean updated = false;
            for (FlightSegment segment : itinerary.getSegments()) {
                NotificationTracker eticketFlightTracker = itinerary.getOrCreateNotifTracker(TripNotificationEnum.ETICKET_FLIGHT.name(), segment.getFlightNumber());
                if (!eticketFlightTracker.isSent() &&
                        DateUtils.isWithinSecondsOfNow(segment.getScheduledDeparture(), EticketTripNotification.FLIGHT_ETICKET_GAP)) {
                    updated = true;
                    TripNotification notification = TripNotificationFactory.createNotification(
                            EticketTripNotification.class, context, itinerary, TripNotificationEnum.ETICKET_FLIGHT);
                    notification.setSegment(segment);
                    notification.send();
                    // Trackers are keyed by flight number, so two segments with the same number
                    // share one flag and only the first of them gets a notice.
                    eticketFlightTracker.setSent(true);
                    eticketFlightTracker.setFlightItinerary(itinerary);
                }
            }
            if (updated) {
                try {
                    OrmDatabaseHelper.getInstance(context).getFlightItineraryDao().update(itinerary);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
