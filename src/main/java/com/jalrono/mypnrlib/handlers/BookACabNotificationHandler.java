/*
 * Decides whether to post cab-booking notifications for a train or flight itinerary, and sends
 * them. needsHandling filters itineraries. handle then applies a rolling daily cap kept in the
 * default shared preferences and checks each departure and arrival time against a remotely
 * configured window. It also asks CabAppHelper whether cabs serve that station or airport, and
 * sends through CabNotificationHelper. Each sent notification marks a per-event
 * NotificationTracker and saves the itinerary, so later calls skip that event.
 * saveNotificationData updates the counters read by the daily cap and by the pre-install limit in
 * needsHandling.
 */
package com.jalrono.mypnrlib.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.mypnrlib.cab.CabAppHelper;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.notification.CabNotificationHelper;
import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.util.Date;

public class BookACabNotificationHandler extends NotificationHandler<TravelItinerary> {

    public static final String TAG = BookACabNotificationHandler.class.getSimpleName();

    //Number of notifications sent while the cabs app is not installed. Once it reaches the limit, no more are sent,
    //so that the user is not flooded with notifications.
    public static final String KEY_CAB_NOTIFICATON_COUNT_BEFORE_INSTALL = "cabNotificationCountBeforeInstall";

    /**
     * This key serves both as the remote config key for the daily limit and as the preferences key
     * for the current count.
     */
    private static final String KEY_COUNT_CAB_NOTIFICATION_IN_ONE_DAY = "countCabNotificationInOneDay";

    /**
     * The four interval keys hold millisecond values in remote config. handle divides them by 1000
     * and uses the results as seconds.
     */
    private static final String KEY_INTERVAL_CAB_NOTIFICATION_FLIGHT_MIN = "minIntervalForCabFlightNotification";

    private static final String KEY_INTERVAL_CAB_NOTIFICATION_FLIGHT_MAX = "maxIntervalForCabFlightNotification";

    private static final String KEY_INTERVAL_CAB_NOTIFICATION_TRAIN_MAX = "maxIntervalForCabTrainNotification";

    private static final String KEY_INTERVAL_CAB_NOTIFICATION_TRAIN_MIN = "minIntervalForCabTrainNotification";

    /**
     * Holds the time of the first notification in the current 24-hour window, not of the latest
     * one. saveNotificationData writes it only when the count passed in is zero.
     */
    private static final String KEY_LAST_CAB_NOTIFICATION_TIME = "KEY_LAST_CAB_NOTIFICATION_TIME";

    /**
     * These four names key the NotificationTracker entries, one per kind of event. Flights pair
     * them with the flight number and trains with the PNR.
     */
    public static final String CAB_NOTIFICATION_FLIGHT_DEPARTURE = "CAB_NOTIFICATION_FLIGHT_DEPARTURE";

    public static final String CAB_NOTIFICATION_FLIGHT_ARRIVAL = "CAB_NOTIFICATION_FLIGHT_ARRIVAL";

    public static final String CAB_NOTIFICATION_TRAIN_DEPARTURE = "CAB_NOTIFICATION_TRAIN_DEPARTURE";

    public static final String CAB_NOTIFICATION_TRAIN_ARRIVAL = "CAB_NOTIFICATION_TRAIN_ARRIVAL";

    public BookACabNotificationHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(Context context, TravelItinerary travelItinerary) {
        if (needsHandling(travelItinerary)) {

            try {
                // The daily limit comes from remote config and is 2 when unset.
                int maxNotificationForOnDay = RemoteConfig.getInteger(KEY_COUNT_CAB_NOTIFICATION_IN_ONE_DAY, Integer.valueOf(2));

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                long lastCabNotificationTime = sharedPreferences.getLong(KEY_LAST_CAB_NOTIFICATION_TIME, 0);
                int notificationCountForTheDay = sharedPreferences.getInt(KEY_COUNT_CAB_NOTIFICATION_IN_ONE_DAY, 0);
                // The window restarts 24 hours after its first notification, not at midnight.
                // Example: a first notification at 08:00 and a second at 15:00 fill a limit of 2.
                // A call the next day at 07:00 is still blocked, while one at 08:01 resets the
                // count. With no stored time the default 0 makes the difference exceed a day, so
                // the first call starts with a zero count.
                if (System.currentTimeMillis() - lastCabNotificationTime > DateUtils.MILLIS_PER_DAY) {
                    //New day, therefore new notification count for the day
                    sharedPreferences.edit().putInt(KEY_COUNT_CAB_NOTIFICATION_IN_ONE_DAY, 0).commit();
                    notificationCountForTheDay = 0;
                }

                // The limit is checked again before each send below, because the count rises
                // during this call.
                if (notificationCountForTheDay < maxNotificationForOnDay) {

                    if (travelItinerary instanceof FlightItinerary) {
                        // Flight defaults are 12 hours for the max and 3 hours for the min,
                        // converted from milliseconds to seconds (43200000 / 1000 = 43200,
                        // 10800000 / 1000 = 10800).
                        long maxIntervalForFlightNotification = RemoteConfig.getLong(KEY_INTERVAL_CAB_NOTIFICATION_FLIGHT_MAX, Long.valueOf(43200000L)) / 1000l;
                        long minIntervalForFlightNotification = RemoteConfig.getLong(KEY_INTERVAL_CAB_NOTIFICATION_FLIGHT_MIN, Long.valueOf(10800000L)) / 1000l;

                        FlightItinerary flightItinerary = (FlightItinerary) travelItinerary;

                        // Each segment can produce a departure and an arrival notification,
                        // tracked under its flight number. A multi-leg trip may therefore produce
                        // several notifications in one call until the daily limit stops it.
                        for (FlightSegment flightSegment : flightItinerary.getSegments()) {

                            NotificationTracker cabNotificationTrackerForDeparture = flightItinerary.getOrCreateNotifTracker(CAB_NOTIFICATION_FLIGHT_DEPARTURE, flightSegment.getFlightNumber());

                            if (!cabNotificationTrackerForDeparture.isSent() && notificationCountForTheDay < maxNotificationForOnDay && DateUtils.isWithinSecondsRange(flightSegment.getUpdatedDepart(), maxIntervalForFlightNotification, minIntervalForFlightNotification)) {
                                // A notification goes out only where cabs are available at that
                                // airport. Otherwise the tracker stays unsent and a later call
                                // checks again.
                                if (CabAppHelper.newInstance().isCabAvailable(getContext(), TravelItinerary.TripType.FLIGHT, flightSegment.getDepartAirportCode())) {
                                    CabNotificationHelper cabNotification = new CabNotificationHelper(getContext());
                                    cabNotification.sendNotification(TravelItinerary.TripType.FLIGHT, flightSegment.getDepartAirportCode(), flightSegment.getOrigin(), flightItinerary.getPnr(), true);
                                    JalronoTracker.getInstance().trackEvent(context, "Notification", "book_cab_notification_issued", "destination_code", "station: " + flightSegment.getArriveAirportCode());
                                    // Passes the count from before this send, which
                                    // saveNotificationData stores plus one. The post-increment
                                    // keeps the local count in step for the checks that follow.
                                    saveNotificationData(sharedPreferences, notificationCountForTheDay++);

                                    // Marking and saving the tracker right after the send is what
                                    // stops a later run from repeating this event. The tracker is
                                    // linked back to the itinerary before the DAO update persists
                                    // it.
                                    cabNotificationTrackerForDeparture.setSent(true);
                                    cabNotificationTrackerForDeparture.setFlightItinerary(flightItinerary);
                                    OrmDatabaseHelper.getInstance(context).getFlightItineraryDao().update(flightItinerary);
                                }

                            }
                            // The arrival airport follows the same flow, whether or not the
                            // departure notification was sent.
                            NotificationTracker cabNotificationTrackerForArrival = flightItinerary.getOrCreateNotifTracker(CAB_NOTIFICATION_FLIGHT_ARRIVAL, flightSegment.getFlightNumber());
                            if (!cabNotificationTrackerForArrival.isSent() && notificationCountForTheDay < maxNotificationForOnDay && DateUtils.isWithinSecondsRange(flightSegment.getUpdatedArrive(), maxIntervalForFlightNotification, minIntervalForFlightNotification)) {
                                if (CabAppHelper.newInstance().isCabAvailable(getContext(), TravelItinerary.TripType.FLIGHT, flightSegment.getArriveAirportCode())) {
                                    CabNotificationHelper cabNotification = new CabNotificationHelper(getContext());
                                    cabNotification.sendNotification(TravelItinerary.TripType.FLIGHT, flightSegment.getArriveAirportCode(), flightSegment.getDestination(), flightItinerary.getPnr(), false);
                                    JalronoTracker.getInstance().trackEvent(context, "Notification", "book_cab_notification_issued", "destination_code", "station: " + flightSegment.getArriveAirportCode());
                                    saveNotificationData(sharedPreferences, notificationCountForTheDay++);

                                    cabNotificationTrackerForArrival.setSent(true);
                                    cabNotificationTrackerForArrival.setFlightItinerary(flightItinerary);
                                    OrmDatabaseHelper.getInstance(context).getFlightItineraryDao().update(flightItinerary);
                                }
                            }
                        }
                    } else if (travelItinerary instanceof TrainItinerary) {
                        // Trains use a 6-hour default max and the same 3-hour default min
                        // (21600000 / 1000 = 21600 seconds).
                        long maxIntervalForTrainNotification = RemoteConfig.getLong(KEY_INTERVAL_CAB_NOTIFICATION_TRAIN_MAX, Long.valueOf(21600000L)) / 1000l;
                        long minIntervalForTrainNotification = RemoteConfig.getLong(KEY_INTERVAL_CAB_NOTIFICATION_TRAIN_MIN, Long.valueOf(10800000L)) / 1000l;

                        TrainItinerary trainItinerary = (TrainItinerary) travelItinerary;

                        Date boardingDate = trainItinerary.getUpdatedBoardTime();
                        Date deboardingDate = trainItinerary.getUpdatedDeboardTime();

                        // A train itinerary has one boarding event and one deboarding event, so
                        // both trackers are keyed by PNR rather than per leg.
                        NotificationTracker cabNotificationTrackerForTrain = trainItinerary.getOrCreateNotifTracker(CAB_NOTIFICATION_TRAIN_DEPARTURE, trainItinerary.getPnr());
                        if (!cabNotificationTrackerForTrain.isSent() && notificationCountForTheDay < maxNotificationForOnDay && DateUtils.isWithinSecondsRange(boardingDate, maxIntervalForTrainNotification, minIntervalForTrainNotification)) {
                            if (CabAppHelper.newInstance().isCabAvailable(getContext(), TravelItinerary.TripType.TRAIN, trainItinerary.getBoardingStationCode())) {
                                CabNotificationHelper cabNotification = new CabNotificationHelper(context);
                                cabNotification.sendNotification(TravelItinerary.TripType.TRAIN, trainItinerary.getBoardingStationCode(), trainItinerary.getBoardingStationName(), trainItinerary.getPnr(), true);
                                JalronoTracker.getInstance().trackEvent(context, "Notification", "book_cab_notification_issued", "destination_code", "station: " + trainItinerary.getBoardingStationCode());
                                saveNotificationData(sharedPreferences, notificationCountForTheDay++);

                                cabNotificationTrackerForTrain.setSent(true);
                                cabNotificationTrackerForTrain.setTrainItinerary(trainItinerary);
                                OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().update(trainItinerary);
                            }
                        }
                        NotificationTracker cabNotificationTrackerForDeboarding = trainItinerary.getOrCreateNotifTracker(CAB_NOTIFICATION_TRAIN_ARRIVAL, trainItinerary.getPnr());

                        // Deboarding is skipped when the itinerary has no deboarding time.
                        if (!cabNotificationTrackerForDeboarding.isSent() && notificationCountForTheDay < maxNotificationForOnDay && deboardingDate != null && DateUtils.isWithinSecondsRange(deboardingDate, maxIntervalForTrainNotification, minIntervalForTrainNotification)) {
                            if (CabAppHelper.newInstance().isCabAvailable(getContext(), TravelItinerary.TripType.TRAIN, trainItinerary.getDeboardingStationCode())) {
                                CabNotificationHelper cabNotification = new CabNotificationHelper(context);
                                cabNotification.sendNotification(TravelItinerary.TripType.TRAIN, trainItinerary.getDeboardingStationCode(), trainItinerary.getDeboardingStationName(), trainItinerary.getPnr(), false);
                                JalronoTracker.getInstance().trackEvent(context, "Notification", "book_cab_notification_issued", "destination_code", "station: " + trainItinerary.getBoardingStationCode());
                                saveNotificationData(sharedPreferences, notificationCountForTheDay++);

                                cabNotificationTrackerForDeboarding.setSent(true);
                                cabNotificationTrackerForDeboarding.setTrainItinerary(trainItinerary);
                                OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().update(trainItinerary);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from config, preferences, helpers or the DAO ends the run and is
                // only logged. Steps after the failing one are not carried out in this call.
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Expects the count from before the current notification. Example: at count 0 it records now
     * as the window start and stores 1; at count 1 it keeps the start time and stores 2. While the
     * cabs app is not installed it also raises the pre-install counter that needsHandling caps at
     * 2. Each write is committed synchronously.
     */
    private void saveNotificationData(SharedPreferences sharedPreferences, int notificationCountForTheDay) {
        if (notificationCountForTheDay == 0) {
            sharedPreferences.edit().putLong(KEY_LAST_CAB_NOTIFICATION_TIME, System.currentTimeMillis()).commit();
        }
        if (!AppInfo.isPackageInstalled(getContext(), "com.jalrono.cabs")) {
            sharedPreferences
                    .edit()
                    .putInt(KEY_CAB_NOTIFICATON_COUNT_BEFORE_INSTALL,
                            sharedPreferences.getInt(KEY_CAB_NOTIFICATON_COUNT_BEFORE_INSTALL, 0) + 1).commit();
        }

        sharedPreferences
                .edit()
                .putInt(KEY_COUNT_CAB_NOTIFICATION_IN_ONE_DAY,
                        notificationCountForTheDay + 1).commit();
    }

    @Override
    public boolean needsHandling(TravelItinerary travelItinerary) {
        // Once two notifications have gone out without the cabs app installed, no itinerary is
        // handled until the app is installed. This class never resets that counter.
        if (!AppInfo.isPackageInstalled(getContext(), "com.jalrono.cabs")) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            int cabNotificationSentBeforeInstall = sharedPreferences.getInt(KEY_CAB_NOTIFICATON_COUNT_BEFORE_INSTALL, 0);
            if (cabNotificationSentBeforeInstall >= 2) {
                return false;
            }
        }
        // Trains qualify unless they are canceled. Flights qualify only when they are bookings
        // that need no further user data. Every other itinerary type is rejected.
        if (travelItinerary.isValid()) {
            if (travelItinerary instanceof TrainItinerary && !travelItinerary.isCanceled()) {
                return true;
            } else if (travelItinerary instanceof FlightItinerary && (FlightItinerary.Type.BOOKING == ((FlightItinerary) travelItinerary).getType())) {
                return !travelItinerary.requiresUserData();
            }
        }
        return false;
    }
}
