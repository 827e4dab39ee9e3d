/*
 * Fetches a flight booking's status from the PNR status endpoint, turns the JSON reply into a
 * FlightItinerary with its passengers and segments, and hands valid results to TripSyncHelper.
 * getTripDetail chooses between two requests, both with a URL from getPNRAPIPostUrl. It makes a
 * plain fetch by default, or a POST carrying web-view JSON when a scraper name and that JSON are
 * both given. The reply then goes through parseJson. updateFlightStatus works on an itinerary that
 * is already built: for each segment that needs tracking it queries the flight-track endpoint and
 * matches the returned status to the segment by airport codes. It then copies times, delay and,
 * once per segment, identity fields back before saving to the database. Errors surface as
 * TripApiException or TripParseException from getTripDetail, but updateFlightStatus only prints
 * them.
 */
package com.jalrono.mypnrlib.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.UrlUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.helper.TripSyncHelper;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightSegment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; shared state is limited to the constants below and the HttpClient,
 * MyPNR and database singletons the methods reach.
 */
@SuppressLint("SimpleDateFormat")
public class FlightPNRStatusHelper {
    private static final String TAG = "FlightPNRStatusHelper";

    /**
     * Flight-track path; its trailing '?' is kept and getParams output is appended directly, so
     * the query begins with the apiKey parameter.
     */
    public static final String JALRONO_FLIGHT_STATUS_PAGE = "/api/flights/track/number?";
    public static final String JALRONO_PNR_API_PAGE = "/rest/trip/flight/pnr_status?";
    /**
     * Pattern for the first 19 characters of a flight-track dateLocal string; the quoted '-' and
     * 'T' are literals, so the text is 4+1+2+1+2+1+2+1+2+1+2 = 19 characters long, which is why
     * callers cut dateLocal with substring(0, 19).
     */
    public static final String FORMAT_FLIGHTSTATS = "yyyy'-'MM'-'dd'T'HH:mm:ss";

    /**
     * Overload without web-view data; passing null for both extra arguments makes the full
     * overload take the plain fetch branch.
     */
    public static FlightItinerary getTripDetail(Context context, String pnr,
            String airlineCode, String firstName, String lastName, String email, String journeyDate,
            String apiUrl, String depart)
            throws TripApiException, TripParseException {
        return getTripDetail(context,pnr,airlineCode,firstName,lastName,email,journeyDate,apiUrl,depart,null,null);
    }

    /**
     * Returns only a valid itinerary. An empty reply, or an itinerary that fails isValid, raises
     * TripApiException, and malformed JSON raises TripParseException. The email and name fields
     * come from the caller rather than from the response.
     */
    public static FlightItinerary getTripDetail(Context context, String pnr,
                                                String airlineCode, String firstName, String lastName, String email, String journeyDate,
                                                String apiUrl, String depart,String webViewJson,String scraperName)
            throws TripApiException, TripParseException {
        String jsonString;
        // Both values must be non-empty to use the POST path; if only one is given, the plain
        // fetch is made and the other value is dropped.
        if (StringUtils.isNotEmpty(scraperName) && StringUtils.isNotEmpty(webViewJson)) {
            jsonString = getPNRStatusJson(context, pnr, airlineCode, firstName, lastName, email, journeyDate, depart,
                    webViewJson, scraperName);
        }else {
            jsonString = getPNRStatusJson(context, pnr, airlineCode, firstName, lastName, email, journeyDate, depart);
        }
        FlightItinerary flightItinerary;

        try {
            // An empty body counts as a connection problem, not a parse error; it is thrown inside
            // the try but is not caught by the two handlers below, so it reaches the caller
            // unchanged.
            if (StringUtils.isEmpty(jsonString)) {
                throw new TripApiException("Problem connecting to API server for pnr " + pnr);
            }
            JSONObject jObj = new JSONObject(jsonString);

            flightItinerary = parseJson(jObj);
            // Email and names are never read from the JSON; they are copied from the request
            // arguments after parsing.
            flightItinerary.setEmail(email);
            flightItinerary.setFirstName(firstName);
            flightItinerary.setLastName(lastName);
        } catch (JSONException e) {
            throw new TripParseException("Problem parsing json API response for pnr " + pnr, e);
        } catch (ParseException e) {
            throw new TripParseException("Problem parsing journeyDate in API response for pnr "
                    + pnr, e);
        }

        // Sync happens only after validation, so this method never passes an itinerary that fails
        // isValid to TripSyncHelper.
        if (flightItinerary != null && flightItinerary.isValid()) {
            new TripSyncHelper(context).sendTrip(flightItinerary);
        } else {
            throw new TripApiException("Flight Trip is invalid!");
        }

        return flightItinerary;
    }

    /**
     * Every field read with getString, getLong, getInt or getBoolean is required: a missing key
     * throws JSONException and aborts the whole parse. Only the fields guarded by
     * JsonValues.hasValue are optional, and all times arrive as epoch milliseconds.
     */
    public static FlightItinerary parseJson(JSONObject jObj) throws JSONException, ParseException {
        JSONArray steps = jObj.getJSONArray("segments");
        JSONArray pax = jObj.getJSONArray("passengers");

        FlightItinerary flightItinerary = new FlightItinerary();
        // lastUpdated is the moment of parsing, not any timestamp carried in the response.
        flightItinerary.setLastUpdated(new Date(System.currentTimeMillis()));
        flightItinerary.setPnr(jObj.getString("pnr"));

        // Parse Passenger Details
        List<FlightPax> passengers = new ArrayList<>();
        for (int i = 0; i < pax.length(); i++) {
            FlightPax person = new FlightPax();
            // Each entry of 'passengers' is read as a string and becomes that passenger's name.
            person.setName(pax.getString(i));
            person.setSeat(flightItinerary.getPnr());
            passengers.add(person);
        }
        flightItinerary.setPassengers(passengers);
        // Each passenger gets a back-reference to this itinerary, the same link every segment gets
        // below.
        for(FlightPax p:passengers) {
            p.setFlightItinerary(flightItinerary);
        }

        // Parse Segment Details
        List<FlightSegment> segments = new ArrayList<FlightSegment>();

        for (int i = 0; i < steps.length(); i++) {
            FlightSegment segment = new FlightSegment();
            JSONObject json_data = steps.getJSONObject(i);
            segment.setPnr(flightItinerary.getPnr());
            segment.setOrigin(json_data.getString("origin"));
            segment.setDestination(json_data.getString("destination"));
            segment.setDepartAirportCode(json_data.getString("departAirportCode"));
            segment.setDepartAirport(json_data.getString("departAirport"));
            segment.setDepartureTerminal(json_data.getString("departureTerminal"));
            segment.setDepartTimezone(json_data.getString("departTimezone"));
            segment.setArriveAirportCode(json_data.getString("arriveAirportCode"));
            segment.setArriveAirport(json_data.getString("arriveAirport"));
            segment.setArrivalTerminal(json_data.getString("arrivalTerminal"));
            segment.setArriveTimezone(json_data.getString("arriveTimezone"));
            segment.setAircraft(json_data.getString("aircraft"));
            segment.setAirlineName(json_data.getString("airlineName"));
            segment.setAirlineCode(json_data.getString("airlineCode"));
            segment.setFlightNumber(json_data.getString("flightNumber"));

            // Scheduled times are mandatory; the estimated and actual times below are set only
            // when present and stay unset on the new segment otherwise.
            segment.setScheduledDeparture(new Date(json_data.getLong("scheduledDeparture")));
            segment.setScheduledArrival(new Date(json_data.getLong("scheduledArrival")));
            if (JsonValues.hasValue(json_data, "estimatedDeparture"))
                segment.setEstimatedDeparture(new Date(json_data.getLong("estimatedDeparture")));
            if (JsonValues.hasValue(json_data, "estimatedArrival"))
                segment.setEstimatedArrival(new Date(json_data.getLong("estimatedArrival")));
            if (JsonValues.hasValue(json_data, "actualDeparture"))
                segment.setActualDeparture(new Date(json_data.getLong("actualDeparture")));
            if (JsonValues.hasValue(json_data, "actualArrival"))
                segment.setActualArrival(new Date(json_data.getLong("actualArrival")));
            if (JsonValues.hasValue(json_data, "bookingClass"))
                segment.setBookingClass(json_data.getString("bookingClass"));

            // stops, delay, updated and delayInfoAvailable are required. The updated flag read
            // here later decides whether updateFlightStatus may still overwrite terminals,
            // airports, airline and flight number.
            segment.setStops(json_data.getInt("stops"));
            segment.setDelay(json_data.getInt("delay"));
            if (JsonValues.hasValue(json_data, "checkinUrl"))
                segment.setCheckinUrl(json_data.getString("checkinUrl"));
            if (JsonValues.hasValue(json_data, "airlinePhone"))
                segment.setAirlinePhone(json_data.getString("airlinePhone"));
            segment.setUpdated(json_data.getBoolean("updated"));
            segment.setDelayInfoAvailable(json_data.getBoolean("delayInfoAvailable"));
            segment.setFlightItinerary(flightItinerary);
            segments.add(segment);
        }
        // Sorting uses FlightSegment's natural ordering, so the order of 'segments' in the
        // response does not carry through to the itinerary.
        Collections.sort(segments);
        flightItinerary.setSegments(segments);

        return flightItinerary;
    }

    /**
     * Plain fetch variant. Any exception, including one from building the URL, is wrapped in
     * TripApiException, so callers see a single exception type.
     */
    protected static String getPNRStatusJson(Context context, String pnr, String airlineCode,
            String firstName, String lastName, String email, String date, String depart)
            throws TripApiException {
        try {
            return HttpClient.getInstance().fetch(String.class,
                    getPNRAPIPostUrl(NetworkUtils.getBaseUrl() + JALRONO_PNR_API_PAGE, pnr,
                            airlineCode, firstName, lastName, email, date, depart,
                            null), 3);
        } catch (Exception e) {
            throw new TripApiException("Problem fetching response for pnr " + pnr, e);
        }
    }

    /**
     * POST variant: the same URL plus a scraper parameter, with webViewJsonData sent as the
     * request body through HttpClient.request.
     */
    protected static String getPNRStatusJson(Context context, String pnr, String airlineCode,
                                             String firstName, String lastName, String email, String date, String depart
                                                ,String webViewJsonData,String scraperName)
            throws TripApiException {
        try {
            return HttpClient.getInstance().request(String.class,
                    getPNRAPIPostUrl(NetworkUtils.getBaseUrl() + JALRONO_PNR_API_PAGE, pnr,
                            airlineCode, firstName, lastName, email, date, depart,scraperName),HttpClient.Method.POST,webViewJsonData,3);
        } catch (Exception e) {
            throw new TripApiException("Problem fetching response for pnr " + pnr, e);
        }
    }

    /**
     * Builds the PNR query from a HashMap, so the order of parameters in the URL is not fixed. pnr
     * is added only when non-empty, upper-cased with Locale.US ('ab12cd' becomes 'AB12CD'), and
     * scraper is added only when non-empty. The other six values are put unconditionally, possibly
     * as null, and UrlUtils.buildUrl decides how such values appear.
     */
    private static String getPNRAPIPostUrl(String baseUrl, String pnr, String airlineCode,
                                           String firstName, String lastName, String email,
                                           String date, String depart,String scraperName) {
        Map<String, String> params = new HashMap<>();
        params.put("airlineCode", airlineCode);
        if (StringUtils.isNotEmpty(pnr)) {
            pnr = pnr.toUpperCase(Locale.US);
            params.put("pnr", pnr);
        }
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("email", email);
        params.put("date", date);
        params.put("depart", depart);
        if (StringUtils.isNotEmpty(scraperName)) {
            params.put("scraper", scraperName);
        }
        // JALRONO_PNR_API_PAGE ends with "?", so it is trimmed here and the query comes only from
        // params.
        if (baseUrl.endsWith("?")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        return UrlUtils.buildUrl(baseUrl, params);
    }

    /**
     * Builds the flight-track query in a fixed order: apiKey and error come first, then the three
     * arguments each after an '&', then apiVersion. The arguments are appended as given, without
     * encoding.
     */
    private static String getParams(String airlineCode, String flightNo, String departDt) {
        String _airlineCode = "&airlineCode=" + airlineCode;
        String _flightNo = "&flightNo=" + flightNo;
        String _departDt = "&departDt=" + departDt;
        return "apiKey=YOUR_API_KEY&error=jsonError" + _airlineCode + _flightNo + _departDt
                + "&apiVersion=2.0";
    }

    /**
     * Refreshes live times for an itinerary in place, skipping segments whose isTrackingRequired
     * is false; each tracked segment costs one request. The itinerary is saved, and re-synced for
     * BOOKING types, only when at least one segment's status matched its scheduled departure. Any
     * exception in the loop ends it and is printed, so later segments are not refreshed and
     * nothing is saved.
     */
    public static void updateFlightStatus(FlightItinerary flightItinerary) {
        boolean isUpdated = false;

        try {
            // lastUpdated changes even when no segment is tracked, but it is persisted only when
            // isUpdated becomes true.
            flightItinerary.setLastUpdated(new Date(System.currentTimeMillis()));

            for (FlightSegment segment : flightItinerary.getSegments()) {
                if (segment.isTrackingRequired()) {
                    String airlineCode = segment.getAirlineCode();
                    String flightNo = segment.getFlightNumber();
                    // The scheduled departure is formatted with the segment's departure timezone
                    // as yyyyMMddHHmm, twelve digits with minute precision.
                    String departDt = DateUtils.formatDate(segment.getScheduledDeparture(),
                            "yyyyMMddHHmm", segment.getDepartTimezone());
                    String apiUrl = NetworkUtils.getBaseUrl() + JALRONO_FLIGHT_STATUS_PAGE
                            + getParams(airlineCode, flightNo, departDt);
                    String jsonString = HttpClient.getInstance().fetch(String.class, apiUrl);

                    Log.i(TAG, "Flight Status: " + jsonString);
                    JSONObject jObj = new JSONObject(jsonString);
                    // flightStatuses, appendix, airports and airlines are all required; a missing
                    // one throws and aborts the whole refresh.
                    JSONArray flightStatuses = jObj.getJSONArray("flightStatuses");
                    JSONObject appendix = jObj.getJSONObject("appendix");
                    JSONArray airports = appendix.getJSONArray("airports");
                    JSONArray airlines = appendix.getJSONArray("airlines");

                    JSONObject flightStatus = getFlightStatusSegment(flightStatuses, segment);

                    if (flightStatus != null) {
                        JSONObject operationalTimes = flightStatus
                                .getJSONObject("operationalTimes");
                        if (operationalTimes != null) {
                            boolean sameSchedule = false;
                            Date scheduledGateDeparture = null;

                            // Check Scheduled Departure time (verification);
                            if (JsonValues.hasValue(operationalTimes, "scheduledGateDeparture")) {
                                // dateLocal is cut to 19 characters to fit FORMAT_FLIGHTSTATS and
                                // parsed in the departure timezone, so it is comparable with the
                                // stored scheduled departure.
                                scheduledGateDeparture = DateUtils.parseDate(operationalTimes
                                        .getJSONObject("scheduledGateDeparture")
                                        .getString("dateLocal")
                                        .substring(0, 19), FORMAT_FLIGHTSTATS,
                                        segment.getDepartTimezone());
                            }
                            // Date.equals compares exact milliseconds. Any difference, or a
                            // missing scheduledGateDeparture, treats the status as another
                            // schedule, so only delayInfoAvailable is changed.
                            if (scheduledGateDeparture != null
                                    && scheduledGateDeparture.equals(segment
                                            .getScheduledDeparture())) {
                                sameSchedule = true;
                            } else
                                sameSchedule = false;

                            if (sameSchedule) {
                                segment.setDelayInfoAvailable(true);
                                // actualGateDeparture
                                if (JsonValues.hasValue(operationalTimes, "actualGateDeparture")) {
                                    // Departure times are parsed in the departure timezone, and
                                    // the arrival times below in the arrival timezone.
                                    segment.setActualDeparture(DateUtils.parseDate(
                                            operationalTimes
                                                    .getJSONObject("actualGateDeparture")
                                                    .getString("dateLocal")
                                                    .substring(0, 19), FORMAT_FLIGHTSTATS,
                                            segment.getDepartTimezone()));
                                }
                                // actualGateArrival
                                if (JsonValues.hasValue(operationalTimes, "actualGateArrival")) {
                                    segment.setActualArrival(DateUtils.parseDate(
                                            operationalTimes.getJSONObject("actualGateArrival")
                                                    .getString("dateLocal").substring(0, 19),
                                            FORMAT_FLIGHTSTATS,
                                            segment.getArriveTimezone()));
                                }
                                // estimatedGateDeparture
                                if (JsonValues.hasValue(operationalTimes, "estimatedGateDeparture")) {
                                    segment.setEstimatedDeparture(DateUtils.parseDate(
                                            operationalTimes
                                                    .getJSONObject("estimatedGateDeparture")
                                                    .getString("dateLocal")
                                                    .substring(0, 19), FORMAT_FLIGHTSTATS,
                                            segment.getDepartTimezone()));
                                }
                                // estimatedGateArrival
                                if (JsonValues.hasValue(operationalTimes, "estimatedGateArrival")) {
                                    segment.setEstimatedArrival(DateUtils.parseDate(
                                            operationalTimes.getJSONObject("estimatedGateArrival")
                                                    .getString("dateLocal").substring(0, 19),
                                            FORMAT_FLIGHTSTATS,
                                            segment.getArriveTimezone()));
                                }
                                // Delay in minutes
                                segment.setDelay(0);
                                // Delay is reset to 0 first so a stale value cannot survive a
                                // refresh. When both gate delays exist, the arrival one is set
                                // last and wins: departure 15 and arrival 10 leave a delay of 10.
                                if (JsonValues.hasValue(flightStatus, "delays")) {
                                    JSONObject delays = flightStatus.getJSONObject("delays");
                                    if (JsonValues.hasValue(delays, "departureGateDelayMinutes")) {
                                        segment.setDelay(delays.getInt("departureGateDelayMinutes"));
                                    }
                                    if (JsonValues.hasValue(delays, "arrivalGateDelayMinutes")) {
                                        segment.setDelay(delays.getInt("arrivalGateDelayMinutes"));
                                    }
                                }

                                // status is required once the schedule matches; if it is absent,
                                // the exception stops the whole refresh.
                                segment.setFlightStatusCode(flightStatus.getString("status"));

                                // Identity fields are overwritten only on the first match, and
                                // setting updated to true afterwards stops later refreshes from
                                // touching them; times and delay are refreshed on every match.
                                if (!segment.isUpdated()) {
                                    if (JsonValues.hasValue(flightStatus, "airportResources")) {
                                        JSONObject airportResources = flightStatus
                                                .getJSONObject("airportResources");
                                        if (JsonValues.hasValue(airportResources, "departureTerminal"))
                                            segment.setDepartureTerminal(airportResources
                                                    .getString("departureTerminal"));
                                        if (JsonValues.hasValue(airportResources, "arrivalTerminal"))
                                            segment.setArrivalTerminal(airportResources
                                                    .getString("arrivalTerminal"));
                                    }
                                    if (JsonValues.hasValue(flightStatus, "arrivalAirportFsCode")) {
                                        segment.setArriveAirportCode(flightStatus
                                                .getString("arrivalAirportFsCode"));
                                        // The airport name is looked up in the appendix by IATA
                                        // code; getKeyName yields an empty string when no entry
                                        // matches.
                                        segment.setArriveAirport(getKeyName(airports,
                                                segment.getArriveAirportCode(), "iata", "name"));
                                    }
                                    if (JsonValues.hasValue(flightStatus, "departureAirportFsCode")) {
                                        segment.setDepartAirportCode(flightStatus
                                                .getString("departureAirportFsCode"));
                                        segment.setDepartAirport(getKeyName(airports,
                                                segment.getDepartAirportCode(), "iata", "name"));
                                    }
                                    if (JsonValues.hasValue(flightStatus, "carrierFsCode")) {
                                        segment.setAirlineCode(flightStatus.getString("carrierFsCode"));
                                        segment.setAirlineName(getKeyName(airlines,
                                                segment.getAirlineCode(), "iata", "name"));
                                    }
                                    if (JsonValues.hasValue(flightStatus, "flightNumber")) {
                                        segment.setFlightNumber(flightStatus.getString("flightNumber"));
                                    }

                                    segment.setUpdated(true);
                                }
                                isUpdated = true;
                            } else {
                                // Mark as Delay Info not available;
                                segment.setDelayInfoAvailable(false);
                            }
                        }
                    }
                }
            }

            // Save into db if isUpdated is true
            if (isUpdated) {
                try {
                    // Save and sync errors are caught separately and only printed, so the
                    // in-memory itinerary keeps its new values even if saving fails.
                    OrmDatabaseHelper.getInstance(
                            MyPNR.getInstance().getAppContext()).getFlightItineraryDao()
                            .update(flightItinerary);
                    if (flightItinerary.getType() == FlightItinerary.Type.BOOKING) {
                        new TripSyncHelper(MyPNR.getInstance().getAppContext())
                                .sendTrip(flightItinerary);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the status entry for a segment. With two or more entries, it returns the first whose
     * departure and arrival codes both match the segment ignoring case, or null if none does. With
     * exactly one entry, that entry is returned without checking codes. An empty array makes
     * getJSONObject(0) throw JSONException, which the outer handler in updateFlightStatus catches.
     */
    private static JSONObject getFlightStatusSegment(JSONArray flightStatuses, FlightSegment segment)
            throws JSONException {
        JSONObject flightStatus = null;

        if (flightStatuses.length() > 1) {
            for (int i = 0; i < flightStatuses.length(); i++) {
                flightStatus = flightStatuses.getJSONObject(i);
                if (flightStatus.getString("departureAirportFsCode").equalsIgnoreCase(
                        segment.getDepartAirportCode())
                        && flightStatus.getString("arrivalAirportFsCode").equalsIgnoreCase(
                                segment.getArriveAirportCode())) {
                    return flightStatus;
                }
            }
        } else {
            flightStatus = flightStatuses.getJSONObject(0);
            return flightStatus;
        }
        return null;
    }

    /**
     * Linear search of an appendix array: returns the value field of the first object whose key
     * field equals code ignoring case, or an empty string. code must be non-null, and each entry
     * scanned before a match must have the key field.
     */
    private static String getKeyName(JSONArray entries, String code, String key,
            String value) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject json = entries.getJSONObject(i);
            if (code.equalsIgnoreCase(json.getString(key))) {
                return json.getString(value);
            }
        }
        return "";
    }
}
