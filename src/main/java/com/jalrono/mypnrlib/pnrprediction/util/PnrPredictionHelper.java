/*
 * Builds prediction requests from a stored TrainItinerary and sends them on the calling thread,
 * returning the raw response JSON. getPnrPredictionRequestForTrainItinerary maps the itinerary and
 * its passengers onto a PnrPredictionRequest; requestPrediction posts it the same way
 * PnrPredictionLoader does but leaves the response unparsed. Null flows through both steps: an
 * incomplete itinerary gives no request, and no request or an I/O failure gives no response.
 */
package com.jalrono.mypnrlib.pnrprediction.util;

import android.util.Log;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;
import com.jalrono.mypnrlib.pnrprediction.loader.PnrPredictionLoader;
import com.jalrono.mypnrlib.pnrprediction.model.PnrPredictionRequest;
import com.jalrono.mypnrlib.pnrprediction.model.PnrPredictionRequestItem;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class PnrPredictionHelper {

    private static final String TAG = PnrPredictionHelper.class.getSimpleName();

    public static PnrPredictionRequest getPnrPredictionRequestForTrainItinerary(TrainItinerary itinerary) {
        // Train number, PNR and both station codes are required; if any is empty, no request is
        // built.
        if(StringUtils.isEmpty(itinerary.getTrainNumber()) || StringUtils.isEmpty(itinerary.getPnr()) ||
                StringUtils.isEmpty(itinerary.getBoardingStationCode()) ||
                StringUtils.isEmpty(itinerary.getDeboardingStationCode())) {
            return null;
        }
        PnrPredictionRequest pnrPredictionRequest = new PnrPredictionRequest();
        pnrPredictionRequest.setTrainNumber(itinerary.getTrainNumber());

        // Booking time falls back from the SMS date to the last update time and then to now, so it
        // is never null when getRequestJson converts it to seconds.
        Date bookingTime = itinerary.getSmsDate();
        if(bookingTime == null) {
            bookingTime = itinerary.getLastUpdated();
        }
        if(bookingTime == null) {
            bookingTime = new Date();
        }

        pnrPredictionRequest.setBookingTime(bookingTime);
        pnrPredictionRequest.setPnrNumber(itinerary.getPnr());
        pnrPredictionRequest.setSource(itinerary.getBoardingStationCode());
        pnrPredictionRequest.setDestination(itinerary.getDeboardingStationCode());
        pnrPredictionRequest.setChartPrepared(itinerary.isChartPrepared());

        ArrayList<PnrPredictionRequestItem> items = new ArrayList<>();
        // One item per passenger: class and travel date come from the itinerary, the seat text
        // becomes the booking status and the passenger status the current status; no passengers
        // gives an empty items array.
        for(TrainPax pax : itinerary.getPassengers()) {
            PnrPredictionRequestItem item = new PnrPredictionRequestItem();
            item.setBookingClass(itinerary.getFareClass());
            item.setBookingStatus(pax.getSeat());
            item.setCurrentStatus(pax.getStatus());
            item.setTravelDate(DateUtils.formatWithPattern(itinerary.getJourneyDate(), "dd-MM-yyyy"));
            items.add(item);
        }
        pnrPredictionRequest.setItems(items);
        return pnrPredictionRequest;
    }

    /**
     * An incomplete itinerary reaches the overload below as null and so yields null.
     */
    public static JSONObject requestPrediction(TrainItinerary itinerary) {
        return requestPrediction(getPnrPredictionRequestForTrainItinerary(itinerary));
    }

    public static JSONObject requestPrediction(PnrPredictionRequest pnrPredictionRequest) {
        if(pnrPredictionRequest == null) {
            return null;
        }

        RequestBody formBody = new FormEncodingBuilder()
                .add("data", pnrPredictionRequest.getRequestJson().toString()).build();
        Request request = HttpClient.getInstance().newRequestBuilder(PnrPredictionLoader.getPredictionUrl())
                .post(formBody).build();

        Log.i(TAG, "loadInBackground url : " + PnrPredictionLoader.getPredictionUrl());
        Log.i(TAG, "loadInBackground pst data : " + pnrPredictionRequest.getRequestJson().toString());

        // Unlike the loader, the response is returned without checking its "e" flag, and an
        // IOException is swallowed, so null covers both an empty response and a failed call.
        try {
            JSONObject responseJson = HttpClient.getInstance().executeRequest(JSONObject.class, request);
            return responseJson;
        } catch (IOException e) { }

        return null;
    }
}
