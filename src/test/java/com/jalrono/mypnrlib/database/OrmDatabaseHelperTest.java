/*
 * Tests OrmDatabaseHelper directly: the upgrade of a hand-built version-1 database, the writing of
 * children added after a trip was created, and how the "deleted" filter treats a null flag. Each
 * test builds its own helper rather than using the singleton and closes it after the test. No test
 * here runs the app's start, so the database file is created only by these tests.
 */
package com.jalrono.mypnrlib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.hotel.Booking;
import com.jalrono.mypnrlib.model.hotel.Hotel;
import com.jalrono.mypnrlib.model.hotel.HotelItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;
import com.j256.ormlite.dao.Dao;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// a plain Application: the app's own start already creates the trips database
@Config(application = Application.class)
public class OrmDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each test; it stays null if a test fails before building it, and then close skips it.
     */
    private OrmDatabaseHelper helper;

    @After
    public void close() {
        if (helper != null) {
            helper.close();
        }
    }

    /** J34: a version 1 trips database (text dates, no later columns) opens at version 9 with its trips. */
    @Test
    public void upgradesVersionOneDatabase() throws Exception {
        // The raw file is written under the helper's name before any helper exists, so the helper
        // opens it as an existing database and upgrades it rather than creating a new one.
        SQLiteDatabase db = context.openOrCreateDatabase(OrmDatabaseHelper.DATABASE_NAME, 0, null);
        // Columns that TrainItinerary and FlightItinerary share, without types, as SQLite allows;
        // the trailing ", " lets each table append its own columns.
        String travel = "id INTEGER PRIMARY KEY AUTOINCREMENT, pnr, uniqueKey, smsSender, smsText, notify, failureCount,"
                + " bookingWebsite, typeVersion, deleted, creationDate, lastUpdated, smsDate, ";
        db.execSQL("CREATE TABLE TrainItinerary (" + travel + "fare, fareClass, chartPrepared, runningStatus,"
                + " trainNumber, trainName, scheduledDepartTime, scheduledArriveTime, scheduledBoardTime, scheduledDeboardTime,"
                + " departTime, boardTime, arriveTime, deboardTime, departStationName, departStationCode, arriveStationName,"
                + " arriveStationCode, boardingStationName, boardingStationCode, deboardingStationName, deboardingStationCode,"
                + " scheduleUpdated)");
        // itineraryId points at the owning trip; the train row inserted below is the first in its
        // table, so its AUTOINCREMENT id is 1, which matches the 1 used here.
        db.execSQL("CREATE TABLE TrainPax (id INTEGER PRIMARY KEY AUTOINCREMENT, seat, coachPosition, name, status, itineraryId INTEGER)");
        db.execSQL("CREATE TABLE FlightItinerary (" + travel + "firstName, lastName, email)");
        db.execSQL("CREATE TABLE FlightSegment (id INTEGER PRIMARY KEY AUTOINCREMENT, itineraryId INTEGER, origin, destination,"
                + " departAirportCode, departAirport, departureTerminal, departTimezone, arriveAirportCode, arriveAirport,"
                + " arrivalTerminal, arriveTimezone, airlineName, airlineCode, flightNumber, aircraft, airlinePhone, checkinUrl,"
                + " bookingClass, stops, delay, delayInfoAvailable, updated, flightStatusCode, scheduledDeparture,"
                + " scheduledArrival, estimatedDeparture, estimatedArrival, actualDeparture, actualArrival)");
        db.execSQL("CREATE TABLE FlightPax (id INTEGER PRIMARY KEY AUTOINCREMENT, name, seat, meal, itineraryId INTEGER)");
        db.execSQL("CREATE TABLE NotificationTracker (id INTEGER PRIMARY KEY AUTOINCREMENT, type, uniqueKey, sent,"
                + " repeat, lastSent, flightItineraryId, trainItineraryId)");
        // Dates are text in "yyyy-MM-dd HH:mm:ss.SSSSSS" form, so the upgrade has to turn them
        // into values the current model reads back as 2030-01-02 10:00.
        db.execSQL("INSERT INTO TrainItinerary (pnr, deleted, trainNumber, scheduledBoardTime, lastUpdated)"
                + " VALUES ('4512345678', 0, '12951', '2030-01-02 10:00:00.000000', '2029-12-01 08:00:00.000000')");
        db.execSQL("INSERT INTO TrainPax (name, status, seat, itineraryId) VALUES ('Passenger 1', 'CNF', 'B1 12', 1)");
        // The first flight also gets id 1, which the segment row below refers to.
        db.execSQL("INSERT INTO FlightItinerary (pnr, deleted) VALUES ('AB12CD', 0)");
        db.execSQL("INSERT INTO FlightSegment (itineraryId, airlineCode, flightNumber, scheduledDeparture, scheduledArrival)"
                + " VALUES (1, '6E', '201', '2030-01-03 06:30:00.000000', '2030-01-03 08:45:00.000000')");
        // Stamping the file with the launch version makes the helper's open run the upgrade from
        // it up to the current version, which the last assertion checks is 9.
        db.setVersion(OrmDatabaseHelper.VER_LAUNCH);
        db.close();

        // Built with new rather than getInstance, so @After can close it without affecting other
        // tests.
        helper = new OrmDatabaseHelper(context);
        List<TrainItinerary> trains = helper.getTrainItineraryDao().queryForAll();
        assertEquals(1, trains.size());
        TrainItinerary train = trains.get(0);
        assertEquals("4512345678", train.getPnr());
        // Formatting to the minute keeps the check independent of the seconds and fraction stored
        // in the old text.
        assertEquals("2030-01-02 10:00", DateUtils.formatWithPattern(train.getScheduledBoardTime(), "yyyy-MM-dd HH:mm"));
        assertEquals("Passenger 1", train.getPassengers().iterator().next().getName());

        FlightItinerary flight = helper.getFlightItineraryDao().queryForAll().get(0);
        FlightSegment segment = flight.getSegments().iterator().next();
        assertEquals("201", segment.getFlightNumber());
        assertEquals("2030-01-03 08:45", DateUtils.formatWithPattern(segment.getScheduledArrival(), "yyyy-MM-dd HH:mm"));
        // A version-1 file has no hotel table, so a count of 0 rather than an error shows that the
        // upgrade created it.
        assertEquals(0, helper.getHotelItineraryDao().countOf());
        assertEquals(9, helper.getReadableDatabase().getVersion());
    }

    /** Segments, passengers and trackers added to a stored trip are written by update, with their "sent" flags. */
    @Test
    public void updateStoresChildrenAddedAfterCreate() throws Exception {
        helper = new OrmDatabaseHelper(context);
        FlightItinerary flight = new FlightItinerary();
        flight.setPnr("AB12CD");
        // One segment exists when the flight is created; the second segment, the passenger and the
        // tracker are added only afterwards.
        flight.getSegments().add(segment("6E", "201"));
        helper.getFlightItineraryDao().create(flight);
        flight.getSegments().add(segment("6E", "202"));
        flight.getPassengers().add(new FlightPax());
        // The tracker is keyed by type and the segment's flight number; marking it sent only in
        // memory is what update has to persist.
        flight.getOrCreateNotifTracker("CHECKIN_OPEN", "201").setSent(true);
        helper.getFlightItineraryDao().update(flight);

        // queryForId loads a new object from the database, so these counts come from stored rows
        // rather than the instance used above.
        FlightItinerary storedFlight = helper.getFlightItineraryDao().queryForId(flight.getId());
        assertEquals(2, storedFlight.getSegments().size());
        assertEquals(1, storedFlight.getPassengers().size());
        assertTrue(storedFlight.getOrCreateNotifTracker("CHECKIN_OPEN", "201").isSent());

        TrainItinerary train = new TrainItinerary();
        train.setPnr("4512345678");
        helper.getTrainItineraryDao().create(train);
        train.getPassengers().add(new TrainPax());
        // The train's tracker is keyed by its PNR rather than by a flight number.
        train.getOrCreateNotifTracker("CHART_PREPARED", "4512345678").setSent(true);
        helper.getTrainItineraryDao().update(train);

        TrainItinerary storedTrain = helper.getTrainItineraryDao().queryForId(train.getId());
        assertEquals(1, storedTrain.getPassengers().size());
        assertTrue(storedTrain.getOrCreateNotifTracker("CHART_PREPARED", "4512345678").isSent());
    }

    /** The trip list's query on "deleted" keeps trips synced without the flag and drops deleted ones, hotels too. */
    @Test
    public void deletedFilterKeepsTripsWithoutTheFlag() throws Exception {
        helper = new OrmDatabaseHelper(context);
        FlightItinerary synced = new FlightItinerary();
        synced.setPnr("AB12CD");
        // A null flag, as on a trip synced without the field, must still match the false filter
        // below.
        synced.setDeleted(null);
        helper.getFlightItineraryDao().create(synced);
        TrainItinerary deleted = new TrainItinerary();
        deleted.setPnr("4512345678");
        deleted.setDeleted(true);
        helper.getTrainItineraryDao().create(deleted);
        HotelItinerary hotelTrip = new HotelItinerary();
        // A hotel trip needs a Hotel and a Booking; its deleted flag is never set, and the last
        // assertion expects it to count as not deleted.
        hotelTrip.setHotel(new Hotel());
        Booking booking = new Booking();
        booking.setProviderBookingId("HB-1");
        booking.setCheckInDate(new Date());
        hotelTrip.setBooking(booking);
        helper.getHotelItineraryDao().create(hotelTrip);

        assertEquals(1, helper.getFlightItineraryDao().queryForEq("deleted", false).size());
        // The only train is flagged deleted, so nothing matches.
        assertEquals(0, helper.getTrainItineraryDao().queryForEq("deleted", false).size());
        Dao<HotelItinerary, Integer> hotels = helper.getHotelItineraryDao();
        assertEquals("HB-1", hotels.queryForEq("deleted", false).get(0).getBooking().getProviderBookingId());
    }

    /**
     * Only airline and flight number are set; the update test needs nothing else to tell the two
     * segments apart.
     */
    private static FlightSegment segment(String airline, String number) {
        FlightSegment segment = new FlightSegment();
        segment.setAirlineCode(airline);
        segment.setFlightNumber(number);
        return segment;
    }
}
