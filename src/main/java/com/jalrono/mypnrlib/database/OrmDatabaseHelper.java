/*
 * Opens the local SQLite database jalronoTrips.db through OrmLite, creates its ten tables when the
 * file is new, and on a version change replays the upgrade steps from the stored version up to
 * version nine. Callers share one helper through getInstance and take typed DAOs from it. Each DAO
 * is fetched once and then kept in a field for the life of the helper. Upgrade steps are delegated
 * to DbUpgradeHelper, and each call passes this helper, the raw database and the connection
 * source.
 */
package com.jalrono.mypnrlib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalrono.mypnrlib.model.RetryTripSMS;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.hotel.Booking;
import com.jalrono.mypnrlib.model.hotel.Hotel;
import com.jalrono.mypnrlib.model.hotel.HotelItinerary;
import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * OrmLite open helper for jalronoTrips.db. It creates and upgrades the schema and caches one DAO per
 * model.
 */
public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = OrmDatabaseHelper.class.getSimpleName();

    /**
     * Schema version numbers that onUpgrade switches on. Adding a version needs a new constant, a
     * new case holding its step, and matching changes to DATABASE_VERSION and to the VER_NINE
     * assignment and check in onUpgrade.
     */
    public static final int VER_LAUNCH = 1;
    public static final int VER_TWO = 2;
    public static final int VER_THREE = 3;
    public static final int VER_FOUR = 4;
    public static final int VER_FIVE = 5;
    public static final int VER_SIX = 6;
    public static final int VER_SEVEN = 7;
    public static final int VER_EIGHT = 8;
    public static final int VER_NINE = 9;


    /**
     * Renaming this file name makes the helper open a new, empty database instead of upgrading the
     * existing one.
     */
    public static final String DATABASE_NAME = "jalronoTrips.db";

    // Any time make changes to the database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = VER_NINE;

    // DAOs, created lazily on first access
    private Dao<FlightItinerary, Integer> flightItineraryDao = null;
    private Dao<TrainItinerary, Integer> trainItineraryDao = null;
    private Dao<TrainPax, Integer> trainPaxDao = null;
    private Dao<FlightPax, Integer> flightPaxDao = null;
    private Dao<FlightSegment, Integer> flightSegmentDao = null;
    private Dao<HotelItinerary, Integer> hotelItineraryDao = null;
    private Dao<Hotel, Integer> hotelDao = null;
    private Dao<Booking, Integer> hotelBookingDao = null;
    private Dao<NotificationTracker, Integer> notifTrackerDao = null;
    private Dao<RetryTripSMS, Integer> retryTripSMSDao = null;

    /**
     * Shared instance that getInstance creates once, so only the context from the first call is
     * used to build it.
     */
    private static OrmDatabaseHelper helper = null;


    public static OrmDatabaseHelper getInstance(Context context) {
        if (helper == null) {
            helper = new OrmDatabaseHelper(context);
        }
        return helper;
    }

    /**
     * The null argument selects SQLite's default cursor factory. DATABASE_VERSION decides whether
     * the platform calls onCreate for a new file or onUpgrade when the stored version is lower.
     */
    public OrmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each getter asks OrmLite for the DAO on its first call and keeps it in the field, so later
     * calls return the same object. If creation throws SQLException, the field stays null and the
     * next call tries again.
     */
    public Dao<FlightItinerary, Integer> getFlightItineraryDao() throws SQLException {
        if (flightItineraryDao == null) {
            flightItineraryDao = getDao(FlightItinerary.class);
        }
        return flightItineraryDao;
    }

    public Dao<TrainItinerary, Integer> getTrainItineraryDao() throws SQLException {
        if (trainItineraryDao == null) {
            trainItineraryDao = getDao(TrainItinerary.class);
        }
        return trainItineraryDao;
    }

    public Dao<TrainPax, Integer> getTrainPaxDao() throws SQLException {
        if (trainPaxDao == null) {
            trainPaxDao = getDao(TrainPax.class);
        }
        return trainPaxDao;
    }

    public Dao<FlightPax, Integer> getFlightPaxDao() throws SQLException {
        if (flightPaxDao == null) {
            flightPaxDao = getDao(FlightPax.class);
        }
        return flightPaxDao;
    }

    public Dao<FlightSegment, Integer> getFlightSegmentDao() throws SQLException {
        if (flightSegmentDao == null) {
            flightSegmentDao = getDao(FlightSegment.class);
        }
        return flightSegmentDao;
    }

    public Dao<HotelItinerary, Integer> getHotelItineraryDao() throws SQLException {
        if (hotelItineraryDao == null) {
            hotelItineraryDao = getDao(HotelItinerary.class);
        }
        return hotelItineraryDao;
    }

    public Dao<Hotel, Integer> getHotelDao() throws SQLException {
        if (hotelDao == null) {
            hotelDao = getDao(Hotel.class);
        }
        return hotelDao;
    }

    public Dao<Booking, Integer> getHotelBookingDao() throws SQLException {
        if (hotelBookingDao == null) {
            hotelBookingDao = getDao(Booking.class);
        }
        return hotelBookingDao;
    }

    public Dao<NotificationTracker, Integer> getNotifTrackerDao() throws SQLException {
        if (notifTrackerDao == null) {
            notifTrackerDao = getDao(NotificationTracker.class);
        }
        return notifTrackerDao;
    }

    public Dao<RetryTripSMS, Integer> getRetryTripSMSDao() throws SQLException {
        if (retryTripSMSDao == null) {
            retryTripSMSDao = getDao(RetryTripSMS.class);
        }
        return retryTripSMSDao;
    }

    /**
     * Creates all ten tables in sequence. A SQLException is logged and not rethrown, so if a
     * creation fails partway, the tables made before it remain and the ones after it are never
     * created.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        Log.i(TAG, "onCreate");
        try {
            TableUtils.createTable(connectionSource, RetryTripSMS.class);
            TableUtils.createTable(connectionSource, NotificationTracker.class);
            TableUtils.createTable(connectionSource, FlightPax.class);
            TableUtils.createTable(connectionSource, FlightSegment.class);
            TableUtils.createTable(connectionSource, FlightItinerary.class);
            TableUtils.createTable(connectionSource, TrainPax.class);
            TableUtils.createTable(connectionSource, TrainItinerary.class);
            TableUtils.createTable(connectionSource, HotelItinerary.class);
            TableUtils.createTable(connectionSource, Hotel.class);
            TableUtils.createTable(connectionSource, Booking.class);
        } catch (SQLException e) {
            Log.e(OrmDatabaseHelper.class.getName(), "Unable to create databases", e);
        }
    }

    /**
     * Cases fall through from the stored version to the end. For example, oldVersion 6 enters at
     * VER_SIX and runs the steps to seven, eight and nine, then sets oldVer to nine. A stored
     * version that matches no case runs no step at all.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade oldVer=" + oldVersion + " newVer=" + newVersion);
        // Only this copy changes, and only after the last step, so every upgrade step receives the
        // original stored version rather than the version it starts from.
        int oldVer = oldVersion;
        // Cases fall through so every upgrade step from the old version onwards runs in order
        switch (oldVer) {
            case VER_LAUNCH:
                DbUpgradeHelper.upgradeToVerTwo(this, database, connectionSource, oldVer, newVersion);
            case VER_TWO:
                DbUpgradeHelper.upgradeToVerThree(this, database, connectionSource, oldVer, newVersion);
            case VER_THREE:
                DbUpgradeHelper.upgradeToVerFour(this, database, connectionSource, oldVer, newVersion);
            case VER_FOUR:
                DbUpgradeHelper.upgradeToVerFive(this, database, connectionSource, oldVer, newVersion);
            case VER_FIVE:
                DbUpgradeHelper.upgradeToVerSix(this, database, connectionSource, oldVer, newVersion);
            case VER_SIX:
                DbUpgradeHelper.upgradeToVerSeven(this, database, connectionSource, oldVer, newVersion);
            case VER_SEVEN:
                DbUpgradeHelper.upgradeToVerEight(this, database, connectionSource, oldVer, newVersion);
            case VER_EIGHT:
                DbUpgradeHelper.upgradeToVerNine(this, database, connectionSource, oldVer, newVersion);
                // Marks a completed chain so that the fallback below is skipped.
                oldVer = VER_NINE;
        }

        // This is reached only when the stored version matched no case. In that case table
        // creation runs through the single-argument onCreate, which leads to the two-argument
        // override above.
        if (oldVer != VER_NINE) {
            onCreate(database);
        }
    }

}
