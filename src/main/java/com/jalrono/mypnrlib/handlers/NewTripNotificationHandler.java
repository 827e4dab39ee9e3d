/*
 * Sends a one-shot new-trip notice for a train or flight itinerary, picking the notification type
 * from the itinerary's class.
 */
package com.jalrono.mypnrlib.handlers;

import android.content.Context;

import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.notification.NewTripNotification;
import com.jalrono.mypnrlib.model.notification.TripNotification;
import com.jalrono.mypnrlib.model.notification.TripNotificationEnum;
import com.jalrono.mypnrlib.model.notification.TripNotificationFactory;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

public class NewTripNotificationHandler extends NotificationHandler<TravelItinerary> {

    public NewTripNotificationHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(Context context, TravelItinerary itinerary) {
        if (needsHandling(itinerary)) {
            TripNotification notification;
            // needsHandling passes only trains and flights, so the else branch always gets a
            // flight.
            if (itinerary instanceof TrainItinerary) {
                notification = TripNotificationFactory.createNotification(
                        NewTripNotification.class, context, itinerary, TripNotificationEnum.NEW_TRAIN);
            } else {
                notification = TripNotificationFactory.createNotification(
                        NewTripNotification.class, context, itinerary, TripNotificationEnum.NEW_FLIGHT);
            }
            notification.send();
        }
    }

    /**
     * Trains must also be uncanceled and valid, and flights active; no tracker is kept here, so
     * the notice repeats on every run while isNewTrip stays true.
     */
    @Override
    public boolean needsHandling(TravelItinerary itinerary) {
        if (itinerary instanceof TrainItinerary) {
            return !itinerary.isCanceled() && itinerary.isNewTrip() && itinerary.isValid();
        } else if (itinerary instanceof FlightItinerary) {
            return itinerary.isNewTrip() && itinerary.isActive();
        }
        return false;
    }

}
