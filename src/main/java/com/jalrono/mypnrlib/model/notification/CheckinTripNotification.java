/*
 * Builds the subject and body lines of a flight check-in notification from the string resources
 * named by the notification type. The check-in open and check-in close types fill the body with
 * the flight code (airline code followed by flight number) and the updated departure time, shown
 * in the departure timezone. Any other type uses its body resource without formatting, and the
 * final text is split into one list entry per line.
 */
package com.jalrono.mypnrlib.model.notification;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;

import java.util.ArrayList;
import java.util.List;

public class CheckinTripNotification extends TripNotification<FlightItinerary> {
    /**
     * Each gap is an hour count multiplied by MILLIS_PER_HOUR and then divided by 1000, so these
     * values are not in milliseconds.
     */
    public static final long FLIGHT_CHECKIN_GAP = 24L * DateUtils.MILLIS_PER_HOUR / 1000L;
    public static final long FLIGHT_CHECKIN_GAP_MIN = 20L * DateUtils.MILLIS_PER_HOUR / 1000L;
    public static final long FLIGHT_CHECKIN_CLOSE_GAP = 5L * DateUtils.MILLIS_PER_HOUR / 1000L;
    public static final long FLIGHT_CHECKIN_CLOSE_GAP_MIN = 3L * DateUtils.MILLIS_PER_HOUR / 1000L;

    @Override
    public String getSubject() {
        return getContext().getString(getNotifType().getSubject());
    }

    @Override
    public List<String> getBody() {
        List<String> result = new ArrayList<String>();
        String bodyStr = "";
        switch (getNotifType()) {
            case CHECKIN_OPEN_FLIGHT:
                // The format pattern shows day, short month, and a 12-hour clock with AM/PM, for
                // example 05 Mar, 07:45 PM.
                bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                        getSegment().getAirlineCode() + getSegment().getFlightNumber(),
                        DateUtils.formatDate(getSegment().getUpdatedDepart(), "dd MMM, hh:mm a", getSegment().getDepartTimezone()));
                break;

            case CHECKIN_CLOSE_FLIGHT:
                bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                        getSegment().getAirlineCode() + getSegment().getFlightNumber(),
                        DateUtils.formatDate(getSegment().getUpdatedDepart(), "dd MMM, hh:mm a", getSegment().getDepartTimezone()));
                break;
            default:
                bodyStr = getContext().getString(getNotifType().getBody());
                break;
        }
        // The regex matches line feeds only, and split drops trailing empty strings, so a body
        // that ends in a newline gets no blank last line.
        String[] strArr = bodyStr.split("\\n");
        for (int i = 0; i < strArr.length; i++) {
            result.add(strArr[i]);
        }
        return result;
    }
}
