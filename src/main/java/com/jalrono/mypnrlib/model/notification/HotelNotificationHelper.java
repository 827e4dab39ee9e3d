/*
 * Posts a notification that suggests hotel deals in the destination city of a trip.
 * issueNotification first builds a broadcast PendingIntent carrying the station code and the PNR,
 * then gets the ticker, title and body from the inner builder. Each of these is a RemoteConfig
 * template, with a built-in default, formatted with the city name. The LED, auto-cancel and
 * default sound are set directly on the built Notification's fields, and the notification is
 * posted under id 10000.
 */
package com.jalrono.mypnrlib.model.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.mypnrlib.R;

public class HotelNotificationHelper {

    public static final String KEY_TRIP_PNR = "KEY_TRIP_PNR";

    public static final String KEY_SEARCHED_STATION_CODE = "KEY_SEARCHED_STATION_CODE";

    private Context mContext;

    /**
     * Instances are created only through getInstance, which returns a new helper on each call.
     */
    private HotelNotificationHelper(Context context) {
        mContext = context;
    }

    public static HotelNotificationHelper getInstance(Context context) {
        return new HotelNotificationHelper(context);
    }

    public void issueNotification(String cityName, String stationCode, String pnr) {
        final Intent intent = new Intent("com.jalrono.mypnrlib.BROADCAST_HOTELS_AVAILABALE");
        intent.putExtra(KEY_SEARCHED_STATION_CODE, stationCode);
        intent.putExtra(KEY_TRIP_PNR, pnr);
        // Request code 3 with FLAG_UPDATE_CURRENT makes a later hotel notification update this
        // PendingIntent's extras instead of creating another. The cab helper's intent has a
        // different action, so it stays a separate PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder notificationBuilder = new NotificationBuilder(cityName);
        String ticker = notificationBuilder.getHotelNotificationTicker();
        String title = notificationBuilder.getHotelNotificationTitle();
        String text = notificationBuilder.getHotelNotificationMessage();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_hotel_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(ticker)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        // The flags are OR-ed in after build, which keeps any flags the builder already set.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // ARGB opaque green with 300 ms on and 1000 ms off, the same blink pattern the cab
        // notification sets through its builder.
        notification.ledARGB = 0xFF00FF00;
        notification.ledOnMS = 300; //Set led blink
        notification.ledOffMS = 1000; //Set led blink
        // Adding DEFAULT_SOUND makes the device's default sound play; the cab notification
        // requests no sound.
        notification.defaults |= Notification.DEFAULT_SOUND;
        final NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id 10000 is shared with the cab notification, so posting either one replaces the
        // other.
        mNotificationManager.notify(10000, notification);
    }


    /**
     * Unlike the cab builder, this one uses the city name exactly as given, without
     * capitalisation.
     */
    private class NotificationBuilder {

        /**
         * Each default template has a single %1$s slot for the city, and a template from
         * RemoteConfig is formatted with that same single argument.
         */
        private String hotelNotificationTicker = "Best hotel deals for %1$s";
        private String hotelNotificationTitle = "Best hotel deals for %1$s";
        private String hotelNotificationMessage = "Book and save big on hotels on your upcoming trip to %1$s";
        private String cityName;

        private NotificationBuilder(String cityName) {

            this.cityName = cityName;

        }

        public String getHotelNotificationTicker() {
            // For example, with city Goa and the default template, the ticker reads "Best hotel
            // deals for Goa".
            return String.format(RemoteConfig.getString("hotelNotificationTicker", hotelNotificationTicker), cityName);
        }

        public String getHotelNotificationTitle() {
            return String.format(RemoteConfig.getString("hotelNotificationTitle", hotelNotificationTitle), cityName);
        }

        public String getHotelNotificationMessage() {
            return String.format(RemoteConfig.getString("hotelNotificationMessage", hotelNotificationMessage), cityName);
        }

    }
}
