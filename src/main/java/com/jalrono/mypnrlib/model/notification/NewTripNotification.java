/*
 * Builds the subject and body lines that announce a newly added train or flight trip. For trains,
 * the body resource is formatted with the PNR and the status. For flights, it is formatted with
 * the current segment's flight code (or the PNR when that code is empty) and the departure and
 * arrival airport codes. Any other type uses its body resource unformatted, and the text is split
 * into one entry per line.
 */
package com.jalrono.mypnrlib.model.notification;

import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.util.ArrayList;
import java.util.List;

public class NewTripNotification extends TripNotification<TravelItinerary> {

    @Override
    public String getSubject() {
        return getContext().getString(getNotifType().getSubject());
    }

    @Override
    public List<String> getBody() {
        List<String> result = new ArrayList<String>();
        String bodyStr = "";
        switch (getNotifType()) {
            case NEW_TRAIN:
                TrainItinerary trainIt = (TrainItinerary) getTrip();
                bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                        trainIt.getPnr(), trainIt.getStatus());
                break;

            case NEW_FLIGHT:
                // The current segment's fields are read directly, so a flight trip must have a
                // current segment.
                final FlightSegment segment = ((FlightItinerary)getTrip()).getCurrentTripSegment();
                // String concatenation never gives null; a null airline code or flight number
                // becomes the text "null". So the emptiness check below catches only the case
                // where both parts are empty.
                bodyStr = segment.getAirlineCode() + segment.getFlightNumber();
                if (StringUtils.isEmpty(bodyStr)) {
                    bodyStr = getTrip().getPnr();
                }
                String departAirportCode = segment.getDepartAirportCode();
                if (StringUtils.isEmpty(departAirportCode))
                    departAirportCode = "";
                String arriveAirportCode = segment.getArriveAirportCode();
                if (StringUtils.isEmpty(arriveAirportCode))
                    arriveAirportCode = "";
                // If either airport code is empty or blank, the body resource is not used, and the
                // body stays the bare flight code or PNR.
                if (StringUtils.isNotBlank(departAirportCode) && StringUtils.isNotBlank(arriveAirportCode)) {
                    bodyStr = String.format(getContext().getString(getNotifType().getBody()),
                            bodyStr, departAirportCode, arriveAirportCode);
                }

                break;

            default:
                bodyStr = getContext().getString(getNotifType().getBody());
                break;
        }
        // The regex matches line feeds only, and any trailing empty pieces are dropped from the
        // result.
        String[] strArr = bodyStr.split("\\n");
        for (int i = 0; i < strArr.length; i++) {
            result.add(strArr[i]);
        }

        return result;

    }
}
