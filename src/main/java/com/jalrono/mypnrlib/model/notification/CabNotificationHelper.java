/*
 * Posts a system notification that offers a cab ride to or from an airport or railway station for
 * a flight or train trip. sendNotification asks the inner builder for the ticker, title and body,
 * chosen by trip type and by whether the leg is a departure. It then builds a big-text
 * notification and attaches a broadcast PendingIntent that carries the trip type, the PNR, a
 * location looked up for the station code, and the station code itself. Each text is a
 * RemoteConfig template, with a built-in default, formatted with the city name. Every call posts
 * under the same notification id.
 */
package com.jalrono.mypnrlib.model.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.cab.CabAppHelper;
import com.jalrono.mypnrlib.model.TravelItinerary.TripType;

public class CabNotificationHelper {

    public static final String ACTION_BOOK_A_CAB = "ACTION_BOOK_A_CAB";

    /**
     * Extra keys that sendNotification writes into the broadcast intent it attaches to the
     * notification.
     */
    public static final String KEY_TRIP_PNR = "KEY_TRIP_PNR";

    public static final String KEY_SEARCH_MODE = "KEY_SEARCH_MODE";

    public static final String KEY_SEGMENT_ID = "KEY_SEGMENT_ID";

    public static final String KEY_SEARCH_ENTITY_ID = "KEY_SEARCH_ENTITY_ID";

    private Context mContext;

    public CabNotificationHelper(Context context) {
        mContext = context;
    }


    /**
     * Builds a new helper on every call; no instance is cached.
     */
    public static CabNotificationHelper getInstance(Context context) {
        return new CabNotificationHelper(context);
    }

    /**
     * tripType must not be null, because a switch on a null enum throws NullPointerException. For
     * trip types other than FLIGHT and TRAIN no case matches, so ticker, title and text stay empty
     * strings, and the notification is still posted.
     */
    public void sendNotification(TripType tripType, String stationCode, String cityName, String pnr, boolean isDeparture) {

        String text = "";
        String title = "";
        String ticker = "";
        NotificationBuilder notificationBuilder;
        switch (tripType) {
            case FLIGHT:
                // The FLIGHT and TRAIN branches differ only in the trip type given to the builder,
                // which selects airport or railway-station wording; isDeparture chooses drop-off
                // texts over pick-up texts.
                notificationBuilder = new NotificationBuilder(TripType.FLIGHT, cityName);
                if (isDeparture) {
                    ticker = notificationBuilder.getDepartureTicker();
                    title = notificationBuilder.getDepartureTitle();
                    text = notificationBuilder.getDepartureMessage();
                } else {
                    ticker = notificationBuilder.getArrivalTicker();
                    title = notificationBuilder.getArrivalTitle();
                    text = notificationBuilder.getArrivalMessage();
                }
                break;
            case TRAIN:

                notificationBuilder = new NotificationBuilder(TripType.TRAIN, cityName);
                if (isDeparture) {
                    ticker = notificationBuilder.getDepartureTicker();
                    title = notificationBuilder.getDepartureTitle();
                    text = notificationBuilder.getDepartureMessage();
                } else {
                    ticker = notificationBuilder.getArrivalTicker();
                    title = notificationBuilder.getArrivalTitle();
                    text = notificationBuilder.getArrivalMessage();
                }
                break;

        }
        // BigTextStyle shows the whole body when the notification is expanded, while the content
        // text is what the collapsed view shows.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_notification_cab)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(ticker)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        final NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification sends a broadcast with this custom action rather than starting
        // an activity.
        final Intent intent = new Intent("com.jalrono.mypnrlib.ACTION_CAB_NOTIFICATION_PRESS");
        // The TripType enum goes in as a Serializable extra.
        intent.putExtra(KEY_SEARCH_MODE, tripType);
        intent.putExtra(KEY_TRIP_PNR, pnr);
        // The location lookup is passed true only for flights, so airport and station codes can be
        // told apart.
        intent.putExtra("KEY_LOCATION_POINT", CabAppHelper.newInstance().getLocationForStationCode(stationCode, tripType == TripType.FLIGHT));
        intent.putExtra(KEY_SEARCH_ENTITY_ID, stationCode);
        // Request code 3 with FLAG_UPDATE_CURRENT means a later cab notification reuses this
        // PendingIntent and overwrites its extras with the newer trip's values.
        // HotelNotificationHelper uses the same request code, but its intent has a different
        // action, so the two PendingIntents stay separate.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        // Auto-cancel dismisses the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        // ARGB opaque green (alpha FF, red 00, green FF, blue 00); the LED is on for 300 ms and
        // off for 1000 ms.
        int lightColor = 0xFF00FF00;
        mBuilder.setLights(lightColor, 300, 1000);
        Notification notification = mBuilder.build();
        // The fixed id 10000 makes each call replace the previous notification posted with that
        // id, including the hotel notification, which uses the same id.
        mNotificationManager.notify(10000, notification);

    }

    /**
     * Stores the trip type and city, and turns the RemoteConfig templates, or the defaults below,
     * into display strings.
     */
    private class NotificationBuilder {
        /**
         * The defaults are passed as the second argument of RemoteConfig.getString next to each
         * config key. Body templates use the city as %1$s. Titles and tickers have no placeholder,
         * so String.format ignores the city argument given to them.
         */
        private static final String airportDepartureTextTitle = "Don't miss your flight";
        private static final String airportDepartureTextTicker = "Don't miss your flight";
        private static final String airportDepartureTextBody =
                "Book a cab to drop you off to %1$s Airport on your upcoming trip.";
        private static final String airportArrivalTextBody =
                "Book a cab to pick you up from %1$s Airport on your upcoming trip";

        private static final String airportArrivalTextTicker = "Get picked up at your destination";
        private static final String airportArrivalTextTitle = "Get picked up at your destination";
        private static final String stationArrivalTextTicker =
                "Get picked up at your destination";
        private static final String stationArrivalTextTitle = "Get picked up at your destination";
        private static final String stationArrivalTextBody =
                "Book a cab to pick you up from %1$s Railway Station on your upcoming trip";
        private static final String stationDepartureTextBody =
                "Book a cab to drop you off to %1$s Railway Station on your upcoming trip.";
        private static final String stationDepartureTextTicker = "Don't miss your train";
        private static final String stationDepartureTextTitle = "Don't miss your train";
        private TripType tripType;
        private String cityName;

        private NotificationBuilder(TripType tripType, String cityName) {
            this.tripType = tripType;
            // The city is passed once through StringUtils.capitalizeTokens with a space delimiter,
            // so every getter formats the same city string.
            this.cityName = StringUtils.capitalizeTokens(cityName, " ");
        }

        /**
         * Unlike the other getters, the default case falls back to the railway-station arrival
         * body instead of an empty string, so any non-flight type gets station wording.
         */
        public String getArrivalMessage() {
            String text;
            switch (tripType) {
                case FLIGHT:
                    // For example, with cityName Delhi and the default template, this gives "Book
                    // a cab to pick you up from Delhi Airport on your upcoming trip".
                    text = String.format(
                            RemoteConfig.getString("cabNotificationAirportArrivalTextBody",
                                    airportArrivalTextBody), cityName);
                    break;
                case TRAIN:
                    text =
                            String.format(RemoteConfig.getString("cabNotificationStationArrivalTextBody",
                                    stationArrivalTextBody), cityName);
                    break;
                default:
                    text =
                            String.format(RemoteConfig.getString("cabNotificationStationArrivalTextBody",
                                    stationArrivalTextBody), cityName);
                    break;
            }
            return text;
        }

        public String getDepartureMessage() {
            String text;
            switch (tripType) {
                case FLIGHT:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationAirportDepartureTextBody",
                                            airportDepartureTextBody), cityName);
                    break;
                case TRAIN:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationStationDepartureTextBody",
                                            stationDepartureTextBody), cityName);
                    break;
                // Any type other than FLIGHT or TRAIN gets an empty departure body.
                default:
                    text =
                            "";
                    break;
            }
            return text;
        }

        /**
         * The ticker and title getters follow the same pattern: one config key and default per
         * trip type, and an empty string for any other type.
         */
        public String getArrivalTicker() {
            String text;
            switch (tripType) {
                case FLIGHT:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationAirportArrivalTextTicker",
                                            airportArrivalTextTicker), cityName);
                    break;
                case TRAIN:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationStationArrivalTextTicker",
                                            stationArrivalTextTicker), cityName);
                    break;
                default:
                    text =
                            "";
                    break;
            }
            return text;
        }

        public String getDepartureTicker() {
            String text;
            switch (tripType) {
                case FLIGHT:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationAirportDepartureTextTicker",
                                            airportDepartureTextTicker), cityName);
                    break;
                case TRAIN:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationStationDepartureTextTicker",
                                            stationDepartureTextTicker), cityName);
                    break;
                default:
                    text =
                            "";
                    break;
            }
            return text;
        }

        public String getArrivalTitle() {
            String text;
            switch (tripType) {
                case FLIGHT:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationAirportArrivalTextTitle",
                                            airportArrivalTextTitle), cityName);
                    break;
                case TRAIN:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationStationArrivalTextTitle",
                                            stationArrivalTextTitle), cityName);
                    break;
                default:
                    text =
                            "";
                    break;
            }
            return text;
        }

        public String getDepartureTitle() {
            String text;
            switch (tripType) {
                case FLIGHT:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationAirportDepartureTextTitle",
                                            airportDepartureTextTitle), cityName);
                    break;
                case TRAIN:
                    text =
                            String.format(
                                    RemoteConfig.getString("cabNotificationStationDepartureTextTitle",
                                            stationDepartureTextTitle), cityName);
                    break;
                default:
                    text =
                            "";
                    break;
            }
            return text;
        }
    }
}
