/*
 * Fetches PNR confirmation predictions off the main thread as an Android loader. loadInBackground
 * posts the request's JSON as the form field "data" to the prediction URL, then turns each entry
 * of the response's "predictions" array into a PnrPredictionResponse. A null result stands for any
 * failure: a missing or error-flagged response, a missing array, or an I/O or JSON exception.
 */
package com.jalrono.mypnrlib.pnrprediction.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.pnrprediction.model.PnrPredictionRequest;
import com.jalrono.mypnrlib.pnrprediction.model.PnrPredictionResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PnrPredictionLoader extends AsyncTaskLoader<ArrayList<PnrPredictionResponse>> {

    private static final String TAG = PnrPredictionLoader.class.getSimpleName();

    private PnrPredictionRequest pnrPredictionRequest;

    public PnrPredictionLoader(Context context, PnrPredictionRequest pnrPredictionRequest) {
        super(context);
        this.pnrPredictionRequest = pnrPredictionRequest;
    }

    @Override
    public ArrayList<PnrPredictionResponse> loadInBackground() {
        try {
            RequestBody formBody = new FormEncodingBuilder()
                    .add("data", pnrPredictionRequest.getRequestJson().toString()).build();
            // getRequestJson builds a new JSONObject on each call, so the logged data is a second
            // build from the same fields.
            Request request = HttpClient.getInstance().newRequestBuilder(getPredictionUrl())
                    .post(formBody).build();

            Log.i(TAG, "loadInBackground url : " + getPredictionUrl());
            Log.i(TAG, "loadInBackground pst data : " + pnrPredictionRequest.getRequestJson().toString());

            JSONObject responseJson = HttpClient.getInstance().executeRequest(JSONObject.class, request);

            // When the top-level "e" flag reads true the whole call counts as failed, so no
            // partial list is returned.
            if(responseJson == null || JsonValues.getBoolean(responseJson, "e")) {
                return null;
            }
            JSONArray predictionsJsonArray = JsonValues.getJSONArray(responseJson, "predictions");

            //extracting predictions from json
            if(predictionsJsonArray == null) {
                return null;
            }

            // An empty predictions array gives an empty list, not null.
            ArrayList<PnrPredictionResponse> pnrPredictionResponses = new ArrayList<PnrPredictionResponse>();
            for( int i = 0; i < predictionsJsonArray.length(); i++) {
                JSONObject json = predictionsJsonArray.getJSONObject(i);
                PnrPredictionResponse pnrPredictionResponse = new PnrPredictionResponse();
                pnrPredictionResponse.setError(JsonValues.getBoolean(json, "e"));
                // Entries with their own "e" flag stay in the list with only the error flag and
                // message text set, so callers must check isError before reading the other fields.
                if(!pnrPredictionResponse.isError()) {
                    pnrPredictionResponse.setColor(JsonValues.getString(json, "color"));
                    pnrPredictionResponse.setConfirmationChance(JsonValues.getDouble(json, "confirmChance"));
                    pnrPredictionResponse.setCurrentStatus(JsonValues.getString(json, "currentStatus"));
                    pnrPredictionResponse.setJourneyClass(JsonValues.getString(json, "class"));
                    // Dates are read as dd-MM-yyyy, the same pattern PnrPredictionHelper uses for
                    // travel dates in the request.
                    pnrPredictionResponse.setJourneyDate(DateUtils.parseWithFormat("dd-MM-yyyy", JsonValues.getString(json, "date")));
                }
                pnrPredictionResponse.setMessageText(JsonValues.getString(json, "text"));
                Log.i(TAG, pnrPredictionResponse.toString());
                pnrPredictionResponses.add(pnrPredictionResponse);
            }
            return pnrPredictionResponses;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Shared with PnrPredictionHelper so both post to the same path under the base URL.
     */
    public static String getPredictionUrl() {
        return NetworkUtils.getBaseUrl() + "/pnrprediction/";
    }
}
