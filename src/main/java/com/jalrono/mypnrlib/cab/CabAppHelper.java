/*
 * Checks with a web service whether cab providers serve a given airport or railway station, looks
 * up a station's coordinates, and opens the cab app or its store page. isCabAvailable and
 * getLocationForStationCode each build a URL on the shared base URL and fetch a JSON object
 * through the shared HttpClient. launchCabsApp sends a deep link carrying the user's location and
 * falls back to launchCabsAppDownloadPage when no app handles it. The helper keeps no state, so
 * newInstance just returns a fresh object.
 */
package com.jalrono.mypnrlib.cab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.model.TravelItinerary;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CabAppHelper {

    public static final String TAG = CabAppHelper.class.getSimpleName();
    /**
     * Starts with "&" so it can follow the id parameter. Its value is percent-encoded so the three
     * utm pairs travel as one referrer parameter instead of splitting into separate ones.
     */
    private static final String REFERRER = "&referrer=utm_source%3Dmypnrlib%26utm_medium%3Dinapp_push%26utm_campaign%3Dmypnrlib";

    public static CabAppHelper newInstance() {
        return new CabAppHelper();
    }

    /**
     * Returns true only when the trip is a flight or train, the device is connected, and the
     * response has status true with a non-null first entry in "data". Every other path, including
     * any exception, ends in false.
     */
    public boolean isCabAvailable(Context context, TravelItinerary.TripType tripType,
                                  String airportCodeOrStationCode) {
        if (StringUtils.isEmpty(airportCodeOrStationCode)) {
            return false;
        }
        String url;
        // Codes are upper-cased with the English locale so the result does not depend on the
        // device locale. Flights query with c=A and trains with c=R; other trip types are rejected
        // before any network call.
        if (tripType == TravelItinerary.TripType.FLIGHT) {
            url = getCabProviderByAirportIdUrl(airportCodeOrStationCode.toUpperCase(Locale.ENGLISH));
        } else if (tripType == TravelItinerary.TripType.TRAIN) {
            url = getCabProviderByStationUrl(airportCodeOrStationCode
                    .toUpperCase(Locale.ENGLISH));
        } else {
            return false;
        }
        Log.i("ixicabs", url);
        if (NetworkUtils.isConnected(context)) {
            try {
                HttpClient httpClient = HttpClient.getInstance();
                JSONObject response = httpClient.fetch(JSONObject.class, url);
                if (response == null) {
                    return false;
                }
                if (response.getBoolean("status")) {
                    JSONArray arr = response.getJSONArray("data");
                    // isNull also returns true for an index past the end, so an empty "data" array
                    // counts as no provider.
                    if (!arr.isNull(0)) {
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (IOException | JSONException e) {

            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Makes the request without a connectivity check. Returns null when the response lacks "point"
     * or when the fetch or parsing throws.
     */
    public Location getLocationForStationCode(String stationCode, boolean isAirport) {
        String url = getUrlToFetchLocation(isAirport, stationCode);
        try {
            HttpClient httpClient = HttpClient.getInstance();
            JSONObject response = httpClient.fetch(JSONObject.class, url);
            Location location = new Location("webService");
            if (JsonValues.hasValue(response, "point")) {
                // "point" holds [longitude, latitude]
                JSONArray jsonLatLng = JsonValues.getJSONArray(response, "point");
                // An empty point array returns the Location without coordinates set. A one-element
                // array throws on index 1 and ends in null.
                if (jsonLatLng.length() > 0) {
                    location.setLongitude(jsonLatLng.getDouble(0));
                    location.setLatitude(jsonLatLng.getDouble(1));
                }
                return location;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * userLocation must be non-null because getDeeplinkUrl reads its coordinates.
     */
    public void launchCabsApp(Context context, Location userLocation) {
        try {
            Intent cabIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getDeeplinkUrl(userLocation)));
            // NEW_TASK lets this start an activity from a non-Activity context, such as the
            // broadcast receiver that calls it.
            cabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(cabIntent);
        } catch (ActivityNotFoundException e) {
            launchCabsAppDownloadPage(context);
        }
    }

    /**
     * Tries the market: scheme first, which the store app handles. If nothing resolves it, opens
     * the web listing with the same referrer instead; that second startActivity is not wrapped in
     * a catch.
     */
    public void launchCabsAppDownloadPage(Context context) {
        try {
            Intent cabIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getPlayStoreDeeplink()));
            cabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(cabIntent);
        } catch (ActivityNotFoundException e) {
            Intent cabIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getPlayStoreRedirectionUrl()));
            cabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(cabIntent);
        }
    }

    public String getPlayStoreDeeplink() {
        return "market://details?id=com.jalrono.cabs" + REFERRER;
    }

    public String getPlayStoreRedirectionUrl() {
        return "http://play.google.com/store/apps/details?id=com.jalrono.cabs" + REFERRER;
    }

    /**
     * Coordinates are appended as Java doubles, so a location at 28.5, 77.1 gives
     * "...?lat=28.5&lng=77.1&utm_source=...".
     */
    public String getDeeplinkUrl(Location userLocation) {
        return "ixigocabs://www.travel.example/search-cabs?lat=" + userLocation.getLatitude() + "&lng="
                + userLocation.getLongitude() + "&utm_source=mypnrlib&utm_medium=inapp_push&utm_campaign=mypnrlib";
    }

    private String getCabProviderByAirportIdUrl(String airportCode) {
        StringBuilder urlBuilder = new StringBuilder(NetworkUtils.getBaseUrl());
        urlBuilder.append("/rest/content/cabprovider/code?c=A&code=").append(airportCode);
        return urlBuilder.toString();
    }

    private String getCabProviderByStationUrl(String stationCode) {
        StringBuilder urlBuilder = new StringBuilder(NetworkUtils.getBaseUrl());
        urlBuilder.append("/rest/content/cabprovider/code?c=R&code=").append(stationCode);
        return urlBuilder.toString();
    }

    /**
     * Asks only for the "point" key, which getLocationForStationCode reads as [longitude,
     * latitude]. Type A is used for airports and R for railway stations.
     */
    private String getUrlToFetchLocation(boolean isAirport, String stationCode) {
        StringBuilder urlBuilder = new StringBuilder(NetworkUtils.getBaseUrl());
        urlBuilder.append("/rest/content/namedentity/retrieveByStationCode/").append(stationCode)
                .append("?type=").append(isAirport ? "A" : "R").append("&keys=point");
        return urlBuilder.toString();
    }

}
