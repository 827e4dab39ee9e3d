/*
 * Builds the subject and body lines of on-time, scheduled and delay notifications for trains and
 * flights. The train types cast the trip to TrainItinerary and format the body resource with the
 * train number and a date. The flight types format it with the flight code, the departure and
 * arrival airport codes, and the updated departure time in the departure timezone. Any other type
 * uses the body resource as is, and the text is split into one entry per line.
 */
package com.jalrono.mypnrlib.model.notification;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.util.ArrayList;
import java.util.List;

public class DelayTripNotification extends TripNotification<TravelItinerary> {
    /**
     * Four hours multiplied by MILLIS_PER_HOUR, then divided by 1000.
     */
    public static final long FLIGHT_DELAY_GAP = 4L * DateUtils.MILLIS_PER_HOUR / 1000L;

    @Override
    public String getSubject() {
        return getContext().getString(getNotifType().getSubject());
    }

    @Override
    public List<String> getBody() {
        List<String> result = new ArrayList<String>();
        String bodyStr = "";
        switch (getNotifType()) {
            // The cast requires the train notification types to be set only on a TrainItinerary
            // trip; any other trip throws ClassCastException here.
            case ONTIME_TRAIN:
                bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                        ((TrainItinerary) getTrip()).getTrainNumber(),
                        DateUtils.formatWithPattern(getTrip().getJourneyDate(), "dd MMM, hh:mm a"));
                break;
            case SCHEDULED_TRAIN:
                bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                        ((TrainItinerary) getTrip()).getTrainNumber(),
                        DateUtils.formatWithPattern(getTrip().getJourneyDate(), "dd MMM, hh:mm a"));
                break;
            // A delayed train shows its board time, while the on-time and scheduled cases show the
            // journey date.
            case DELAY_TRAIN:
                bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                        ((TrainItinerary) getTrip()).getTrainNumber(),
                        DateUtils.formatWithPattern(((TrainItinerary) getTrip()).getBoardTime(), "dd MMM, hh:mm a"));
                break;
            // The braces give each flight case its own scope, so both cases can declare a local
            // named segment.
            case ONTIME_FLIGHT: {
                final FlightSegment segment = getSegment();
                bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                        segment.getAirlineCode() + segment.getFlightNumber(),
                        segment.getDepartAirportCode(),
                        segment.getArriveAirportCode(),
                        DateUtils.formatDate(segment.getUpdatedDepart(), "dd MMM, hh:mm a", segment.getDepartTimezone()));
                break;
            }
            case DELAY_FLIGHT: {
                final FlightSegment segment = getSegment();
                bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                        segment.getAirlineCode() + segment.getFlightNumber(),
                        segment.getDepartAirportCode(),
                        segment.getArriveAirportCode(),
                        DateUtils.formatDate(segment.getUpdatedDepart(), "dd MMM, hh:mm a", segment.getDepartTimezone()));
                break;
            }
            default:
                bodyStr = getContext().getString(getNotifType().getBody());
                break;
        }
        // Splitting on line feeds turns a multi-line resource into separate body lines; trailing
        // empty pieces are dropped.
        String[] strArr = bodyStr.split("\\n");
        for (int i = 0; i < strArr.length; i++) {
            result.add(strArr[i]);
        }
        return result;
    }
}
