/*
 * Builds the subject and body lines of a flight e-ticket notification. The ETICKET_FLIGHT type
 * formats its body resource with the flight code and the updated departure time in the departure
 * timezone. Any other type uses its body resource unformatted, and the text is split into one list
 * entry per line.
 */
package com.jalrono.mypnrlib.model.notification;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;

import java.util.ArrayList;
import java.util.List;

public class EticketTripNotification extends TripNotification<FlightItinerary> {
    /**
     * Two hours multiplied by MILLIS_PER_HOUR, then divided by 1000.
     */
    public static final long FLIGHT_ETICKET_GAP = 2L * DateUtils.MILLIS_PER_HOUR / 1000L;

    @Override
    public String getSubject() {
        return getContext().getString(getNotifType().getSubject());
    }

    @Override
    public List<String> getBody() {
        List<String> result = new ArrayList<String>();
        String bodyStr = "";
        {

            switch (getNotifType()) {
                case ETICKET_FLIGHT:
                    bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                            getSegment().getAirlineCode() + getSegment().getFlightNumber(),
                            DateUtils.formatDate(getSegment().getUpdatedDepart(), "dd MMM, hh:mm a", getSegment().getDepartTimezone()));
                    break;

                default:
                    bodyStr = getContext().getString(getNotifType().getBody());
                    break;
            }
            // split drops trailing empty strings, so a body ending in a newline adds no empty
            // line.
            String[] strArr = bodyStr.split("\\n");
            for (int i = 0; i < strArr.length; i++) {
                result.add(strArr[i]);
            }

        }
        return result;
    }
}
