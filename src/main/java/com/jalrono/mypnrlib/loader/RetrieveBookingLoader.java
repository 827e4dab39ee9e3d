/*
 * Fetches a booking for one PNR from the remote booking endpoint on a background thread, then
 * enriches the locally stored itinerary that has the same pnr with data from the response. After
 * the fetch it runs a trip sync and only then reads the itinerary from the database, so the lookup
 * sees the synced rows. Response segments are matched to stored segments, passengers are indexed,
 * and pricing entries then link each passenger to segments with a per-segment booking status. It
 * returns null when no stored itinerary exists or when an IO or SQL error occurs, while malformed
 * individual entries are skipped.
 */
package com.jalrono.mypnrlib.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.common.UrlBuilder;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.helper.TripSyncHelper;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightSegment;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveBookingLoader extends AsyncTaskLoader<FlightItinerary> {

    private String pnr;
    private Integer providerId;

    public RetrieveBookingLoader(Context context, String pnr, Integer providerId) {
        super(context);
        this.pnr = pnr;
        this.providerId = providerId;
    }

    @Override
    public FlightItinerary loadInBackground() {
        // The URL is built from both the PNR and the provider id given to the constructor, while
        // the database lookup below filters on the pnr alone.
        String url = UrlBuilder.getRetrieveBookingUrl(pnr, providerId);
        try {
            JSONObject jsonObject =
                    HttpClient.getInstance().fetch(JSONObject.class, url);
            JSONObject dataJsonObject = JsonValues.getJSONObject(jsonObject, "data");

            new TripSyncHelper(getContext()).sync();
            FlightItinerary flightItinerary =
                    OrmDatabaseHelper.getInstance(getContext()).getFlightItineraryDao()
                            .queryBuilder()
                            .where()
                            .eq("pnr", pnr)
                            .queryForFirst();

            // A response that has no matching stored itinerary is dropped; nothing is created from
            // the JSON alone.
            if (flightItinerary == null) {
                return null;
            }

            if (dataJsonObject != null) {
                flightItinerary.setBookingClass(JsonValues.getString(dataJsonObject, "cabinType"));

                // Maps the response's segmentIndex to the stored segment it matched, so that
                // pricing entries, which refer to segments only by that index, can find them
                // later.
                Map<Integer, FlightSegment> indexedSegments = new HashMap<Integer, FlightSegment>();
                JSONArray segments =
                        JsonValues.getJSONArray(
                                JsonValues.getJSONObject(dataJsonObject, "flights"), "flightList");
                for (int i = 0; i < segments.length(); i++) {
                    try {
                        JSONArray segmentList = JsonValues.getJSONArray(
                                JsonValues.getJSONObject(segments.getJSONObject(i), "segments"),
                                "segmentList");
                        for (int j = 0; j < segmentList.length(); j++) {
                            JSONObject segmentObject = segmentList.getJSONObject(j);
                            FlightSegment segment = findSegment(flightItinerary,
                                    JsonValues.getString(segmentObject, "departAirportCode"),
                                    JsonValues.getString(segmentObject, "arriveAirportCode"),
                                    JsonValues.getString(segmentObject, "airlineCode"),
                                    JsonValues.getInteger(segmentObject, "flightNumber"));
                            // A matched segment's passenger list is cleared so that it is rebuilt
                            // only from this response; stored segments that match no response
                            // entry keep their old list.
                            if (segment != null) {
                                segment.setPaxList(null);
                                indexedSegments.put(
                                        JsonValues.getInteger(segmentObject, "segmentIndex"),
                                        segment);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed flight entry skips the rest of its own segments, and the
                        // loop goes on with the next flight entry.
                        e.printStackTrace();
                    }
                }

                Map<Integer, FlightPax> indexedPaxList = new HashMap<Integer, FlightPax>();
                JSONArray paxInfoList = JsonValues.getJSONArray(dataJsonObject, "paxInfoList");
                for (int i = 0; i < paxInfoList.length(); i++) {
                    try {
                        JSONObject paxInfo = paxInfoList.getJSONObject(i);
                        FlightPax flightPax = new FlightPax();
                        // The id is the entry's position in paxInfoList, while the map key below
                        // is the entry's own "index" field, and pricing entries refer to
                        // passengers by that key.
                        flightPax.setId(i);
                        flightPax.setName(JsonValues.getString(paxInfo, "title") + " " +
                                JsonValues.getString(paxInfo, "firstName") + " " + JsonValues
                                .getString(paxInfo, "lastName"));
                        indexedPaxList
                                .put(JsonValues.getInteger(paxInfo, "index"), flightPax);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONArray paxPricingInfoList =
                        JsonValues.getJSONArray(dataJsonObject, "paxPricingInfoList");
                for (int i = 0; i < paxPricingInfoList.length(); i++) {
                    try {
                        JSONObject paxPricingInfo = paxPricingInfoList.getJSONObject(i);
                        FlightPax pax =
                                indexedPaxList.get(
                                        JsonValues.getInteger(paxPricingInfo, "paxInfoIndex"));
                        if (pax != null) {
                            JSONArray bookingInfoList =
                                    JsonValues.getJSONArray(paxPricingInfo, "bookingInfoList");
                            for (int j = 0; j < bookingInfoList.length(); j++) {
                                JSONObject bookingInfo = bookingInfoList.getJSONObject(j);
                                FlightSegment segment = indexedSegments
                                        .get(JsonValues.getInteger(bookingInfo, "segmentIndex"));
                                if (segment != null) {
                                    // Each segment gets its own copy of the passenger, so that
                                    // setting one segment's booking status does not overwrite the
                                    // status already given on another segment.
                                    FlightPax segmentPax = pax.clone();
                                    segmentPax.setBookingStatus(FlightPax.BookingStatus
                                            .parseBookingStatus(JsonValues
                                                    .getString(bookingInfo, "bookingStatus")));
                                    // The list is created on first use, so a matched segment that
                                    // no pricing entry refers to keeps the null set earlier rather
                                    // than an empty list.
                                    if (segment.getPaxList() == null) {
                                        segment.setPaxList(new ArrayList<FlightPax>());
                                    }
                                    segment.getPaxList().add(segmentPax);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }

            }
            return flightItinerary;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first stored segment whose depart and arrive airports, airline code and flight
     * number all match, ignoring case. The number is compared as text: 101 matches "101" but not
     * "0101". The three string arguments must be non-null, because they are the receivers of
     * equalsIgnoreCase.
     */
    public static FlightSegment findSegment(FlightItinerary flightItinerary, String departAirport,
            String arrivalAirport, String airlineCode, int flightNumber) {
        for (FlightSegment segment : flightItinerary.getSegments()) {
            if (departAirport.equalsIgnoreCase(segment.getDepartAirportCode())
                    && arrivalAirport.equalsIgnoreCase(segment.getArriveAirportCode())
                    && airlineCode.equalsIgnoreCase(segment.getAirlineCode())
                    && Integer.toString(flightNumber).equalsIgnoreCase(segment.getFlightNumber())) {
                return segment;
            }
        }
        return null;
    }

}
