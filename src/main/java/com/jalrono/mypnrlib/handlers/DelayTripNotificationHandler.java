/*
 * Decides whether to send train and flight delay or on-time notices for one itinerary, then saves
 * the refreshed trip. handle first checks needsHandling. For trains it then reads a live station
 * status; for flights it refreshes the itinerary through FlightPNRStatusHelper and compares new
 * delay values with the row stored before the refresh. Per-PNR notification trackers record which
 * one-off notices have gone out. Each branch updates the itinerary row so those flags and the
 * fresh times are kept, and every exception inside handle is logged to Crashlytics and swallowed.
 */
package com.jalrono.mypnrlib.handlers;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.http.FlightPNRStatusHelper;
import com.jalrono.mypnrlib.http.LiveTrainStatusSeeker;
import com.jalrono.mypnrlib.http.TrainPNRStatusHelper;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.UpcomingStationStatus;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.notification.DelayTripNotification;
import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.jalrono.mypnrlib.model.notification.TripNotification;
import com.jalrono.mypnrlib.model.notification.TripNotificationEnum;
import com.jalrono.mypnrlib.model.notification.TripNotificationFactory;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

public class DelayTripNotificationHandler extends NotificationHandler<TravelItinerary> {

    public DelayTripNotificationHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(Context context, TravelItinerary itinerary) {
        try {
            if (needsHandling(itinerary)) {

                if (itinerary instanceof TrainItinerary) {
                    TrainItinerary trainItinerary = (TrainItinerary) itinerary;
                    UpcomingStationStatus trainStatus = LiveTrainStatusSeeker.getTrainStatus(trainItinerary);

                    // This is read before updateTripDelay writes a board time, so it is true only
                    // when no earlier run stored one, and that is the run on which the on-time
                    // notice can go out.
                    boolean isAvailabilityConfirmed = trainItinerary.getBoardTime() == null ? true : false;

                    // Trackers are looked up by notification type name and PNR. The delayed-train
                    // tracker is marked only in the on-time branch below, not when a plain delay
                    // notice is sent.
                    NotificationTracker scheduledTrainTracker = itinerary.getOrCreateNotifTracker(TripNotificationEnum.SCHEDULED_TRAIN.name(), itinerary.getPnr());
                    NotificationTracker delayedTrainTracker = itinerary.getOrCreateNotifTracker(TripNotificationEnum.DELAY_TRAIN.name(), itinerary.getPnr());

                    // LiveStatus not found
                    if (trainStatus == null && !scheduledTrainTracker.isSent()) {
                        // With no live status, the scheduled-train notice goes out once per
                        // tracker; the sent flag is linked to the itinerary and written with its
                        // row, so later runs skip it.
                        TripNotification notification = TripNotificationFactory.createNotification(
                                DelayTripNotification.class, context, itinerary, TripNotificationEnum.SCHEDULED_TRAIN);
                        notification.send();
                        scheduledTrainTracker.setSent(true);
                        scheduledTrainTracker.setTrainItinerary(trainItinerary);
                        OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().update(trainItinerary);
                    }

                    // Live Status found
                    if (trainStatus != null) {
                        // Compared before updateTripDelay writes the live delay into the board
                        // time that the comparison reads; no board time yet means no earlier delay.
                        boolean delayChanged = trainItinerary.getBoardTime() != null && trainStatus.hasDelayChanged(trainItinerary);
                        trainStatus.updateTripDelay(trainItinerary);
                        NotificationTracker onTimeTrainTracker = itinerary.getOrCreateNotifTracker(TripNotificationEnum.ONTIME_TRAIN.name(), itinerary.getPnr());

                        // A delay notice goes out on every run where the train is late at the
                        // boarding station and hasDelayChanged reported a change; nothing records
                        // it, so each further change gives another notice.
                        if (!trainItinerary.isCanceled() && trainStatus.isDelayed(trainItinerary.getBoardingStationCode()) && delayChanged) {
                            TripNotification notification = TripNotificationFactory.createNotification(
                                    DelayTripNotification.class, context, itinerary, TripNotificationEnum.DELAY_TRAIN);
                            notification.send();

                        } else if (isAvailabilityConfirmed && !trainItinerary.isCanceled() && !onTimeTrainTracker.isSent()) {
                            TripNotification notification = TripNotificationFactory.createNotification(DelayTripNotification.class, context, itinerary, TripNotificationEnum.ONTIME_TRAIN);
                            // The on-time tracker is marked sent even when the notice is swapped
                            // for a delay notice below, so this branch runs at most once per PNR.
                            onTimeTrainTracker.setSent(true);
                            onTimeTrainTracker.setTrainItinerary(trainItinerary);

                            // If the train is already late on this first pass, the delay notice
                            // replaces the on-time one and only the replacement is sent.
                            if (trainStatus.isDelayed(trainItinerary.getBoardingStationCode())) {
                                notification = TripNotificationFactory.createNotification(DelayTripNotification.class, context, itinerary, TripNotificationEnum.DELAY_TRAIN);
                                delayedTrainTracker.setSent(true);
                                delayedTrainTracker.setTrainItinerary(trainItinerary);
                            }

                            notification.send();
                        }
                        // This runs whenever a status was found, so the board time written by
                        // updateTripDelay and any tracker flags are saved even when no notice went
                        // out.
                        OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().update(trainItinerary);
                    }
                } else if (itinerary instanceof FlightItinerary) {
                    FlightItinerary flightItinerary = (FlightItinerary) itinerary;
                    // The stored row, read before updateFlightStatus refreshes and saves the
                    // itinerary, is the baseline its delays are compared against.
                    FlightItinerary storedFlightTrip = OrmDatabaseHelper.getInstance(context).getFlightItineraryDao().queryForId(itinerary.getId());
                    FlightPNRStatusHelper.updateFlightStatus(flightItinerary);

                    // Segments come from the refreshed itinerary and are matched to stored ones by
                    // id; the stored segment's delay-info flag decides whether a segment is
                    // checked at all.
                    for (FlightSegment segment : flightItinerary.getSegments()) {
                        FlightSegment flightSegment = storedFlightTrip.getSegment(segment.getId());
                        if (flightSegment == null) {
                            // A refreshed segment with no stored match is reported with the stored
                            // PNR and trip text and gets no notice.
                            Crashlytics.setString("PNR", storedFlightTrip.getPnr());
                            Crashlytics.setString("TRIP", storedFlightTrip.toString());
                            Crashlytics.logException(new Exception("Error in Flight Trip, has no segments!"));
                        } else if (flightSegment.isDelayInfoAvailable() != null && flightSegment.isDelayInfoAvailable()) {

                            NotificationTracker onTimeFlightTracker = itinerary.getOrCreateNotifTracker(TripNotificationEnum.ONTIME_FLIGHT.name(), itinerary.getPnr());
                            NotificationTracker delayFlightTracker = itinerary.getOrCreateNotifTracker(TripNotificationEnum.DELAY_FLIGHT.name(), itinerary.getPnr());

                            if (DateUtils.isWithinSecondsOfNow(segment.getScheduledDeparture(), DelayTripNotification.FLIGHT_DELAY_GAP)) {
                                // A delay notice needs a new nonzero total delay, or a departure
                                // or arrival delay that differs from the stored one. For example,
                                // stored 0 and refreshed 20 qualifies, while 20 and 20 with
                                // unchanged departure and arrival delays falls through to the
                                // once-only on-time notice.
                                if ((segment.getDelay() > 0 && segment.getDelay() != flightSegment.getDelay())
                                        || (segment.isDepartureDelayed() && !segment.getDepartDelay().equals(flightSegment.getDepartDelay()))
                                        || (segment.isArrivalDelayed() && !segment.getArriveDelay().equals(flightSegment.getArriveDelay()))) {
                                    TripNotification notification = TripNotificationFactory.createNotification(DelayTripNotification.class, context, itinerary, TripNotificationEnum.DELAY_FLIGHT);
                                    notification.setSegment(segment);
                                    notification.send();
                                    // The delay tracker is set but never checked here, so each
                                    // later change sends another delay notice.
                                    delayFlightTracker.setSent(true);
                                    delayFlightTracker.setFlightItinerary(flightItinerary);
                                } else if (!onTimeFlightTracker.isSent()) {
                                    TripNotification notification = TripNotificationFactory.createNotification(DelayTripNotification.class, context, itinerary, TripNotificationEnum.ONTIME_FLIGHT);
                                    notification.setSegment(segment);
                                    notification.send();
                                    onTimeFlightTracker.setSent(true);
                                    onTimeFlightTracker.setFlightItinerary(flightItinerary);
                                }
                            }
                        }
                    }

                    // Written once after the loop, so the refreshed segments and any tracker flags
                    // set above land in a single update.
                    OrmDatabaseHelper.getInstance(context).getFlightItineraryDao().update(flightItinerary);
                }
            }
        } catch (Exception e) {
            // Swallowing the exception lets handleChain move on to the later handlers when any
            // step for this trip throws.
            Crashlytics.logException(e);
        }
    }

    /**
     * Trains qualify while the journey date is ahead, notifications are on, the trip is not
     * canceled and the journey date is within the TRAIN_DELAY_CHECK window of now. Flights qualify
     * when no user data is still needed, the journey date is ahead, notifications are on and some
     * segment departs within the FLIGHT_DELAY_GAP window, which handle checks again per segment.
     * Any other type returns false.
     */
    @Override
    public boolean needsHandling(TravelItinerary itinerary) {
        if (itinerary instanceof TrainItinerary) {
            TrainItinerary trainItinerary = (TrainItinerary) itinerary;
            return trainItinerary.getJourneyDate().after(DateUtils.now())
                    && trainItinerary.isNotify()
                    && !trainItinerary.isCanceled()
                    && DateUtils.isWithinSecondsOfNow(trainItinerary.getJourneyDate(), TrainPNRStatusHelper.TRAIN_DELAY_CHECK);
        } else if(itinerary instanceof FlightItinerary) {
            FlightItinerary flightTrip = (FlightItinerary) itinerary;
            if (!itinerary.requiresUserData()
                    && flightTrip.getJourneyDate().after(DateUtils.now())
                    && flightTrip.isNotify()) {
                for (FlightSegment segment : flightTrip.getSegments()) {
                    if (DateUtils.isWithinSecondsOfNow(segment.getScheduledDeparture(), DelayTripNotification.FLIGHT_DELAY_GAP))
                        return true;
                }
            }
        }
        return false;
    }

}
