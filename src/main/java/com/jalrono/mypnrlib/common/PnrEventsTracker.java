/*
 * Turns saved train, flight and hotel trips into analytics event parameter maps and sends them
 * through the shared JalronoTracker instance. Each method reads the itinerary, fills a
 * String-to-Object map with named fields and pushes one named event. For one attribution target it
 * also sends the same map under a second event name. All work sits inside a try block, so a
 * missing field or empty segment list silently drops the whole event; only the hotel method logs
 * the exception to Crashlytics.
 */
package com.jalrono.mypnrlib.common;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.social.IxiSocial;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.hotel.HotelItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PnrEventsTracker {

    public static final String TAG = PnrEventsTracker.class.getSimpleName();

    /**
     * Parameters cover route, train, boarding date and status flags, plus the trip length when
     * both updated times are known.
     */
    public static void trackTrainPnrAddition(TrainItinerary itinerary) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("PNR Number", "PNR: " + itinerary.getPnr());
            params.put("Origin", itinerary.getDepartStationName());
            params.put("Origin Code", itinerary.getDepartStationCode());
            // Destination uses the first non-null of embark city, deboarding station name and
            // deboarding station code. It stays an empty string if all three are null.
            String destination = "";
            if (itinerary.getTrainEmbarkCity() != null) {
                destination = itinerary.getTrainEmbarkCity();
            } else if (itinerary.getDeboardingStationName() != null) {
                destination = itinerary.getDeboardingStationName();
            } else if (itinerary.getDeboardingStationCode() != null) {
                destination = itinerary.getDeboardingStationCode();
            }
            params.put("Destination", destination);
            params.put("Destination Code", itinerary.getArriveStationCode());
            params.put("Boarding Station Code", itinerary.getBoardingStationCode());
            params.put("Train Number", itinerary.getTrainNumber());
            params.put("Board Date", itinerary.getScheduledBoardTime());
            params.put("Status", itinerary.getStatus());
            params.put("Confirmed", itinerary.isConfirmed());
            // Waitlisted is derived rather than read: it is true only when the booking is neither
            // confirmed nor canceled.
            params.put("Waitlisted", !itinerary.isConfirmed() && !itinerary.isCanceled());
            params.put("Canceled", itinerary.isCanceled());
            if (itinerary.getUpdatedDeboardTime() != null
                    && itinerary.getUpdatedBoardTime() != null) {
                // The millisecond difference is divided by one minute's worth of milliseconds and
                // truncated to int. A 10:00 board and a 13:30 deboard give 210; an extra 59
                // seconds still adds nothing.
                params.put("Duration Minutes", (int) ((itinerary.getUpdatedDeboardTime().getTime() - itinerary.getUpdatedBoardTime().getTime()) / DateUtils.MILLIS_PER_MINUTE));
            }

            JalronoTracker.getInstance().pushCleverTapEvent("Add Train PNR", params);

            if (JalronoTracker.getInstance().getAttributionTarget() == JalronoTracker.AttributionTarget.MICROMAX)
                JalronoTracker.getInstance().trackKeenEvent("mmx_add_train_pnr", params);

        } catch (Exception e) {

        }
    }

    /**
     * Origin and leave date come from the first segment of the whole trip, and destination from
     * the last onward segment, so a return leg never becomes the destination. The PNR is included
     * only for booking-type trips.
     */
    public static void trackFlightTripAddition(FlightItinerary trip) {
        try {
            Map<String, Object> params = new HashMap<>();
            if (trip.getType() == FlightItinerary.Type.BOOKING) {
                params.put("PNR Number", trip.getPnr());
            }
            // The segments are copied into a list so the first one can be read by index. An empty
            // trip throws here and no event is sent.
            List<FlightSegment> segments = new ArrayList<FlightSegment>(trip.getSegments());
            params.put("Origin", segments.get(0).getDepartAirport());
            params.put("Origin Code", segments.get(0).getDepartAirportCode());
            params.put("Leave Date", segments.get(0).getScheduledDeparture());
            List<FlightSegment> onwardSegments = trip.getOnwardSegments();
            params.put("Destination", onwardSegments.get(onwardSegments.size() - 1).getArriveAirport());
            params.put("Destination Code", onwardSegments.get(onwardSegments.size() - 1).getArriveAirportCode());
            if (trip.isReturn()) {
                List<FlightSegment> returnSegments = trip.getReturnSegments();
                params.put("Return Date", returnSegments.get(0).getScheduledDeparture());
            }

            if (StringUtils.isNotBlank(trip.getCurrentTripSegment().getBookingClass())) {
                params.put("Class", trip.getCurrentTripSegment().getBookingClass());
            }

            if (trip.getPassengers() != null && !trip.getPassengers().isEmpty()) {
                params.put("Adults", trip.getPassengers().size());
                // Passengers are copied into a list so the first one's name can be taken as the
                // passenger name.
                params.put("Passenger Name", new ArrayList<>(trip.getPassengers()).get(0).getName());
            }

            // Sets collapse repeats, so a code or number is reported only when every segment
            // shares it. Segments AI101 and AI102 give one airline code, which is reported, and
            // two flight numbers, which are left out.
            Set<String> airlineCodes = new HashSet<>();
            Set<String> flightNumbers = new HashSet<>();
            for (FlightSegment segment : trip.getSegments()) {
                airlineCodes.add(segment.getAirlineCode());
                flightNumbers.add(segment.getFlightNumber());
            }
            if (airlineCodes.size() == 1) {
                params.put("Airline Code", new ArrayList<>(airlineCodes).get(0));
            }
            if (flightNumbers.size() == 1) {
                params.put("Flight Number", new ArrayList<>(flightNumbers).get(0));
            }

            JalronoTracker.getInstance().pushCleverTapEvent("Add Flight Trip", params);

            if (JalronoTracker.getInstance().getAttributionTarget() == JalronoTracker.AttributionTarget.MICROMAX)
                JalronoTracker.getInstance().trackKeenEvent(
                        "mmx_add_flight_pnr", params);
        } catch (Exception e) {

        }
    }

    /**
     * Builds the same route fields as trackFlightTripAddition, but always includes the PNR and
     * sends only the "Flight SMS Received" event. The context argument is not read.
     */
    public static void trackFlightSmsReceived(Context ctx, FlightItinerary trip) {

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("PNR Number", trip.getPnr());

            List<FlightSegment> segments = new ArrayList<FlightSegment>(trip.getSegments());
            params.put("Origin", segments.get(0).getDepartAirport());
            params.put("Origin Code", segments.get(0).getDepartAirportCode());
            params.put("Leave Date", segments.get(0).getScheduledDeparture());
            List<FlightSegment> onwardSegments = trip.getOnwardSegments();
            params.put("Destination", onwardSegments.get(onwardSegments.size() - 1).getArriveAirport());
            params.put("Destination Code", onwardSegments.get(onwardSegments.size() - 1).getArriveAirportCode());

            if (onwardSegments.size() == 1)
                params.put("Airline Code", onwardSegments.get(0).getAirlineCode());

            if (trip.isReturn()) {
                List<FlightSegment> returnSegments = trip.getReturnSegments();
                params.put("Return Date", returnSegments.get(0).getScheduledDeparture());

                // A single-segment return overwrites any airline code set from a single-segment
                // onward leg, since both use the same key.
                if (returnSegments.size() == 1)
                    params.put("Airline Code", returnSegments.get(0).getAirlineCode());
            }

            JalronoTracker.getInstance().pushCleverTapEvent("Flight SMS Received",
                    params);
        } catch (Exception e) {

        }
    }

    /**
     * Origin, leave date and destination all come from the onward segments, and a return date is
     * added only when return segments exist. The event goes to the push call and logFacebookEvent,
     * and to the second tracker only for the one attribution target.
     */
    public static void trackFlightCancellation(Context context, FlightItinerary trip) {
        try {
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("Type", "Android App");

            List<FlightSegment> onwardSegments = trip.getOnwardSegments();

            params.put("Leave Date", onwardSegments.get(0).getScheduledDeparture());
            params.put("Origin", onwardSegments.get(0).getDepartAirport());
            params.put("Origin Code", onwardSegments.get(0).getDepartAirportCode());
            params.put("Destination", onwardSegments.get(onwardSegments.size() - 1).getArriveAirport());
            params.put("Destination Code", onwardSegments.get(onwardSegments.size() - 1).getArriveAirportCode());

            List<FlightSegment> returnSegments = trip.getReturnSegments();
            if (returnSegments != null && !returnSegments.isEmpty()) {
                params.put("Return Date", returnSegments.get(0).getScheduledDeparture());
            }

            params.put("Passengers", trip.getPassengers().size());
            params.put("ProviderId", trip.getProviderId());

            // The null check comes first because comparing a null boxed id with 12 would throw on
            // unboxing. For id 12, a fixed provider name is added next to the numeric id.
            if (trip.getProviderId() != null && trip.getProviderId() == 12) {
                params.put("Provider", "Cleartrip");
            }

            params.put("Booking ID", trip.getBookingId());

            // The signed-in social email is preferred, with the device's primary account as the
            // fallback. When both are blank, no Email key is set.
            if (StringUtils.isNotBlank(IxiSocial.getInstance().getEmail())) {
                params.put("Email", IxiSocial.getInstance().getEmail());
            } else if (StringUtils.isNotBlank(CommonUtils.getPrimaryGoogleAccount(context))) {
                params.put("Email", CommonUtils.getPrimaryGoogleAccount(context));
            }

            JalronoTracker.getInstance().pushCleverTapEvent("Flight Cancel", params);
            JalronoTracker.getInstance().logFacebookEvent(context, "flightCancel");

            if (JalronoTracker.getInstance().getAttributionTarget() == JalronoTracker.AttributionTarget.MICROMAX)
                JalronoTracker.getInstance().trackKeenEvent("mmx_flight_cancel", params);

        } catch (Exception e) {

        }
    }

    /**
     * Sends the cancellation to up to five sinks in turn. If one throws, the ones after it are
     * skipped and the exception goes to Crashlytics.
     */
    public static void trackHotelCancel(Context context, HotelItinerary trip) {
        try {
            final Map<String, Object> params = new HashMap<String, Object>();

            params.put("Type", "Android App");
            params.put("City Name", trip.getHotel().getCity());
            params.put("Checkin Date", trip.getBooking().getCheckInDate());
            params.put("Checkout Date", trip.getBooking().getCheckOutDate());
            params.put("Hotel Name", trip.getHotel().getName());
            params.put("Price", trip.getBooking().getAmount());

            if (StringUtils.isNotBlank(IxiSocial.getInstance().getEmail())) {
                params.put("Email", IxiSocial.getInstance().getEmail());
            } else if (StringUtils.isNotBlank(CommonUtils.getPrimaryGoogleAccount(context))) {
                params.put("Email", CommonUtils.getPrimaryGoogleAccount(context));
            }

            params.put("No of rooms", trip.getBooking().getRoomCount());
            // Guests are adults plus children, so 2 adults and 1 child report 3.
            params.put("No of guests", (trip.getBooking().getAdultCount() + trip.getBooking().getChildCount()));

            JalronoTracker.getInstance().pushCleverTapEvent("Hotel Cancel", params);

            if (JalronoTracker.getInstance().getAttributionTarget() == JalronoTracker.AttributionTarget.MICROMAX)
                JalronoTracker.getInstance().trackKeenEvent("mmx_hotel_cancel", params);

            JalronoTracker.getInstance().logFacebookEvent(context, "hotelCancel");
            JalronoTracker.getInstance().trackBranchEvent("hotelCancel", params);
            JalronoTracker.getInstance().logAnswersEvent("hotelCancel", params);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

}
