/*
 * Sends check-in opening and check-in closing reminders for each segment of a booked flight.
 * needsHandling lets an itinerary through when it needs no user data, has notifications enabled,
 * is a booking, and has a segment whose scheduled departure falls in either check-in window.
 * handle then walks all segments and sends each reminder whose tracker is unsent and whose window
 * matches. It marks that tracker and saves the itinerary once at the end if anything changed.
 */
package com.jalrono.mypnrlib.handlers;

import android.content.Context;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.notification.CheckinTripNotification;
import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.jalrono.mypnrlib.model.notification.TripNotification;
import com.jalrono.mypnrlib.model.notification.TripNotificationEnum;
import com.jalrono.mypnrlib.model.notification.TripNotificationFactory;

import java.sql.SQLException;

public class CheckinTripNotificationHandler extends NotificationHandler<FlightItinerary> {

	public CheckinTripNotificationHandler(Context context) {
		super(context);
	}

	@Override
	public void handle(Context context, FlightItinerary t) {

		// needsHandling does not look at trackers, so it can return true for reminders already
		// sent. The per-tracker checks below prevent sending them again.
		if (needsHandling(t)) {
			boolean dbUpdated = false;
			for (FlightSegment segment : t.getSegments()) {

				// Trackers are keyed by the reminder enum's name and the flight number, giving one
				// open record and one close record per segment.
				NotificationTracker trackerOpen = t.getOrCreateNotifTracker(
						TripNotificationEnum.CHECKIN_OPEN_FLIGHT.name(),
						segment.getFlightNumber());

				if (!trackerOpen.isSent()
						&& DateUtils
								.isWithinSecondsRange(
										segment.getScheduledDeparture(),
										CheckinTripNotification.FLIGHT_CHECKIN_GAP,
										CheckinTripNotification.FLIGHT_CHECKIN_GAP_MIN)) {
					TripNotification notification = TripNotificationFactory
							.createNotification(CheckinTripNotification.class,
									context,
									t,
									TripNotificationEnum.CHECKIN_OPEN_FLIGHT);

					// The factory builds the notification for the whole itinerary, so the segment
					// is set before send to tie it to this leg.
					notification.setSegment(segment);
					notification.send();
					trackerOpen.setSent(true);
					trackerOpen.setFlightItinerary(t);
					dbUpdated = true;
				}

				NotificationTracker trackerClose = t.getOrCreateNotifTracker(
						TripNotificationEnum.CHECKIN_CLOSE_FLIGHT.name(),
						segment.getFlightNumber());

				if (!trackerClose.isSent()
						&& DateUtils
								.isWithinSecondsRange(
										segment.getScheduledDeparture(),
										CheckinTripNotification.FLIGHT_CHECKIN_CLOSE_GAP,
										CheckinTripNotification.FLIGHT_CHECKIN_CLOSE_GAP_MIN)) {
					TripNotification notification = TripNotificationFactory
							.createNotification(CheckinTripNotification.class,
									context,
									t,
									TripNotificationEnum.CHECKIN_CLOSE_FLIGHT);

					notification.setSegment(segment);
					notification.send();
					trackerClose.setSent(true);
					trackerClose.setFlightItinerary(t);
					dbUpdated = true;
				}
			}

			// One DAO update covers every tracker changed in the loop. A SQLException is only
			// printed and not rethrown, so the changed trackers are then not persisted.
			if (dbUpdated)
				try {
					OrmDatabaseHelper.getInstance(context)
							.getFlightItineraryDao().update(t);
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
	}

	@Override
	public boolean needsHandling(FlightItinerary flight) {
		boolean handling = false;

		if (!flight.requiresUserData() && flight.isNotify()
				&& FlightItinerary.Type.BOOKING == flight.getType()) {
			// The loop stops at the first segment in either window. The open and close windows use
			// different gap constants from CheckinTripNotification.
			for (FlightSegment segment : flight.getSegments()) {
				boolean open = DateUtils.isWithinSecondsRange(
						segment.getScheduledDeparture(),
						CheckinTripNotification.FLIGHT_CHECKIN_GAP,
						CheckinTripNotification.FLIGHT_CHECKIN_GAP_MIN);
				boolean close = DateUtils.isWithinSecondsRange(
						segment.getScheduledDeparture(),
						CheckinTripNotification.FLIGHT_CHECKIN_CLOSE_GAP,
						CheckinTripNotification.FLIGHT_CHECKIN_CLOSE_GAP_MIN);
				if (open || close) {
					handling = true;
					break;
				}
			}
		}
		return handling;
	}
}
