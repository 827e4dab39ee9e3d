/*
 * Looks up live delay figures for one station of a train, either from the train running-status
 * service or from data already stored on a TrainItinerary. The network path builds a
 * getTrainForDate query and strips a variable-assignment prefix from the reply so that it parses
 * as a JSON array. It then scans the first element's stations for the requested code. Both paths
 * return an UpcomingStationStatus or null; failures are printed, not thrown.
 */
package com.jalrono.mypnrlib.http;

import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.model.UpcomingStationStatus;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTrainStatusSeeker {

    private static final String TRAIN_RUNNING_STATUS_URL = "http://enquiry.indianrail.gov.in/ntes/NTES";

    /**
     * Shared formatter for trainStartDate, writing day/month/year with slashes in the default time
     * zone.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    private static String getParams(String trainNum, Date fromStartDate) {
        String trainNoStr = "&trainNo=" + trainNum;
        String trainStartDateStr = "&trainStartDate=" + sdf.format(fromStartDate);
        return "action=getTrainForDate" + trainNoStr + trainStartDateStr;
    }

    /**
     * Returns null when the request fails, the body is empty, the array is empty, no station
     * matches, or the JSON does not parse. stnCode must be non-null.
     */
    public static UpcomingStationStatus getTrainStatus(String trainNumber, Date startDate,
            String stnCode) {
        UpcomingStationStatus upcomingStationStatus = null;
        String jsonString = null;
        String url = TRAIN_RUNNING_STATUS_URL + "?" + getParams(trainNumber, startDate);
        try {
            jsonString = HttpClient.getInstance().fetch(String.class, url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                // Removes the first prefix made of _variable_, digits and '=', so a reply such as
                // _variable_12=[...] becomes [...].
                jsonString = jsonString.replaceFirst("_variable_[0-9]+\\=", "");
                JSONArray jArray = new JSONArray(jsonString);
                if (jArray.length() > 0) {
                    JSONObject jObj = jArray.getJSONObject(0);
                    JSONArray stations = jObj.getJSONArray("stations");
                    for (int i = 0; i < stations.length(); i++) {
                        JSONObject station = stations.getJSONObject(i);
                        UpcomingStationStatus stationStatus = new UpcomingStationStatus();
                        // The comparison ignores case, and the first matching station is returned.
                        if (stnCode.equalsIgnoreCase(station.getString("stnCode"))) {
                            stationStatus.setStationCode(station.getString("stnCode"));
                            stationStatus.setDelayInArrival(station.getInt("delayArr"));
                            stationStatus.setDelayInDeparture(station.getInt("delayDep"));
                             return stationStatus;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return upcomingStationStatus;
    }

    /**
     * Offline variant that makes no request: for the boarding station, arrival delay is fixed at 0
     * and departure delay comes from the itinerary. Returns null when runningStatus is empty.
     */
    public static UpcomingStationStatus getTrainStatus(TrainItinerary trainItinerary) {
        UpcomingStationStatus upcomingStationStatus = null;
        if (StringUtils.isNotEmpty(trainItinerary.getRunningStatus())) {
            upcomingStationStatus = new UpcomingStationStatus();
            upcomingStationStatus.setStationCode(trainItinerary.getBoardingStationCode());
            upcomingStationStatus.setDelayInArrival(0);
            upcomingStationStatus.setDelayInDeparture(trainItinerary.getDelayFromRunningStatus());
        }
        return upcomingStationStatus;
    }
}
