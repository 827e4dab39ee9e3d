/*
 * Builds the REST and API URLs the library calls, each by string concatenation onto the base or
 * static base URL from NetworkUtils. The methods are static and independent of each other. Apart
 * from the hotel lookup and the date formatting, they insert their arguments into the URL
 * unchanged.
 */
package com.jalrono.mypnrlib.common;

import android.content.Context;
import android.net.Uri;

import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UrlBuilder {

    public static final String TAG = UrlBuilder.class.getSimpleName();

    public static String getHotelAvailabilityAroundStationUrl(String stationCode) {
        // The station code is passed through Uri.encode before it is appended to the path.
        return NetworkUtils.getBaseUrl() + "/rest/trains/hotelInfo/" + Uri
                .encode(stationCode, "UTF-8");
    }

    public static String getAirlineLogoUrl (String airlineCode){
        return NetworkUtils.getStaticBaseUrl() + "/img/airlines/icon/" + airlineCode
                + ".gif?v=2.0";
    }

    /**
     * Same endpoint as the railway station lookup but with type=A. A null key list leaves out the
     * keys parameter entirely.
     */
    public static String getAirportByCodeUrl(String airportCode, String additionKeys) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(NetworkUtils.getBaseUrl())
                .append("/rest/content/namedentity/retrieveByStationCode/").append(airportCode)
                .append("?type=A");
        if (additionKeys != null) {
            urlBuilder.append("&keys=").append(additionKeys);
        }
        return urlBuilder.toString();
    }

    /**
     * Railway counterpart of getAirportByCodeUrl, differing only in type=R.
     */
    public static String getRailwayStationByCodeUrl(String stationCode, String additionalKeys) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(NetworkUtils.getBaseUrl())
                .append("/rest/content/namedentity/retrieveByStationCode/").append(stationCode)
                .append("?type=R");
        if (additionalKeys != null) {
            urlBuilder.append("&keys=").append(additionalKeys);
        }
        return urlBuilder.toString();
    }

    public static String getTrackFlighturl(String departureAirportCode,
                                           String arrivalAirportCode, Date arriveDate) {
        StringBuilder urlBuilder = new StringBuilder(NetworkUtils.getBaseUrl());
        urlBuilder.append("/api/flights/schedule/route/arrive?");
        urlBuilder.append("departAirportCode=").append(departureAirportCode);
        urlBuilder.append("&arriveAirportCode=").append(arrivalAirportCode);
        // The arrival date is written as year, month and day digits with no separators, in the
        // device's default time zone. A formatter is created per call, so no SimpleDateFormat
        // instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        urlBuilder.append("&arriveDt=").append(sdf.format(arriveDate));
        urlBuilder.append("&apiKey=YOUR_API_KEY");
        return urlBuilder.toString();
    }

    public static String getFetchTripsUrl(boolean skipDeleted, Long lastModifiedFrom) {
        // false fetches the deleted trips too. lastModifiedFrom is left out when null.
        String url = NetworkUtils.getBaseUrl() + "/rest/content/trip/sync?skipDeleted=" + skipDeleted;
        // With skipDeleted true and lastModifiedFrom 1000, the result ends in
        // "sync?skipDeleted=true&lastModifiedFrom=1000".
        if (lastModifiedFrom != null) {
            url += "&lastModifiedFrom=" + lastModifiedFrom;
        }
        return url;
    }

    /**
     * Uses the same sync path as getFetchTripsUrl, but identifies the app by package name, version
     * code and version name. The uuid is appended only when it is not blank.
     */
    public static String getSendTripsUrl(Context context, String uuid) {
        String url =
                NetworkUtils.getBaseUrl() + "/rest/content/trip/sync?appName=" + context.getPackageName() +
                        "&appVersionCode=" + AppInfo.getVersionCode(context)
                        + "&appVersionName=" + AppInfo.getVersionName(context);
        if (StringUtils.isNotBlank(uuid)) {
            url += "&uuid=" + uuid;
        }
        return url;
    }

    /**
     * The provider id comes before the trip id, and the trip id is appended unencoded.
     */
    public static String getRetrieveBookingUrl(String tripId, int providerId) {
        return NetworkUtils.getBaseUrl() + "/api/flights/retrieve/?apiKey=YOUR_API_KEY&provider=" + providerId
                + "&trip-id=" + tripId;
    }

    public static String getSmsParserUrl () {
        return NetworkUtils.getBaseUrl() + "/api/v2/smsParser/";
    }
}
