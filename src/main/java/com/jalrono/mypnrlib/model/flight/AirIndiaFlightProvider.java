/*
 * Looks up a flight booking on the airline's reservations site by posting the passenger's names
 * and PNR to its guest logon form. It then hands the HTML reply to FlightPNRStatusHelper, with a
 * scraper name, to build a FlightItinerary. Each lookup first fetches the reservations home page
 * to read a hidden secret input that the form carries, so one call makes two HTTP requests.
 */
package com.jalrono.mypnrlib.model.flight;

import android.content.Context;

import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.http.FlightPNRStatusHelper;
import com.jalrono.util.scraper.DocumentFilter;
import com.jalrono.util.scraper.Match;
import com.jalrono.util.scraper.Pattern;
import com.jalrono.util.scraper.TagGroup;
import com.jalrono.util.scraper.TaggedDocument;
import com.jalrono.util.scraper.Tagexp;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.io.IOException;

public class AirIndiaFlightProvider extends FlightProvider {

	/**
	 * Identifier passed to FlightPNRStatusHelper together with the reply page.
	 */
	private static final String SCRAPER_NAME = "flights.AirIndia.PNRScraper";
	
	private static final String AIR_INDIA_HOME_URL = "https://book.airindia.in/itd/itd/lang/en/reservations";
	
	private static final String AIR_INDIA_PNR_URL = AIR_INDIA_HOME_URL + "/guestlogon";
	
	@Override
	public FlightItinerary fetchTripDetails(Context context, String pnr, String airlineCode,
			String firstName, String lastName, String emailAddr, String departDate,
			String providerSite, String departAirportCode)
			throws TripApiException, TripParseException {
		
		FormEncodingBuilder body = new FormEncodingBuilder();
                // The secret is fetched before the rest of the form is built. It is an empty
                // string if that fetch or the match failed.
                body = body.add("secret", getSecretParam());
                body = body.add("forename", firstName);
                body = body.add("surname", lastName);
                body = body.add("reference", pnr);
                body = body.add("viewButton", "View");
		
		Request request = HttpClient.getInstance().newRequestBuilder(AIR_INDIA_PNR_URL).post(body.build()).build();
		
		String result;
		try {
			result = HttpClient.getInstance().executeRequest(String.class, request);
			// A null body and an IOException both end as TripApiException with the same message
			// naming the PNR.
			if(result == null) {
				throw new TripApiException("Problem fetching response for pnr " + pnr);
			}
			return FlightPNRStatusHelper.getTripDetail(context, pnr, airlineCode, firstName, lastName, emailAddr, departDate, providerSite, departAirportCode, result, SCRAPER_NAME);
		} catch (IOException e) {
			throw new TripApiException("Problem fetching response for pnr " + pnr);
		}
		
	}
	
	/** Reads the hidden "secret" input from the reservations home page. */
	private static String getSecretParam() {
		String response = null;
		// The empty default is returned when the page cannot be read or has no matching input. An
		// IOException is printed rather than thrown.
		String secret = "";
		try {
			response = HttpClient.getInstance().fetch(String.class, AIR_INDIA_HOME_URL);
			if(response != null) {
				// After the document is filtered, this matches the first hidden input named secret
				// and reads its value attribute.
				Pattern secretPattern = new Tagexp("(?{secretLine}<input type=hidden class=hidden name=secret>)(?{end})");
				TaggedDocument tdoc = new TaggedDocument(response);
		        tdoc.addFilter(new DocumentFilter());
		        Match secretMatcher = secretPattern.matcher(tdoc).next();
		        
		        if(secretMatcher != null){
		        	secret = ((TagGroup) secretMatcher.getGroup("secretLine")).getTag().getAttribute("value");
		        }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return secret;
        
	}

}
