/*
 * Offers a hotel suggestion near a train's deboarding station once per trip. A device-wide limit
 * allows one such notice per 24 hours, using a timestamp kept in default shared preferences.
 * handle checks the trip, that timestamp and the trip's own tracker, then asks a remote endpoint
 * whether hotels exist around the station. It sends either when the current hour is in the
 * configured window or when the trip was booked shortly before boarding. sendNotification is what
 * refreshes the timestamp, so every path that sends also restarts the daily limit.
 */
package com.jalrono.mypnrlib.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.common.UrlBuilder;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.notification.HotelNotificationHelper;
import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelNotificationHandler extends NotificationHandler<TravelItinerary> {

    /**
     * Holds the epoch millis of the last hotel notice from any trip; a missing value reads as 0,
     * so the first notice is never held back by the daily limit.
     */
    private static final String KEY_LAST_HOTEL_NOTIFICATION_TIME
            = "KEY_LAST_HOTEL_NOTIFICATION_TIME";
    private static final String HOTEL_NOTIFICATION_TRAIN = "HOTEL_NOTIFICATION_TRAIN";

    public HotelNotificationHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(Context context, TravelItinerary itinerary) {
        if (needsHandling(itinerary)) {
            try {

                // Only trains with a deboarding station code are acted on; flights can pass
                // needsHandling but have no effect here.
                if(itinerary instanceof TrainItinerary &&
                        !StringUtils.isEmpty(((TrainItinerary) itinerary).getDeboardingStationCode())) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    long lastNotificationTime = preferences.getLong(KEY_LAST_HOTEL_NOTIFICATION_TIME, 0);
                    TrainItinerary trainItinerary = (TrainItinerary) itinerary;


                    // 24*60*60*1000 is 86400000 ms, one day; for example, a notice sent at 10:00
                    // blocks every trip until just after 10:00 the next day.
                    if(System.currentTimeMillis() - lastNotificationTime > 24*60*60*1000){
                        // When the train is late, the board time is used, which holds the delay
                        // that the delay handler earlier in the chain wrote onto this same object.
                        long itineraryScheduledTs = trainItinerary.isDelayed() ? trainItinerary
                                .getBoardTime().getTime() : trainItinerary.getScheduledBoardTime()
                                .getTime();
                        NotificationTracker hotelNotificationTracker = trainItinerary.getOrCreateNotifTracker(HOTEL_NOTIFICATION_TRAIN, trainItinerary.getPnr());

                        // Makes a network call for every trip
                        if (isHotelAvailable(trainItinerary.getDeboardingStationCode())) {
                            if (!hotelNotificationTracker.isSent() && itineraryScheduledTs > System.currentTimeMillis()
                                    && isTimeForNotificationValid()) {
                                sendNotification(context, trainItinerary, preferences);
                                hotelNotificationTracker.setSent(true);
                                hotelNotificationTracker.setLastSent(DateUtils.now());
                                // The sent flag is written with the itinerary row so later runs do
                                // not offer this trip a hotel again.
                                OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().update(((TrainItinerary) itinerary));
                            } else if (!hotelNotificationTracker.isSent() &&
                                    itineraryScheduledTs - itinerary.getCreationDate().getTime()  < DateUtils.MILLIS_PER_DAY
                                    && System.currentTimeMillis() - itinerary.getCreationDate().getTime() > 7200000L) {

                                // The second path skips the hour window for short-notice trips,
                                // meaning ones booked less than a day before boarding and more
                                // than 2 hours (7200000 ms) ago. For example, a trip created at
                                // 08:00 for a 20:00 boarding can send from 10:00 on, at any hour.
                                sendNotification(context, trainItinerary, preferences);
                                hotelNotificationTracker.setSent(true);
                                hotelNotificationTracker.setLastSent(DateUtils.now());
                                OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().update(((TrainItinerary) itinerary));
                            }
                        }
                    }
                }


            } catch (Exception e) {
                // Any failure, including the remote check or the update, is logged and the chain
                // carries on.
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Issues the notice, records the current time that the 24-hour check in handle reads, then
     * logs an analytics event with the station code.
     */
    private void sendNotification(Context context, TrainItinerary trainItinerary,
                                  SharedPreferences preferences) {
        HotelNotificationHelper.getInstance(context).issueNotification(trainItinerary.getDeboardingStationName(), trainItinerary.getDeboardingStationCode(), trainItinerary.getPnr());
        preferences.edit().putLong(KEY_LAST_HOTEL_NOTIFICATION_TIME, System.currentTimeMillis())
                .commit();
        JalronoTracker.getInstance().trackEvent(context, "Notification",
                "book_hotel_notification_issued", "destination_code",
                "station: " + trainItinerary.getDeboardingStationCode());
    }

    /**
     * Allows the notification only during the configured hour of day (default 11) or the hour after it.
     */
    private boolean isTimeForNotificationValid(){
           // For example, 11 allows 11:00 to 12:59, and 23 wraps to allow 23:00 to 00:59.
           int hotelNotificationHour = RemoteConfig.getInteger("hourOfDayForHotelNotification", 11);
           int nextHotelNotificationHour = hotelNotificationHour < 23? hotelNotificationHour + 1: 0;
            return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == hotelNotificationHour || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == nextHotelNotificationHour;
    }

    /**
     * Returns true only when the response's trainRatingService object has both enabled and
     * hotelCount, enabled is true and hotelCount is above zero; a missing object, an IOException
     * or a JSONException all give false.
     */
    private boolean isHotelAvailable(String destinationStationCode) {
        try {
            JSONObject response = HttpClient.getInstance().fetch(JSONObject.class,
                    UrlBuilder.getHotelAvailabilityAroundStationUrl(destinationStationCode));
            if (response != null) {
                JSONObject trainRatingService = response.getJSONObject("trainRatingService");
                    if (JsonValues.hasValue(trainRatingService, "enabled") && JsonValues.hasValue(trainRatingService, "hotelCount")) {
                    boolean enabled = JsonValues.getBoolean(trainRatingService, "enabled");
                    if (enabled && JsonValues.getInteger(trainRatingService, "hotelCount").intValue() > 0) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Trains need only be valid, while flights must be valid bookings that need no more user data;
     * other types are skipped.
     */
    @Override
    protected boolean needsHandling(TravelItinerary itinerary) {
        if (itinerary instanceof TrainItinerary) {
            return itinerary.isValid();
        } else if (itinerary instanceof FlightItinerary) {
            FlightItinerary flightItinerary = (FlightItinerary) itinerary;
            return FlightItinerary.Type.BOOKING == flightItinerary.getType() &&
                    itinerary.isValid() && !itinerary.requiresUserData();
        }
        return false;
    }



}
