/*
 * Keeps the user's flight, train and hotel itineraries in step between a remote trips service and
 * the local ORM database, and posts single trips back to that service. sync() requests trips from
 * a URL built with the last sync time kept in default SharedPreferences. It parses each trip's
 * itineraries by type and version, filters them against the rows already stored, replaces matching
 * rows, and then records the newest lastUpdated time for the next request. sendTrip() wraps one
 * flight or train itinerary as a trip and posts it. LoginReceiver either posts and syncs in the
 * background when logged in, or prunes local rows when not. sync() and sendTrip() do their HTTP
 * and database work on the calling thread.
 */
package com.jalrono.mypnrlib.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrono.analytics.common.DeviceIdentifier;
import com.jalrono.lib.social.IxiSocial;
import android.os.AsyncTask;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.ObjectMapperHolder;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.MyPNR.Mode;
import com.jalrono.mypnrlib.common.UrlBuilder;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.Itinerary.CreationSource;
import com.jalrono.mypnrlib.model.ItineraryWrapper;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.hotel.Booking;
import com.jalrono.mypnrlib.model.hotel.Hotel;
import com.jalrono.mypnrlib.model.hotel.HotelItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripSyncHelper {

    public static final String TAG = TripSyncHelper.class.getSimpleName();

    /**
     * Preference key for the millisecond time of the newest lastUpdated seen in the last non-empty
     * fetch. While the key is absent, sync() passes a null since-time to the fetch URL.
     */
    private static final String KEY_LAST_SYNC_TIMESTAMP = "KEY_LAST_SYNC_TIMESTAMP";

    /**
     * Used to reach the database helper, default SharedPreferences and the device identifier;
     * every instance method depends on it.
     */
    private Context context;

    public TripSyncHelper(Context context) {
        this.context = context;
    }

    /**
     * Chooses its action from the login state at the moment the broadcast arrives. The intent's
     * action is only logged and does not change the branch taken.
     */
    public static class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.i(TAG, "onReceive " + intent.getAction());
            if (IxiSocial.getInstance().isLoggedIn()) {
                // Runs the post and the sync on a background thread, so neither blocks onReceive;
                // the application context travels in as the task parameter.
                new AsyncTask<Context, Void, Void>() {

                    @Override
                    protected Void doInBackground(Context... params) {
                        Context appContext = params[0];
                        // The device's unique id is always passed as the session id here, whereas
                        // sendTrip() passes null once the user is logged in.
                        String sendTripsUrl = UrlBuilder.getSendTripsUrl(appContext,
                                new DeviceIdentifier(appContext).getUniqueId().toString());
                        try {
                            // The body is an empty JSON object, so no itinerary is sent. An
                            // IOException is only reported to Crashlytics and does not stop the
                            // sync below.
                            HttpClient.getInstance().request(String.class, sendTripsUrl,
                                    HttpClient.Method.POST, "{}", 0);
                        } catch (IOException e) {
                            Crashlytics.logException(e);
                        }
                        // Sync runs whether or not the post above succeeded.
                        new TripSyncHelper(context).sync();
                        return null;
                    }
                }.execute(context.getApplicationContext());
            } else {
                // Logged-out path: all three tables are loaded into one list so that a single loop
                // can dispatch each delete to the DAO matching the row's runtime type.
                List<Itinerary> itineraries = new ArrayList<Itinerary>();
                try {
                    Dao<FlightItinerary, Integer> flightItineraryDao = OrmDatabaseHelper
                            .getInstance(context).getFlightItineraryDao();
                    Dao<TrainItinerary, Integer> trainItineraryDao = OrmDatabaseHelper
                            .getInstance(context).getTrainItineraryDao();
                    Dao<HotelItinerary, Integer> hotelItineraryDao = OrmDatabaseHelper
                            .getInstance(context).getHotelItineraryDao();
                    itineraries.addAll(flightItineraryDao.queryForAll());
                    itineraries.addAll(trainItineraryDao.queryForAll());
                    itineraries.addAll(hotelItineraryDao.queryForAll());
                    for (Itinerary itinerary : itineraries) {
                        // Flight and train rows are removed unless their creation source is APP,
                        // so a row with a null source is removed too.
                        if (CreationSource.APP != itinerary.getCreationSource()) {
                            if (itinerary instanceof FlightItinerary) {
                                flightItineraryDao.delete((FlightItinerary) itinerary);
                            } else if (itinerary instanceof TrainItinerary) {
                                trainItineraryDao.delete((TrainItinerary) itinerary);
                            }
                        }
                        // Hotel rows are removed regardless of creation source, because this test
                        // sits outside the APP check above.
                        if (itinerary instanceof HotelItinerary) {
                            hotelItineraryDao.delete((HotelItinerary) itinerary);
                        }
                    }
                } catch (SQLException e) {
                    // An SQLException ends the loop early; rows deleted before the failure stay
                    // deleted and the rest are kept.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing unless the user is logged in. A failed fetch or parse is printed and leaves the
     * stored timestamp unchanged, so the next call asks for the same window again.
     */
    public void sync() {

        if (IxiSocial.getInstance().isLoggedIn()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The contains() check separates a missing key (null, a request with no since-time)
            // from a stored value of 0, which is sent as 0.
            Long lastSyncTime = null;
            if (sharedPref.contains(KEY_LAST_SYNC_TIMESTAMP)) {
                lastSyncTime = sharedPref.getLong(KEY_LAST_SYNC_TIMESTAMP, 0);
            }
            List<Itinerary> itineraries = null;
            try {
                // false fetches the deleted trips too.
                itineraries = fetchTrips(false, lastSyncTime);
                // The list is non-null here, because fetchTrips() either returns a list or throws.
                Log.i(TAG, "Fetched trips: " + itineraries.size());
                saveTrips(itineraries);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TripParseException e) {
                e.printStackTrace();
            }
            // The timestamp advances only for a non-empty batch. It is taken over everything
            // fetched, including trips that saveTrips() skipped as invalid.
            if (itineraries != null && !itineraries.isEmpty()) {
                // Keeps the largest lastUpdated in milliseconds. For trips with lastUpdated 1000,
                // null and 2500, the result is 2500. If every lastUpdated is null, 0 is stored,
                // and the next fetch then sends 0 instead of null.
                long latestTimestamp = 0;
                for (Itinerary itinerary : itineraries) {
                    if (itinerary.getLastUpdated() != null
                            && latestTimestamp < itinerary.getLastUpdated().getTime()) {
                        latestTimestamp = itinerary.getLastUpdated().getTime();
                    }
                }
                // commit() writes the preference synchronously before sync() returns.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putLong(KEY_LAST_SYNC_TIMESTAMP, latestTimestamp).commit();
            }
        }
    }

    /**
     * First picks which fetched trips to store, then replaces any stored row that has the same
     * key. A travel itinerary that fails isValid() is skipped. A trip with no local match is
     * always saved. For a match, the remote copy is saved when both lastUpdated values are null or
     * only the local one is null. It is skipped when only the remote one is null. When both are
     * set, it is saved only if its creation source is IXIBOOK; the two times are not compared.
     */
    private void saveTrips(List<Itinerary> remoteTrips) {
        List<Itinerary> saveTrips = new ArrayList<Itinerary>();
        // Local invalid travel itineraries are left out by getLocalTrips(), so a remote trip equal
        // to one of them counts as new and is saved.
        List<Itinerary> localTrips = getLocalTrips();
        for (Itinerary remoteTrip : remoteTrips) {
            if (remoteTrip instanceof TravelItinerary && !((TravelItinerary) remoteTrip).isValid()) {
                continue;
            }
            // Matching relies on the Itinerary's equals(), through contains() and indexOf();
            // indexOf() returns the first equal entry.
            if (localTrips.contains(remoteTrip)) {
                Itinerary localTrip = localTrips.get(localTrips.indexOf(remoteTrip));
                if (localTrip.getLastUpdated() == null || remoteTrip.getLastUpdated() == null) {
                    if (localTrip.getLastUpdated() == null && remoteTrip.getLastUpdated() == null) {
                        saveTrips.add(remoteTrip);
                    } else if (localTrip.getLastUpdated() == null
                            && remoteTrip.getLastUpdated() != null) {
                        saveTrips.add(remoteTrip);
                    }
                } else {
                    if (remoteTrip.getCreationSource() == CreationSource.IXIBOOK) {
                        saveTrips.add(remoteTrip);
                    }
                }
            } else {
                saveTrips.add(remoteTrip);
            }
        }

        Log.i(TAG, "Trips to be saved: " + saveTrips.size());
        // Each saved trip replaces its stored counterpart by delete-then-create. The two steps are
        // separate calls, so if create throws after a delete, the SQLException is printed and the
        // old row is not restored.
        for (Itinerary itinerary : saveTrips) {
            if (itinerary instanceof FlightItinerary) {
                FlightItinerary flightItinerary = (FlightItinerary) itinerary;
                try {
                    Dao<FlightItinerary, Integer> flightItineraryDao = OrmDatabaseHelper
                            .getInstance(context).getFlightItineraryDao();
                    // Flight rows are keyed by the "pnr" column. queryForFirst() yields null when
                    // nothing matches, and only the first matching row is deleted.
                    FlightItinerary dbItinerary = flightItineraryDao.queryBuilder().where()
                            .eq("pnr", flightItinerary.getPnr()).queryForFirst();
                    if (dbItinerary != null) {
                        flightItineraryDao.delete(dbItinerary);
                    }
                    flightItineraryDao.create(flightItinerary);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            } else if (itinerary instanceof TrainItinerary) {
                TrainItinerary trainItinerary = (TrainItinerary) itinerary;
                try {
                    Dao<TrainItinerary, Integer> trainItineraryDao = OrmDatabaseHelper
                            .getInstance(context).getTrainItineraryDao();
                    // Train rows use the same "pnr" key and the same delete-then-create sequence
                    // as flights.
                    TrainItinerary dbItinerary = trainItineraryDao.queryBuilder().where()
                            .eq("pnr", trainItinerary.getPnr()).queryForFirst();
                    if (dbItinerary != null) {
                        trainItineraryDao.delete(dbItinerary);
                    }
                    trainItineraryDao.create(trainItinerary);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else if (itinerary instanceof HotelItinerary) {
                HotelItinerary hotelItinerary = (HotelItinerary) itinerary;
                try {

                    Dao<Booking, Integer> hotelBookingDao = OrmDatabaseHelper.getInstance(context)
                            .getHotelBookingDao();

                    // Hotel rows are matched in two steps: the Booking row carrying the same
                    // provider booking id, then the itinerary whose bookingId column equals that
                    // Booking's id.
                    Booking dbBooking = hotelBookingDao.queryBuilder().where()
                            .eq("providerBookingId", hotelItinerary.getBooking()
                                    .getProviderBookingId()).queryForFirst();

                    Dao<HotelItinerary, Integer> hotelItineraryDao = OrmDatabaseHelper
                            .getInstance(context).getHotelItineraryDao();

                    if (dbBooking != null) {
                        HotelItinerary dbItinerary = hotelItineraryDao.queryBuilder().where()
                                .eq("bookingId", dbBooking.getId()).queryForFirst();
                        if (dbItinerary != null) {
                            // Only the itinerary row is deleted here; the matched Booking row
                            // itself is left in its table.
                            hotelItineraryDao.delete(dbItinerary);
                        }
                    }

                    // The parsed hotel itinerary is inserted whether or not an earlier copy was
                    // found.
                    hotelItineraryDao.create(hotelItinerary);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A response with no "trips" value throws TripParseException, which makes sync() skip saving
     * and keep its timestamp. Each trip is parsed on its own, so a malformed trip is printed and
     * dropped while the remaining trips are still returned.
     */
    private List<Itinerary> fetchTrips(boolean skipDeleted, Long lastSyncTime)
            throws TripParseException, IOException {
        JSONObject jsonObject = HttpClient.getInstance().fetch(JSONObject.class,
                UrlBuilder.getFetchTripsUrl(skipDeleted, lastSyncTime));
        if (!JsonValues.hasValue(jsonObject, "trips")) {
            throw new TripParseException("Unable to parse trips");
        }
        List<Itinerary> itineraries = new ArrayList<Itinerary>();
        JSONArray trips = JsonValues.getJSONArray(jsonObject, "trips");
        for (int i = 0; i < trips.length(); i++) {
            try {
                itineraries.addAll(parseItineraries(trips.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (TripParseException e) {
                e.printStackTrace();
            }
        }
        return itineraries;
    }

    /**
     * A trip must carry "version" 1; a missing version reads as 0 and is rejected. The current
     * MyPNR mode decides which itinerary types are kept. BOTH keeps flights and trains, FLIGHT
     * keeps flights and hotels, and TRAIN keeps trains only. For example, a HOTEL itinerary is
     * dropped in BOTH mode. Types are compared case-insensitively, and an unknown type is dropped
     * silently.
     */
    public static List<Itinerary> parseItineraries(JSONObject trip) throws TripParseException {
        int version = JsonValues.getInteger(trip, "version", 0);
        if (version != 1) {
            throw new TripParseException("Unsupported trip version");
        }
        if (!JsonValues.hasValue(trip, "itineraries")) {
            throw new TripParseException("Itineraries are not parsable");
        }
        JSONArray itineraries = JsonValues.getJSONArray(trip, "itineraries");
        Mode mode = MyPNR.getInstance().getMode();
        List<Itinerary> itineraryList = new ArrayList<Itinerary>();
        for (int i = 0; i < itineraries.length(); i++) {
            JSONObject itinerary = null;
            try {
                // An array element that is not a JSON object is skipped without logging.
                itinerary = itineraries.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }
            if ((Mode.BOTH == mode || Mode.FLIGHT == mode)

                    && "FLIGHT".equalsIgnoreCase(JsonValues.getString(itinerary, "type"))) {
                try {
                    FlightItinerary flightItinerary = parseFlightItinerary(itinerary);
                    itineraryList.add(flightItinerary);
                    Log.i(TAG, "Fetched: " + flightItinerary.getPnr());
                } catch (TripParseException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ((Mode.BOTH == mode || Mode.TRAIN == mode)
                    && "TRAIN".equalsIgnoreCase(JsonValues.getString(itinerary, "type"))) {
                try {
                    TrainItinerary trainItinerary = parseTrainItinerary(itinerary);
                    itineraryList.add(trainItinerary);
                    Log.i(TAG, "Fetched: " + trainItinerary.getPnr());
                } catch (TripParseException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (Mode.FLIGHT == mode
                    && "HOTEL".equalsIgnoreCase(JsonValues.getString(itinerary, "type"))) {
                Log.i(TAG, "Hotel Itinerary Received");
                try {
                    HotelItinerary hotelItinerary = parseHotelItinerary(itinerary);
                    itineraryList.add(hotelItinerary);
                    Log.i(TAG, "Fetched: " + hotelItinerary.getId());
                } catch (TripParseException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return itineraryList;
    }

    /**
     * Requires "typeVersion" 1 and a "segments" value; otherwise it throws TripParseException. A
     * missing "lastUpdate" leaves lastUpdated null, which steers the timestamp rules in
     * saveTrips().
     */
    private static FlightItinerary parseFlightItinerary(JSONObject itinerary)
            throws TripParseException {

        int typeVersion = JsonValues.getInteger(itinerary, "typeVersion", 0);
        if (typeVersion != 1) {
            throw new TripParseException("Type Version not supported");
        }

        FlightItinerary flightItinerary = new FlightItinerary();
        // The JSON "pnr" value is stored through setBookingId here, whereas trains use setPnr.
        flightItinerary.setBookingId(JsonValues.getString(itinerary, "pnr"));
        flightItinerary.setProviderId(JsonValues.getInteger(itinerary, "providerId"));
        flightItinerary.setProviderPhone(JsonValues.getString(itinerary, "providerPhoneNo"));
        flightItinerary.setEmail(JsonValues.getString(itinerary, "email"));
        flightItinerary.setUserEmail(JsonValues.getString(itinerary, "userEmail"));
        flightItinerary.setDeleted(JsonValues.getBoolean(itinerary, "deleted"));
        flightItinerary.setFirstName(JsonValues.getString(itinerary, "firstName"));
        flightItinerary.setLastName(JsonValues.getString(itinerary, "lastName"));
        flightItinerary.setCreationSource(CreationSource.parse(JsonValues.getString(itinerary,
                "creationSrc")));
        flightItinerary.setLastUpdated(JsonValues.hasValue(itinerary, "lastUpdate") ? new Date(
                JsonValues.getLong(itinerary, "lastUpdate")) : null);
        flightItinerary.setCancelled(JsonValues.getBoolean(itinerary, "cancelled"));
        if (!JsonValues.hasValue(itinerary, "segments")) {
            throw new TripParseException("Unable to parse segments");
        }

        JSONArray segments = JsonValues.getJSONArray(itinerary, "segments");
        // Any exception while building a segment is rethrown as one TripParseException, so a
        // single bad segment discards the whole flight itinerary.
        for (int i = 0; i < segments.length(); i++) {
            try {
                JSONObject segmentJsonObject = segments.getJSONObject(i);
                FlightSegment segment = new FlightSegment();
                segment.setPnr(JsonValues.getString(segmentJsonObject, "segmentPNR"));
                segment.setOrigin(JsonValues.getString(segmentJsonObject, "origin"));
                segment.setDepartAirportCode(JsonValues.getString(segmentJsonObject,
                        "departAirportCode"));
                segment.setDepartAirport(JsonValues.getString(segmentJsonObject, "departAirport"));
                segment.setDepartTimezone(JsonValues.getString(segmentJsonObject, "departTimezone"));
                segment.setDepartureTerminal(JsonValues.getString(segmentJsonObject,
                        "departureTerminal"));
                segment.setDestination(JsonValues.getString(segmentJsonObject, "destination"));
                segment.setArriveAirportCode(JsonValues.getString(segmentJsonObject,
                        "arriveAirportCode"));
                segment.setArriveAirport(JsonValues.getString(segmentJsonObject, "arriveAirport"));
                segment.setArriveTimezone(JsonValues.getString(segmentJsonObject, "arriveTimezone"));
                segment.setArrivalTerminal(JsonValues.getString(segmentJsonObject,
                        "arrivalTerminal"));
                segment.setAirlineName(JsonValues.getString(segmentJsonObject, "airlineName"));
                segment.setAirlineCode(JsonValues.getString(segmentJsonObject, "airlineCode"));
                segment.setFlightNumber(JsonValues.getString(segmentJsonObject, "flightNumber"));
                segment.setAircraft(JsonValues.getString(segmentJsonObject, "aircraft"));
                segment.setAirlinePhone(JsonValues.getString(segmentJsonObject, "airlinePhone"));
                segment.setScheduledDeparture(new Date(JsonValues.getLong(segmentJsonObject,
                        "scheduledDeparture")));
                segment.setScheduledArrival(new Date(JsonValues.getLong(segmentJsonObject,
                        "scheduledArrival")));
                // Estimated and actual times are optional and stay null when absent, while the
                // scheduled times are always wrapped in a Date.
                segment.setEstimatedDeparture(JsonValues.hasValue(segmentJsonObject,
                        "estimatedDeparture") ? new Date(JsonValues.getLong(segmentJsonObject,
                        "estimatedDeparture")) : null);
                segment.setEstimatedArrival(JsonValues.hasValue(segmentJsonObject,
                        "estimatedArrival") ? new Date(JsonValues.getLong(segmentJsonObject,
                        "estimatedArrival")) : null);
                segment.setActualDeparture(JsonValues.hasValue(segmentJsonObject,
                        "actualDeparture") ? new Date(JsonValues.getLong(segmentJsonObject,
                        "actualDeparture")) : null);
                segment.setActualArrival(JsonValues.hasValue(segmentJsonObject, "actualArrival") ? new Date(
                        JsonValues.getLong(segmentJsonObject, "actualArrival")) : null);
                segment.setCheckinUrl(JsonValues.getString(segmentJsonObject, "checkinUrl"));
                segment.setBookingClass(JsonValues.getString(segmentJsonObject, "bookingClass"));
                segment.setStops(JsonValues.getInteger(segmentJsonObject, "stops"));
                // The delay flag defaults to false when the key is missing.
                segment.setDelayInfoAvailable(JsonValues.getBoolean(segmentJsonObject,
                        "isDelayInfoAvailable", false));
                segment.setFlightItinerary(flightItinerary);
                // The segment list is created on first use, and each segment keeps a
                // back-reference to its itinerary.
                if (flightItinerary.getSegments() == null) {
                    flightItinerary.setSegments(new ArrayList<FlightSegment>());
                }
                flightItinerary.getSegments().add(segment);
            } catch (Exception e) {
                throw new TripParseException("Unable to parse segment");
            }
        }
        // Passengers are optional for flights, but a passenger entry that is not a JSON object
        // aborts the whole itinerary.
        if (JsonValues.hasValue(itinerary, "passengers")) {
            JSONArray passengers = JsonValues.getJSONArray(itinerary, "passengers");
            for (int i = 0; i < passengers.length(); i++) {
                JSONObject passenger = null;
                try {
                    passenger = passengers.getJSONObject(i);
                } catch (JSONException e) {
                    throw new TripParseException("Unable to parse");
                }
                FlightPax pax = new FlightPax();
                pax.setFlightItinerary(flightItinerary);
                pax.setName(JsonValues.getString(passenger, "name"));
                pax.setSeat(JsonValues.getString(passenger, "seat"));
                pax.setFlightItinerary(flightItinerary);
                if (flightItinerary.getPassengers() == null) {
                    flightItinerary.setPassengers(new ArrayList<FlightPax>());
                }
                flightItinerary.getPassengers().add(pax);
            }
        }
        return flightItinerary;
    }

    /**
     * Same version rule as flights, but a train has no segments and its "passengers" value is
     * required. A missing passengers value, or an entry that is not an object, throws
     * TripParseException.
     */
    private static TrainItinerary parseTrainItinerary(JSONObject itinerary)
            throws TripParseException {
        int typeVersion = JsonValues.getInteger(itinerary, "typeVersion", 0);
        if (typeVersion != 1) {
            throw new TripParseException("Type Version not supported");
        }
        TrainItinerary trainItinerary = new TrainItinerary();
        trainItinerary.setPnr(JsonValues.getString(itinerary, "pnr"));
        trainItinerary.setDeleted(JsonValues.getBoolean(itinerary, "deleted"));
        trainItinerary.setTrainNumber(JsonValues.getString(itinerary, "trainNumber"));
        trainItinerary.setTrainName(JsonValues.getString(itinerary, "trainName"));
        trainItinerary.setDepartStationName(JsonValues.getString(itinerary, "departStationName"));
        trainItinerary.setDepartStationCode(JsonValues.getString(itinerary, "departStationCode"));
        trainItinerary
                .setBoardingStationName(JsonValues.getString(itinerary, "boardingStationName"));
        trainItinerary
                .setBoardingStationCode(JsonValues.getString(itinerary, "boardingStationCode"));
        trainItinerary.setScheduledBoardTime(new Date(JsonValues.getLong(itinerary,
                "scheduledBoardTime")));
        trainItinerary.setArriveStationName(JsonValues.getString(itinerary, "arriveStationName"));
        trainItinerary.setArriveStationCode(JsonValues.getString(itinerary, "arriveStationCode"));
        trainItinerary.setDeboardingStationName(JsonValues.getString(itinerary,
                "deboardingStationName"));
        trainItinerary.setDeboardingStationCode(JsonValues.getString(itinerary,
                "deboardingStationCode"));
        trainItinerary.setScheduledDeboardTime(new Date(JsonValues.getLong(itinerary,
                "scheduledDeboardTime")));
        trainItinerary.setFare(JsonValues.getInteger(itinerary, "fare"));
        trainItinerary.setFareClass(JsonValues.getString(itinerary, "fareClass"));
        trainItinerary.setChartPrepared(JsonValues.getBoolean(itinerary, "chartPrepared"));
        trainItinerary.setScheduleUpdated(JsonValues.getBoolean(itinerary, "scheduleUpdated"));
        trainItinerary.setUserEmail(JsonValues.getString(itinerary, "userEmail"));
        trainItinerary.setCreationSource(CreationSource.parse(JsonValues.getString(itinerary,
                "creationSrc")));
        // A missing "lastUpdate" leaves lastUpdated null, as for flights.
        trainItinerary.setLastUpdated(JsonValues.hasValue(itinerary, "lastUpdate") ? new Date(
                JsonValues.getLong(itinerary, "lastUpdate")) : null);

        if (!JsonValues.hasValue(itinerary, "passengers")) {
            throw new TripParseException("Unable to parse passengers");
        }
        JSONArray passengers = JsonValues.getJSONArray(itinerary, "passengers");
        for (int i = 0; i < passengers.length(); i++) {
            JSONObject passenger = null;
            try {
                passenger = passengers.getJSONObject(i);
            } catch (JSONException e) {
                throw new TripParseException("Unable to parse passsenger");
            }

            TrainPax trainPax = new TrainPax();
            trainPax.setName(JsonValues.getString(passenger, "name"));
            trainPax.setStatus(JsonValues.getString(passenger, "status"));
            trainPax.setSeat(JsonValues.getString(passenger, "seat"));
            // Each passenger links back to its itinerary, and the list is created on first use.
            trainPax.setTrainItinerary(trainItinerary);
            if (trainItinerary.getPassengers() == null) {
                trainItinerary.setPassengers(new ArrayList<TrainPax>());
            }
            trainItinerary.getPassengers().add(trainPax);
        }
        return trainItinerary;
    }

    /**
     * Builds a Hotel and a Booking from the flat itinerary object and attaches both. The
     * "address", "location", "contactDetails" and "roomTariff" blocks are each read only when
     * present.
     */
    private static HotelItinerary parseHotelItinerary(JSONObject itinerary)
            throws TripParseException {
        int typeVersion = JsonValues.getInteger(itinerary, "typeVersion", 0);
        if (typeVersion != 1) {
            throw new TripParseException("Type Version not supported");
        }
        HotelItinerary hotelItinerary = new HotelItinerary();
        hotelItinerary.setLastUpdated(JsonValues.hasValue(itinerary, "lastUpdate") ? new Date(
                JsonValues.getLong(itinerary, "lastUpdate")) : null);
        hotelItinerary.setCreationSource(CreationSource.parse(JsonValues.getString(itinerary,
                "creationSrc")));

        Hotel hotel = new Hotel();
        hotel.setxId(JsonValues.getInteger(itinerary, "hotelId"));
        hotel.setmId(JsonValues.getString(itinerary, "hotelMongoId"));
        hotel.setName(JsonValues.getString(itinerary, "hotelName"));

        if (JsonValues.hasValue(itinerary, "address")) {
            JSONObject address = JsonValues.getJSONObject(itinerary, "address");
            hotel.setAddressLine1(JsonValues.getString(address, "address1"));
            hotel.setAddressLine2(JsonValues.getString(address, "address2"));
            hotel.setAddressLine3(JsonValues.getString(address, "address3"));
            hotel.setLandmark(JsonValues.getString(address, "landmark"));
            hotel.setLocality(JsonValues.getString(address, "locality"));
            hotel.setCity(JsonValues.getString(address, "cityName"));
            hotel.setState(JsonValues.getString(address, "stateName"));
            hotel.setCountry(JsonValues.getString(address, "country"));
            hotel.setPin(JsonValues.getString(address, "pincode"));
        }

        if (JsonValues.hasValue(itinerary, "location")) {
            JSONObject location = JsonValues.getJSONObject(itinerary, "location");
            hotel.setLatitude(JsonValues.getDouble(location, "latitude"));
            hotel.setLongitude(JsonValues.getDouble(location, "longitude"));
        }

        hotel.setTimeZone(JsonValues.getString(itinerary, "hotelTimeZone"));
        hotel.setCheckInTime(JsonValues.getString(itinerary, "checkInTime"));
        hotel.setCheckOutTime(JsonValues.getString(itinerary, "checkOutTime"));

        if (JsonValues.hasValue(itinerary, "contactDetails")) {
            JSONObject contactDetails = JsonValues.getJSONObject(itinerary, "contactDetails");
            hotel.setWebsite(JsonValues.getString(contactDetails, "website"));
            JsonValues.hasValue(contactDetails, "email");
        }

        Booking booking = new Booking();
        booking.setProviderBookingId(JsonValues.getString(itinerary, "bookingId"));
        booking.setInvoiceId(JsonValues.getString(itinerary, "invoiceId"));
        booking.setType(Booking.Type.parseType(JsonValues.getString(itinerary, "subType")));
        booking.setProviderId(JsonValues.getInteger(itinerary, "providerId"));
        // The guest name joins first and last name with one space, so "A" and "B" give "A B".
        booking.setGuestName(JsonValues.getString(itinerary, "firstName") + " "
                + JsonValues.getString(itinerary, "lastName"));
        booking.setGuestEmail(JsonValues.getString(itinerary, "userEmail"));
        booking.setGuestPhone(JsonValues.getString(itinerary, "userPhone"));
        booking.setCheckInDate(new Date(JsonValues.getLong(itinerary, "checkInDate")));
        booking.setCheckOutDate(new Date(JsonValues.getLong(itinerary, "checkOutDate")));
        if (JsonValues.hasValue(itinerary, "roomTariff")) {
            JSONObject roomTariff = JsonValues.getJSONObject(itinerary, "roomTariff");
            // The tariff's "total" becomes the booking amount; with no "roomTariff" the amount is
            // never set.
            booking.setAmount(JsonValues.getInteger(roomTariff, "total"));
        }
        try {
            // Uses org.json directly, so a missing "rooms" array or a non-object room throws
            // JSONException. That exception skips all three count setters, and only a stack trace
            // is printed.
            JSONArray rooms = itinerary.getJSONArray("rooms");
            int adultCount = 0;
            int childCount = 0;
            // Sums guests across rooms and counts the rooms. For example, rooms with adults 2 and
            // 1 and children 0 and 1 give 3 adults, 1 child and 2 rooms.
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject room = rooms.getJSONObject(i);
                adultCount += JsonValues.getInteger(room, "adultCount");
                childCount += JsonValues.getInteger(room, "childCount");
            }

            booking.setAdultCount(adultCount);
            booking.setChildCount(childCount);
            booking.setRoomCount(rooms.length());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        booking.setCancelled(JsonValues.getBoolean(itinerary, "cancelled"));
        hotelItinerary.setHotel(hotel);
        hotelItinerary.setBooking(booking);
        return hotelItinerary;
    }

    /**
     * Loads every flight, train and hotel row. After an SQLException it keeps whatever tables
     * loaded before the failure. It then returns only travel itineraries that pass isValid() plus
     * every hotel itinerary.
     */
    private List<Itinerary> getLocalTrips() {
        List<Itinerary> localItineraries = new ArrayList<Itinerary>();
        List<Itinerary> fullItineraries = new ArrayList<Itinerary>();
        try {
            fullItineraries.addAll(OrmDatabaseHelper.getInstance(context).getFlightItineraryDao()
                    .queryForAll());
            fullItineraries.addAll(OrmDatabaseHelper.getInstance(context).getTrainItineraryDao()
                    .queryForAll());
            fullItineraries.addAll(OrmDatabaseHelper.getInstance(context).getHotelItineraryDao()
                    .queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (Itinerary itinerary : fullItineraries) {
            if ((itinerary instanceof TravelItinerary && ((TravelItinerary) itinerary).isValid())
                    || itinerary instanceof HotelItinerary) {
                localItineraries.add(itinerary);
            }
        }
        return localItineraries;
    }

    /**
     * Posts one trip holding a single flight or train itinerary. Every exception, including
     * network failure, is caught and printed, so callers get no signal of failure.
     */
    public void sendTrip(TravelItinerary itinerary) {
        try {
            if (!isItineraryValid(itinerary)) {
                return;
            }
            // isItineraryValid() returns true only for train or flight itineraries, so source is
            // always set once this point is reached.
            String source = null;
            if (itinerary instanceof FlightItinerary) {
                source = "FLIGHT";
            } else if (itinerary instanceof TrainItinerary) {
                source = "TRAIN";
            }
            ItineraryWrapper wrapper = new ItineraryWrapper();
            wrapper.setCreationDate(DateUtils.now());
            // The wrapper is named from source and PNR, such as "TRAIN" plus a space plus the PNR,
            // and it uses the PNR as its id.
            wrapper.setName(source + " " + itinerary.getPnr());
            wrapper.setId(itinerary.getPnr());
            wrapper.setVersion(itinerary.getTypeVersion());

            // The user email is written onto the caller's itinerary object before serialization.
            // It comes from the social login when logged in, otherwise from the device's primary
            // Google account.
            if (IxiSocial.getInstance().isLoggedIn()) {
                itinerary.setUserEmail(IxiSocial.getInstance().getEmail());
            } else {
                itinerary.setUserEmail(CommonUtils.getPrimaryGoogleAccount(context));
            }

            JSONObject jsonTrip = null;
            try {
                // The wrapper is serialized with Jackson, reparsed as org.json, and given an
                // "itineraries" array holding this one itinerary. If parsing the wrapper fails,
                // jsonTrip stays null and nothing is sent. A JSONException raised after jsonTrip
                // exists still leaves it non-null, so it is posted as built so far.
                String trip = ObjectMapperHolder.getMapper().writeValueAsString(wrapper);
                jsonTrip = new JSONObject(trip);
                JSONObject jsonItinerary = itinerary.toJsonObject();
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonItinerary);
                jsonTrip.put("itineraries", jsonArray);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonTrip != null) {
                Log.i(TAG, "JSON Trip:" + jsonTrip);
                // A logged-out user is identified by the device's unique id as the session id; a
                // logged-in user sends null.
                String sessionId = null;
                if (!IxiSocial.getInstance().isLoggedIn()) {
                    sessionId = new DeviceIdentifier(this.context).getUniqueId().toString();
                }
                String sendTripsUrl = UrlBuilder.getSendTripsUrl(context, sessionId);
                HttpClient.getInstance().request(String.class, sendTripsUrl,
                        HttpClient.Method.POST, jsonTrip.toString(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Train itineraries must pass isValid() and have both scheduled board and deboard times.
     * Flights need only isValid(), and any other subtype is always invalid.
     */
    private boolean isItineraryValid(TravelItinerary travelItinerary) {
        boolean valid = false;
        if (travelItinerary instanceof TrainItinerary) {
            valid = travelItinerary.isValid()
                    && ((TrainItinerary) travelItinerary).getScheduledBoardTime() != null
                    && ((TrainItinerary) travelItinerary).getScheduledDeboardTime() != null;
        } else if (travelItinerary instanceof FlightItinerary) {
            valid = travelItinerary.isValid();
        }
        return valid;
    }
}
