/*
 * Instantiates the given notification subclass through its no-argument constructor and initialises
 * it with context, trip and type; it returns null when instantiation fails.
 */
package com.jalrono.mypnrlib.model.notification;

import android.content.Context;

import com.jalrono.mypnrlib.model.TravelItinerary;

public class TripNotificationFactory {

	public static <T extends TripNotification<S>, S extends TravelItinerary> T createNotification(Class<T> clazz, Context context, S trip, TripNotificationEnum type) {
		T notification;
		try {
			notification = clazz.newInstance();
			notification.init(context, trip, type);
		} catch (InstantiationException | IllegalAccessException e) {
			notification = null;
		}
		return notification;
	}
}
