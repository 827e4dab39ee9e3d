/*
 * Schedules and fires one-time cab booking prompts for a flight or train trip by broadcasting to
 * the separately installed cabs app. setupTrigger picks one relevant trip, works out from the
 * current time which leg the trip is near, computes when to act and registers a wake-up alarm that
 * delivers the itinerary and trigger type to OnAlarmReceiver. launchOneTapBooking is the firing
 * side: it rechecks the app and the remote flag, confirms the trip still exists and sends the
 * broadcast. Both sides read a per-PNR NotificationTracker named after the trigger type, so once a
 * trigger is marked sent, neither side acts on it again.
 */
package com.jalrono.mypnrlib.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.service.OnAlarmReceiver;

import java.sql.SQLException;
import java.util.Date;

public class OneTapCabBookingHelper {

    public static final String TAG = OneTapCabBookingHelper.class.getSimpleName();

    /**
     * getTriggerType chooses DROP and RETURN_DROP before a departure and PICK_UP and RETURN_PICKUP
     * around an arrival; the RETURN values are only produced for return flights.
     */
    public enum TriggerType {
        DROP, PICK_UP, RETURN_DROP, RETURN_PICKUP
    }

    /**
     * Does nothing unless the cabs app is installed and the remote flag, read with a default of
     * true, is on. Itineraries that are neither flights nor trains are ignored.
     */
    public static void launchOneTapBooking(Context context, TravelItinerary travelItinerary,
            TriggerType triggerType) {

        if (!AppInfo.isPackageInstalled(context, "com.jalrono.cabs")) {
            return;
        }

        if (!RemoteConfig.getBoolean("one_tap_cab_booking_enabled", true)) {
            return;
        }

        if (travelItinerary instanceof FlightItinerary) {
            launchOneTapBookingForAirport(context, (FlightItinerary) travelItinerary, triggerType);
        } else if (travelItinerary instanceof TrainItinerary) {
            launchOneTapBookingForStation(context, (TrainItinerary) travelItinerary, triggerType);
        }
    }

    private static void launchOneTapBookingForAirport(Context context, FlightItinerary flightItinerary,
            TriggerType triggerType) {

        // Every exception in this method, including one from an empty segment list, is swallowed,
        // so a failure before the tracker is saved leaves it unsent.
        try {
            // The row is re-read by PNR, skipping soft-deleted rows, so a trip removed after the
            // caller got this object is not acted on; the queried row serves only as this
            // existence check.
            FlightItinerary fItinerary = OrmDatabaseHelper.getInstance(context).getFlightItineraryDao()
                    .queryBuilder()
                    .where()
                    .eq("pnr", flightItinerary.getPnr())
                    .and()
                    .eq("deleted", false)
                    .queryForFirst();

            if (null == fItinerary) {
                Log.i(TAG, "Trip no longer exists");
                return;
            }

            // The tracker lookup and the later save use the passed-in object, not the re-read row.
            // The key comes from the trigger type, so each of the four triggers is recorded
            // separately per PNR.
            NotificationTracker notifTracker = flightItinerary.getOrCreateNotifTracker(getTrackerName(
                    triggerType), flightItinerary.getPnr());

            if (notifTracker.isSent()) {
                Log.i(TAG, "Trigger already set");
                return;
            }

            boolean launch = false;

            if (TriggerType.PICK_UP == triggerType) {
                // Pick-up uses the arrival airport of the last onward segment, which is the final
                // destination of a connecting trip; a null code returns without marking the
                // tracker sent.
                String arrAirport = flightItinerary.getOnwardSegments().get(flightItinerary.getOnwardSegments()
                        .size() - 1).getArriveAirportCode();
                if (arrAirport == null) {
                    return;
                }
                Intent bookingIntent = new Intent("com.jalrono.cabs.ONE_TAP_BOOK_USING_AIRPORT_CODE");
                bookingIntent.putExtra("AIRPORT_CODE", arrAirport);
                bookingIntent.setPackage("com.jalrono.cabs");
                context.sendBroadcast(bookingIntent);
                launch = true;
            } else if (TriggerType.RETURN_PICKUP == triggerType) {
                // Same as PICK_UP, but taken from the last return segment.
                String arrAirport = flightItinerary.getReturnSegments().get(flightItinerary.getReturnSegments()
                        .size() - 1).getArriveAirportCode();
                if (arrAirport == null) {
                    return;
                }
                Intent bookingIntent = new Intent("com.jalrono.cabs.ONE_TAP_BOOK_USING_AIRPORT_CODE");
                bookingIntent.putExtra("AIRPORT_CODE", arrAirport);
                bookingIntent.setPackage("com.jalrono.cabs");
                context.sendBroadcast(bookingIntent);
                launch = true;
            } else if (TriggerType.DROP == triggerType || TriggerType.RETURN_DROP == triggerType) {
                // Drop triggers send the plain booking action with no location extra.
                Intent bookingIntent = new Intent("com.jalrono.cabs.ONE_TAP_BOOK");
                bookingIntent.setPackage("com.jalrono.cabs");
                context.sendBroadcast(bookingIntent);
                launch = true;
            }

            // The tracker is marked sent and persisted, through an update of the itinerary, only
            // after a broadcast went out; a SQLException here is only printed.
            if (launch) {
                JalronoTracker.getInstance().trackSimpleEvent(context,
                        "TripNotificationService",
                        "one_tap_cab_booking_trigger");
                try {
                    notifTracker.setSent(true);
                    notifTracker.setFlightItinerary(flightItinerary);
                    OrmDatabaseHelper.getInstance(context).getFlightItineraryDao().update(flightItinerary);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {}
    }

    /**
     * Train counterpart of the airport method, with the same existence check and tracker handling.
     * RETURN_DROP and RETURN_PICKUP match no branch here, so they send nothing and leave the
     * tracker unsent.
     */
    private static void launchOneTapBookingForStation(Context context, TrainItinerary trainItinerary,
            TriggerType triggerType) {
        try {
            TrainItinerary tItinerary = OrmDatabaseHelper.getInstance(context).getTrainItineraryDao()
                    .queryBuilder()
                    .where()
                    .eq("pnr", trainItinerary.getPnr())
                    .and()
                    .eq("deleted", false)
                    .queryForFirst();

            if (null == tItinerary) {
                Log.i(TAG, "Trip no longer exists");
                return;
            }

            NotificationTracker notifTracker = trainItinerary.getOrCreateNotifTracker(getTrackerName(
                    triggerType), trainItinerary.getPnr());

            if (notifTracker.isSent()) {
                Log.i(TAG, "Trigger already set");
                return;
            }

            boolean launch = false;

            if (TriggerType.PICK_UP == triggerType) {
                // Pick-up targets the deboarding station; a null code means no broadcast.
                String stationCode = trainItinerary.getDeboardingStationCode();
                if (stationCode == null) {
                    return;
                }
                Intent bookingIntent = new Intent("com.jalrono.cabs.ONE_TAP_BOOK_USING_STATION_CODE");
                bookingIntent.putExtra("STATION_CODE", stationCode);
                bookingIntent.setPackage("com.jalrono.cabs");
                context.sendBroadcast(bookingIntent);
                launch = true;

            } else if (TriggerType.DROP == triggerType) {
                Intent bookingIntent = new Intent("com.jalrono.cabs.ONE_TAP_BOOK");
                bookingIntent.setPackage("com.jalrono.cabs");
                context.sendBroadcast(bookingIntent);
                launch = true;
            }

            if (launch) {
                JalronoTracker.getInstance().trackSimpleEvent(context,
                        "TripNotificationService",
                        "one_tap_cab_booking_trigger");
                try {
                    notifTracker.setSent(true);
                    notifTracker.setTrainItinerary(trainItinerary);
                    OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().update(trainItinerary);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {}
    }

    /**
     * Schedules at most one alarm per call, for the single trip returned by
     * ItineraryHelper.getRelevantTrip with an unbounded difference and a one-hour (3,600,000 ms)
     * deviation. The chain ends early when there is no trip, no trigger for the current time or no
     * alarm time.
     */
    public static void setupTrigger(Context context) {

        if (!RemoteConfig.getBoolean("one_tap_cab_booking_enabled", true)) {
            return;
        }

        long diff = Long.MAX_VALUE;
        long presetDeviation = 60 * 60 * 1000;
        TravelItinerary travelItinerary = ItineraryHelper.getRelevantTrip(context, diff, presetDeviation);
        if (travelItinerary == null) {
            return;
        }

        TriggerType triggerType = getTriggerType(travelItinerary);
        if (triggerType == null) {
            return;
        }

        Long triggerTime = getAlarmTime(travelItinerary, triggerType);
        if (triggerTime == null) {
            return;
        }

        setAlarm(context, travelItinerary, triggerTime, triggerType);

    }

    private static void setAlarm(Context context, TravelItinerary travelItinerary, long triggerTime,
            TriggerType triggerType) {

        Log.i(TAG, "Trigger Time: " + new Date(triggerTime) + ", Trigger Type: " + triggerType);

        NotificationTracker notifTracker = travelItinerary.getOrCreateNotifTracker(getTrackerName(
                triggerType), travelItinerary.getPnr());

        // A trigger already sent for this PNR is not scheduled again.
        if (notifTracker.isSent()) {
            Log.i(TAG, "Alarm already triggered");
            return;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, OnAlarmReceiver.class);
        alarmIntent.setAction("com.jalrono.mypnrlib.ACTION_LAUNCH_ONE_TAP_CAB_BOOKING");
        alarmIntent.putExtra("KEY_ITINERARY", travelItinerary);
        alarmIntent.putExtra("KEY_TRIGGER_TYPE", triggerType);

        // The fixed request code, together with the same action and receiver, makes every call
        // resolve to the same PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras. A new
        // schedule therefore overwrites the previous one-tap alarm instead of adding a second one.
        int requestCode = 5;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device when the alarm
        // fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * Returns the trigger matching the current time, or null outside every window or when a needed
     * time or segment is missing, since that exception is swallowed. For trains, any time before
     * boarding gives DROP, and the span from 30 minutes before deboarding to one hour after it
     * gives PICK_UP. For example, with deboarding at 14:00, 13:45 gives PICK_UP and 15:05 gives
     * null.
     */
    private static TriggerType getTriggerType(TravelItinerary travelItinerary) {

        if (travelItinerary instanceof TrainItinerary) {
            try {
                TrainItinerary trainItinerary = (TrainItinerary) travelItinerary;
                long currentTime = System.currentTimeMillis();

                long boardingTime = trainItinerary.getUpdatedBoardTime().getTime();
                long deBoardingTime = trainItinerary.getUpdatedDeboardTime().getTime();

                if (currentTime < boardingTime) {
                    return TriggerType.DROP;
                }

                if (currentTime > (deBoardingTime - 30 * 60 * 1000)
                        && currentTime < (deBoardingTime + 1 * 60 * 60 * 1000)) {
                    return TriggerType.PICK_UP;
                }

            } catch (Exception e) {}
        } else if (travelItinerary instanceof FlightItinerary) {
            try {
                FlightItinerary flightItinerary = (FlightItinerary) travelItinerary;
                long currentTime = System.currentTimeMillis();

                long firstSegmentDepartTime = flightItinerary.getOnwardSegments().get(0).getUpdatedDepart()
                        .getTime();
                long lastSegmentArriveTime = flightItinerary.getOnwardSegments()
                        .get(flightItinerary.getOnwardSegments().size() - 1)
                        .getUpdatedArrive().getTime();

                // Checks run in journey order and the first match wins: before the first onward
                // departure gives DROP, and the hour after the last onward arrival gives PICK_UP
                // (for example, arrival at 10:00 and now 10:20). Unlike trains, this window opens
                // only at arrival, and the bounds are strict, so exactly 10:00 does not match.
                if (currentTime < firstSegmentDepartTime) {
                    return TriggerType.DROP;
                }

                if (currentTime > lastSegmentArriveTime
                        && currentTime < (lastSegmentArriveTime + 1 * 60 * 60 * 1000)) {
                    return TriggerType.PICK_UP;
                }

                // One-way flights stop here; for return flights the same two windows are checked
                // on the return segments.
                if (!flightItinerary.isReturn()) {
                    return null;
                }

                long firstReturnSegmentDepartTime = flightItinerary.getReturnSegments().get(0)
                        .getUpdatedDepart().getTime();
                long lastReturnSegmentArriveTime = flightItinerary.getReturnSegments()
                        .get(flightItinerary.getReturnSegments().size() - 1)
                        .getUpdatedArrive().getTime();

                if (currentTime < firstReturnSegmentDepartTime) {
                    return TriggerType.RETURN_DROP;
                }

                if (currentTime > lastReturnSegmentArriveTime
                        && currentTime < (lastReturnSegmentArriveTime + 1 * 60 * 60 * 1000)) {
                    return TriggerType.RETURN_PICKUP;
                }

            } catch (Exception e) {}
        }

        return null;
    }

    /**
     * Returns epoch milliseconds for a non-null trigger, which is switched on. Each case aims at a
     * lead time before the event, and if that moment has already passed it fires 15 seconds from
     * now instead. Trains get PICK_UP at deboarding minus 30 minutes and DROP at boarding minus 2
     * hours. Combinations without a case, such as a train with a RETURN trigger, return null.
     */
    private static Long getAlarmTime(TravelItinerary travelItinerary, TriggerType triggerType) {

        if (travelItinerary instanceof TrainItinerary) {
            TrainItinerary trainItinerary = (TrainItinerary) travelItinerary;
            switch (triggerType) {
            case PICK_UP:
                long deBoardingTime = trainItinerary.getUpdatedDeboardTime().getTime();
                return (deBoardingTime - 30 * 60 * 1000) < System.currentTimeMillis()
                        ? (System.currentTimeMillis() + 15000)
                        : (deBoardingTime - 30 * 60 * 1000);
            case DROP:
                long boardingTime = trainItinerary.getUpdatedBoardTime().getTime();
                return (boardingTime - 2 * 60 * 60 * 1000) < System.currentTimeMillis()
                        ? (System.currentTimeMillis() + 15000)
                        : (boardingTime - 2 * 60 * 60 * 1000);
            }
        } else if (travelItinerary instanceof FlightItinerary) {
            FlightItinerary flightItinerary = (FlightItinerary) travelItinerary;
            switch (triggerType) {
            // Flight pick-ups fire at the last arrival itself, with no lead time.
            case PICK_UP:
                long lastSegmentArriveTime = flightItinerary.getOnwardSegments()
                        .get(flightItinerary.getOnwardSegments().size() - 1)
                        .getUpdatedArrive().getTime();
                return lastSegmentArriveTime < System.currentTimeMillis()
                        ? (System.currentTimeMillis() + 15000)
                        : lastSegmentArriveTime;
            case DROP:
                long firstSegmentDepartTime = flightItinerary.getOnwardSegments().get(0).getUpdatedDepart()
                        .getTime();
                // The drop lead time is 4 hours for international flights and 2 for others. For
                // example, a domestic departure at 18:00 gives 16:00, but if it is already 17:00
                // the alarm is set for 17:00:15. The int product stays in range, since 4 hours is
                // 14,400,000 ms.
                int hoursBeforeDeparture = flightItinerary.isInternational() ? 4 : 2;
                return (firstSegmentDepartTime - hoursBeforeDeparture * 60 * 60 * 1000) < System.currentTimeMillis()
                        ? (System.currentTimeMillis() + 15000)
                        : (firstSegmentDepartTime - hoursBeforeDeparture * 60 * 60 * 1000);
            case RETURN_PICKUP:
                long lastReturnSegmentArriveTime = flightItinerary.getReturnSegments()
                        .get(flightItinerary.getReturnSegments().size() - 1)
                        .getUpdatedArrive().getTime();
                return lastReturnSegmentArriveTime < System.currentTimeMillis()
                        ? (System.currentTimeMillis() + 15000)
                        : lastReturnSegmentArriveTime;
            case RETURN_DROP:
                long firstReturnSegmentDepartTime = flightItinerary.getReturnSegments().get(0)
                        .getUpdatedDepart().getTime();
                int hoursBeforeReturnDeparture = flightItinerary.isInternational() ? 4 : 2;
                return (firstReturnSegmentDepartTime - hoursBeforeReturnDeparture * 60 * 60 * 1000) < System.currentTimeMillis()
                        ? (System.currentTimeMillis() + 15000)
                        : (firstReturnSegmentDepartTime - hoursBeforeReturnDeparture * 60 * 60 * 1000);
            }
        }

        return null;
    }

    /**
     * Maps each trigger to the tracker key that records it as sent; each of the four current
     * values has a case, so the final null is not reached for them.
     */
    private static String getTrackerName(TriggerType triggerType) {

        switch (triggerType) {
        case PICK_UP:
            return "pick_up_cab_booking_trigger";
        case DROP:
            return "drop_cab_booking_trigger";
        case RETURN_PICKUP:
            return "return_pick_up_cab_booking_trigger";
        case RETURN_DROP:
            return "return_drop_cab_booking_trigger";
        }

        return null;
    }
}
