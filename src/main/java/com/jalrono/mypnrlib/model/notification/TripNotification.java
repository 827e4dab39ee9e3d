/*
 * Serves as the base for trip notifications: a subclass supplies the subject and body lines, and
 * send turns them into an Android status-bar notification whose tap broadcasts the trip and its
 * notification type. Context, trip and type must be set by init or the setters before send,
 * because send dereferences all three; the flight segment is optional. The notification and intent
 * ids come from the trip id plus the id space of the notification type, and a set segment adds its
 * own id to the notification id.
 */
package com.jalrono.mypnrlib.model.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;

import java.util.List;

public abstract class TripNotification<T extends TravelItinerary> {

	public static final String TAG = TripNotification.class.getSimpleName();
	private T trip;
	private FlightSegment segment;
	private TripNotificationEnum notifType;
	private Context context;

	public void init(Context context, T trip, TripNotificationEnum notifType) {
		this.context = context;
		this.trip = trip;
		this.notifType = notifType;
	}

	/**
	 * Send notification from the given notification type
	 */
	public void send() {
		String subject = getSubject();
		List<String> body = getBody();

		// The body must hold at least one line, since its first line is the collapsed text and the
		// ticker; an empty list throws here.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(notifType.getIcon())
				.setContentTitle(subject)
				.setContentText(body.get(0))
				.setTicker(body.get(0));

		// Only multi-line bodies get the expanded inbox view, which lists every line including the
		// first.
		if (body.size() > 1) {
			NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle();
			bigStyle.setBigContentTitle(subject);
			for (String line: body) {
				bigStyle.addLine(line);
			}
			builder.setStyle(bigStyle);
		}

		Intent intent = new Intent("com.jalrono.mypnrlib.ACTION_NOTIFICATION_PRESS");
		intent.putExtra("com.jalrono.mypnr.TRIP", trip);
		intent.putExtra(TripNotificationEnum.NOTIFICATION_TYPE, notifType);
		// Example: trip 42 with STATUS gives 10042.
		// PendingIntent matching ignores extras, so this code is what keeps intents for different
		// trips apart; a later notification of the same trip and id space updates the extras.
		int requestCode = trip.getId() + notifType.getNotifType().getAddressSpace();

		Log.i(TAG, "Requesting pendingIntent for requestCode: " + requestCode + ", Trip Id: " + trip.getId());

		// FLAG_ONE_SHOT makes the intent usable for a single tap.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		// Auto-cancel removes the notification when it is tapped; the light blinks green, 300 ms
		// on and 1000 ms off, and the default sound plays.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = 0xFF00FF00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.defaults |= Notification.DEFAULT_SOUND;

		//In case of flight segment event, add segmentId to requestCode
		requestCode = (segment != null) ? (requestCode + segment.getId()) : requestCode;
		// Example: segment 7 on trip 42 with DELAY gives 20049, so each segment gets its own
		// notification, while the pending intent keeps 20042; a repeated id replaces the earlier
		// notification.
		notificationManager.notify(requestCode, notification);
	}

	/**
	 * send calls this first, then getBody.
	 */
	protected abstract String getSubject();

	protected abstract List<String> getBody();

	//Getters and Setters
	public T getTrip() {
		return trip;
	}

	public void setTrip(T trip) {
		this.trip = trip;
	}

	public FlightSegment getSegment() {
		return segment;
	}

	public void setSegment(FlightSegment segment) {
		this.segment = segment;
	}

	public TripNotificationEnum getNotifType() {
		return notifType;
	}

	public void setNotifType(TripNotificationEnum notifType) {
		this.notifType = notifType;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
