/*
 * Retrieves a booking from an airline website by posting the last name and booking reference. It
 * then fetches the confirmation page and passes that HTML to FlightPNRStatusHelper, together with
 * SCRAPER_NAME, to extract the itinerary. The two requests must run in this order. A null response
 * from either request, and any IOException, become a TripApiException.
 */
package com.jalrono.mypnrlib.model.flight;

import android.content.Context;

import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.http.FlightPNRStatusHelper;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

public class MalaysianAirlinesFlightProvider extends FlightProvider{
    /**
     * Identifies the scraper configuration the helper uses on the confirmation page.
     */
    private static final String SCRAPER_NAME = "flights.MalaysianAirlines.PNRDetails";
    private static final String MALAYSIAN_HOME_URL = "https://bookings.malaysiaairlines.com" +
            "/MHOnline/ReservationRetrieveRemote.do";
    private static final String MALAYSIAN_PNR_URL = "https://bookings.malaysiaairlines.com" +
            ":443/MHOnline/ConfirmationForward.do";


    @Override
    public FlightItinerary fetchTripDetails(Context context, String pnrNo,
                                           String airlineCode, String firstName, String lastName,
                                           String email, String departDate, String providerSite,
                                           String departAirportCode) throws TripApiException,
            TripParseException {
        // The passenger's last name and the PNR are the only traveller details sent; the other
        // parameters are passed on only to the helper.
        RequestBody body = new FormEncodingBuilder()
                .add("remoteSearchCriteria.travelerLastName", lastName)
                .add("bookingReference", pnrNo).add("vsessionid", "")
                .add("ajaxAction", "true")
                .build();
        Request request = HttpClient.getInstance().newRequestBuilder(MALAYSIAN_HOME_URL)
                .post(body)
                .build();
        String response;
        try {
            // the retrieve call opens the booking session that the confirmation page reads from
            response = HttpClient.getInstance().executeRequest(String.class, request);
            if(response == null){
                throw new TripApiException("Problem fetching response for pnr " + pnrNo);
            }

            // The body of the first response is discarded; only the confirmation page is parsed.
            response = HttpClient.getInstance().fetch(String.class,
                    MALAYSIAN_PNR_URL);
            if(response == null){
                throw new TripApiException("Problem fetching response for pnr " + pnrNo);
            }
            // Uses the helper overload that takes the already-fetched HTML and a scraper name.
            return FlightPNRStatusHelper.getTripDetail(context, pnrNo, airlineCode,
                    firstName, lastName, email, departDate, providerSite, departAirportCode, response,
                    SCRAPER_NAME);
        } catch (IOException e) {
            // Network failures are reported the same way as empty responses.
            throw new TripApiException("Problem fetching response for pnr " + pnrNo);
        }



    }


}
