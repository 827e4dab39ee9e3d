/*
 * Lists every trip notification kind with its trip type, the NotificationTypeEnum whose id space
 * it uses, a drawable icon, and string resource ids for the subject and body template.
 * TripNotification reads the icon, subject and body ids to build the notification, and the id
 * space to derive its ids.
 */
package com.jalrono.mypnrlib.model.notification;

import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.TravelItinerary.TripType;

public enum TripNotificationEnum {
	NEW_TRAIN(TripType.TRAIN, NotificationTypeEnum.NEW_TRIP, R.drawable.ic_train_notification, R.string.new_train_trip, R.string.template_new_trip),
	STATUS_CHANGE_TRAIN(TripType.TRAIN, NotificationTypeEnum.STATUS, R.drawable.ic_train_notification, R.string.pnr_status_changed, R.string.template_pnr_status),
	CHART_STATUS_TRAIN(TripType.TRAIN, NotificationTypeEnum.CHART_STATUS, R.drawable.ic_train_notification, R.string.chart_prepared, R.string.template_chart_prepared),
	DELAY_TRAIN(TripType.TRAIN, NotificationTypeEnum.DELAY, R.drawable.ic_train_notification, R.string.train_delayed, R.string.template_train_delayed),
	/**
	 * Delay, on-time and scheduled notices for a train share the DELAY id space, so for one trip
	 * they get the same id and a later one replaces the earlier notification.
	 */
	ONTIME_TRAIN(TripType.TRAIN, NotificationTypeEnum.DELAY, R.drawable.ic_train_notification, R.string.train_ontime, R.string.template_train_ontime),
	SCHEDULED_TRAIN(TripType.TRAIN, NotificationTypeEnum.DELAY, R.drawable.ic_train_notification, R.string.train_scheduled, R.string.template_train_scheduled),
	//flight
	NEW_FLIGHT(TripType.FLIGHT, NotificationTypeEnum.NEW_TRIP, R.drawable.ic_flight_notification, R.string.new_flight_trip, R.string.template_new_trip_flight),
	DELAY_FLIGHT(TripType.FLIGHT, NotificationTypeEnum.DELAY, R.drawable.ic_flight_notification, R.string.flight_delayed, R.string.template_flight_delayed),
	ONTIME_FLIGHT(TripType.FLIGHT, NotificationTypeEnum.DELAY, R.drawable.ic_flight_notification, R.string.flight_ontime, R.string.template_flight_ontime),
	/**
	 * Check-in open and close share the CHECKIN id space in the same way, separated only by a
	 * segment id when one is set.
	 */
	CHECKIN_OPEN_FLIGHT(TripType.FLIGHT, NotificationTypeEnum.CHECKIN, R.drawable.ic_flight_notification, R.string.checkin_open, R.string.template_flight_checkin),
	CHECKIN_CLOSE_FLIGHT(TripType.FLIGHT, NotificationTypeEnum.CHECKIN, R.drawable.ic_flight_notification, R.string.checkin_close, R.string.template_flight_checkin_close),
	ETICKET_FLIGHT(TripType.FLIGHT, NotificationTypeEnum.ETICKET, R.drawable.ic_flight_notification, R.string.eticket_open, R.string.template_eticket);

	private final TripType tripType;
	private final NotificationTypeEnum notifType;
	/**
	 * These are Android resource ids, not text; subject and body are resolved through the Context
	 * when the notification is built.
	 */
	private final int icon, subject, body;

	/**
	 * Extra key under which send stores the enum constant in the tap intent, so a receiver must
	 * read it back with this same key.
	 */
	public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

	TripNotificationEnum(TripType tripType, NotificationTypeEnum notifType, int icon, int subject, int body) {
		this.tripType = tripType;
		this.notifType = notifType;
		this.icon = icon;
		this.subject = subject;
		this.body = body;
	}

	public NotificationTypeEnum getNotifType() {
		return notifType;
	}

	public int getIcon() {
		return icon;
	}

	public int getSubject() {
		return subject;
	}

	public int getBody() {
		return body;
	}

	public TripType getTripType() {
		return tripType;
	}
}
