/*
 * Retrieves a train PNR's status over HTTP and maps it onto a TrainItinerary, either as a new trip
 * or by copying onto an existing one. Both public methods go through fetch. fetch builds the URL
 * from NetworkUtils, lets TripSyncHelper parse the common fields, then reads the extra live keys
 * from the same first itinerary object. getTripDetail also pushes the new trip to the trip sync.
 * updateTripDetail copies field by field, so the caller's object and its passenger rows keep their
 * identity.
 */
package com.jalrono.mypnrlib.http;

import android.content.Context;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.helper.TripSyncHelper;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a train PNR from the backend. The answer is one trip in the shape the trip sync reads
 * ({"version":1,"itineraries":[{"type":"TRAIN",...}]}), parsed by TripSyncHelper, plus the live
 * keys the sync does not carry: cities, platforms, station WiFi, cancellation charge and running
 * status.
 */
public class TrainPNRStatusHelper {

    /**
     * fetch prefixes NetworkUtils.getBaseUrl() and appends the PNR directly after "pnr=". For
     * example, base + this + "1234567890".
     */
    public static final String JALRONO_TRAIN_PNR_API_PAGE = "/rest/trip/train/pnr_status?pnr=";

    /**
     * Seconds before the journey in which the train's delay is checked: 6 hours.
     */
    public static final long TRAIN_DELAY_CHECK = 6L * DateUtils.MILLIS_PER_HOUR / 1000L;

    /**
     * A new trip for the PNR, valid (lastUpdated is now) and sent to the trip sync. The caller
     * stores it.
     */
    public static TrainItinerary getTripDetail(Context context, String pnr)
            throws TripApiException, TripParseException {
        // fetch throws before any state changes, so a failed lookup neither sets lastUpdated nor
        // reaches the sync.
        TrainItinerary trainItinerary = fetch(pnr);
        trainItinerary.setLastUpdated(new Date(System.currentTimeMillis()));
        // Sent before it is returned, so the sync already sees the trip with its fresh
        // lastUpdated.
        new TripSyncHelper(context).sendTrip(trainItinerary);
        return trainItinerary;
    }

    /**
     * Refreshes the given trip in place from the backend and sets lastUpdated. Passengers are
     * merged into the existing objects by position, so stored rows keep their ids; nothing is
     * written to the database.
     */
    public static void updateTripDetail(Context context, TrainItinerary trip)
            throws TripApiException, TripParseException {
        // All copying comes after fetch, so if fetch throws, the trip is left completely
        // untouched.
        TrainItinerary fetched = fetch(trip.getPnr());
        // Each field is overwritten even when the fetched value is null, so stale values from an
        // earlier lookup are not kept.
        trip.setTrainNumber(fetched.getTrainNumber());
        trip.setTrainName(fetched.getTrainName());
        trip.setDepartStationName(fetched.getDepartStationName());
        trip.setDepartStationCode(fetched.getDepartStationCode());
        trip.setBoardingStationName(fetched.getBoardingStationName());
        trip.setBoardingStationCode(fetched.getBoardingStationCode());
        trip.setScheduledBoardTime(fetched.getScheduledBoardTime());
        trip.setArriveStationName(fetched.getArriveStationName());
        trip.setArriveStationCode(fetched.getArriveStationCode());
        trip.setDeboardingStationName(fetched.getDeboardingStationName());
        trip.setDeboardingStationCode(fetched.getDeboardingStationCode());
        trip.setScheduledDeboardTime(fetched.getScheduledDeboardTime());
        trip.setFare(fetched.getFare());
        trip.setFareClass(fetched.getFareClass());
        trip.setChartPrepared(fetched.isChartPrepared());
        trip.setScheduleUpdated(fetched.isScheduleUpdated());
        trip.setTrainBoardCity(fetched.getTrainBoardCity());
        trip.setTrainEmbarkCity(fetched.getTrainEmbarkCity());
        trip.setDepartPlatform(fetched.getDepartPlatform());
        trip.setArrivePlatform(fetched.getArrivePlatform());
        trip.setBoardingStationHasWifi(fetched.isBoardingStationHasWifi());
        trip.setDeboardingStationHasWifi(fetched.isDeboardingStationHasWifi());
        trip.setCurrentCancellationCharge(fetched.getCurrentCancellationCharge());
        trip.setRunningStatus(fetched.getRunningStatus());

        // A trip without a list gets an empty one, so fetched passengers can be appended below.
        if (trip.getPassengers() == null) {
            trip.setPassengers(new ArrayList<TrainPax>());
        }
        // The copy fixes how many passengers existed before appends grow the live list, so the
        // index alone decides between merge and append.
        List<TrainPax> current = new ArrayList<>(trip.getPassengers());
        int i = 0;
        for (TrainPax trainPax : fetched.getPassengers()) {
            // Example: with 2 stored and 3 fetched, positions 0 and 1 are merged and the third is
            // appended. With 3 stored and 2 fetched, the third stored passenger stays as it was.
            if (i < current.size()) {
                current.get(i).merge(trainPax);
            } else {
                // The back-reference is pointed at this trip before adding, so the new passenger
                // belongs to the stored trip and not to the fetched one.
                trainPax.setTrainItinerary(trip);
                trip.getPassengers().add(trainPax);
            }
            i++;
        }
        // Set last, so the timestamp marks a completed refresh.
        trip.setLastUpdated(new Date(System.currentTimeMillis()));
    }

    /**
     * Not found, an empty answer or a network error is a TripApiException; an answer that does not
     * parse into a train trip is a TripParseException.
     */
    private static TrainItinerary fetch(String pnr) throws TripApiException, TripParseException {
        String jsonString;
        try {
            // Any exception from the shared HttpClient, whatever its kind, is wrapped as a
            // TripApiException.
            jsonString = HttpClient.getInstance().fetch(String.class,
                    NetworkUtils.getBaseUrl() + JALRONO_TRAIN_PNR_API_PAGE + pnr, 3);
        } catch (Exception e) {
            throw new TripApiException("Problem fetching response for pnr " + pnr, e);
        }
        // A null or empty body is treated as an API failure, not as a parse failure.
        if (StringUtils.isEmpty(jsonString)) {
            throw new TripApiException("Problem connecting to API server for pnr " + pnr);
        }
        try {
            JSONObject trip = new JSONObject(jsonString);
            List<Itinerary> itineraries = TripSyncHelper.parseItineraries(trip);
            // Only the first itinerary counts. An answer whose first entry is not a train trip is
            // rejected even if a later one is.
            if (itineraries.isEmpty() || !(itineraries.get(0) instanceof TrainItinerary)) {
                throw new TripParseException("No train itinerary in API response for pnr " + pnr);
            }
            TrainItinerary trainItinerary = (TrainItinerary) itineraries.get(0);
            // The same first element that TripSyncHelper parsed is read again for keys its model
            // does not fill.
            JSONObject itinerary = JsonValues.getJSONArray(trip, "itineraries").getJSONObject(0);
            trainItinerary.setTrainBoardCity(JsonValues.getString(itinerary, "trainBoardCity"));
            trainItinerary.setTrainEmbarkCity(JsonValues.getString(itinerary, "trainEmbarkCity"));
            trainItinerary.setDepartPlatform(JsonValues.getInteger(itinerary, "departPlatform"));
            trainItinerary.setArrivePlatform(JsonValues.getInteger(itinerary, "arrivePlatform"));
            // Boolean.TRUE.equals turns a missing or null flag into false, so these setters never
            // receive null.
            trainItinerary.setBoardingStationHasWifi(
                    Boolean.TRUE.equals(JsonValues.getBoolean(itinerary, "boardingStationHasWifi")));
            trainItinerary.setDeboardingStationHasWifi(
                    Boolean.TRUE.equals(JsonValues.getBoolean(itinerary, "deboardingStationHasWifi")));
            trainItinerary.setCurrentCancellationCharge(
                    JsonValues.getInteger(itinerary, "currentCancellationCharge"));
            trainItinerary.setRunningStatus(JsonValues.getString(itinerary, "runningStatus"));
            return trainItinerary;
        } catch (JSONException e) {
            // Only JSONException is wrapped here. The TripParseException thrown above propagates
            // unchanged.
            throw new TripParseException("Problem parsing json API response for pnr " + pnr, e);
        }
    }
}
