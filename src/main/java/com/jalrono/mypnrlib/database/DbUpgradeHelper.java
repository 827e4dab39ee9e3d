/*
 * Holds the schema migrations for the local ORMLite/SQLite database, one static upgradeToVer*
 * method per version step. A step either creates tables, adds typed columns through addColumns, or
 * adds BIGINT shadow columns. Shadow columns are named after a date column plus "2" (modifySchema)
 * and are filled with the epoch milliseconds parsed from the old text value (migrateData). DAOs
 * come from the passed OrmDatabaseHelper and only run raw SQL, while cursor reads go through the
 * SQLiteDatabase. SQLExceptions are caught and printed rather than passed to the caller: the rest
 * of a try block is skipped, but later try blocks still run.
 */
package com.jalrono.mypnrlib.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.jalrono.mypnrlib.model.RetryTripSMS;
import com.jalrono.mypnrlib.model.hotel.Booking;
import com.jalrono.mypnrlib.model.hotel.Hotel;
import com.jalrono.mypnrlib.model.hotel.HotelItinerary;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbUpgradeHelper {

    public static final String TAG = DbUpgradeHelper.class.getSimpleName();


    /**
     * createTable issues a plain CREATE TABLE, so if one of these tables already exists the
     * exception is caught and the tables after it are not created; e.g. an existing Hotel table
     * leaves Booking uncreated.
     */
    public static void upgradeToVerNine(OrmDatabaseHelper dbHelper, SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.createTable(connectionSource, HotelItinerary.class);
            TableUtils.createTable(connectionSource, Hotel.class);
            TableUtils.createTable(connectionSource, Booking.class);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Adds two BOOLEAN columns to TrainItinerary. The outer catch covers fetching the DAO, since
     * addColumns handles its own SQL errors.
     */
    public static void upgradeToVerEight(OrmDatabaseHelper dbHelper, SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Names and types are parallel arrays: the column at index i gets the type at index i,
            // so both arrays must have the same length.
            String[] columnNames = new String[] {
                    "boardingStationHasWifi",
                    "deboardingStationHasWifi",
            };
            String[] types = new String[] {
                    "BOOLEAN",
                    "BOOLEAN",
            };
            addColumns(dbHelper.getTrainItineraryDao(), database, "TrainItinerary", columnNames, types);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Adds seven columns to TrainItinerary and seatType to TrainPax. Both sit in one try block, so
     * a failure fetching the TrainItinerary DAO skips the TrainPax change too.
     */
    public static void upgradeToVerSeven(OrmDatabaseHelper dbHelper, SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            String[] columnNames = new String[] {
                    "currentCancellationCharge",
                    "coachPositionDataAvailable",
                    "departPlatform",
                    "arrivePlatform",
                    "boardPlatform",
                    "deboardPlatform",
                    "quota",
            };
            String[] types = new String[] {
                    "INTEGER",
                    "BOOLEAN",
                    "INTEGER",
                    "INTEGER",
                    "INTEGER",
                    "INTEGER",
                    "TEXT",
            };
            addColumns(dbHelper.getTrainItineraryDao(), database, "TrainItinerary", columnNames, types);

            columnNames = new String[] {
                    "seatType",
            };
            types = new String[] {
                    "TEXT",
            };
            addColumns(dbHelper.getTrainPaxDao(), database, "TrainPax", columnNames, types);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Adds four columns to FlightItinerary, pnr to FlightSegment and creationSource to
     * TrainItinerary, in that order within one try block.
     */
    public static void upgradeToVerSix(OrmDatabaseHelper dbHelper, SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            String[] columnNames = new String[] {
                    "creationSource",
                    "providerId",
                    "providerPhone",
                    "cancelled",
            };
            String[] types = new String[] {
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "BOOLEAN",
            };
            addColumns(dbHelper.getFlightItineraryDao(), database, "FlightItinerary", columnNames, types);

            columnNames = new String[] {
                    "pnr",
            };
            types = new String[] {
                    "TEXT",
            };
            addColumns(dbHelper.getFlightSegmentDao(), database, "FlightSegment", columnNames, types);

            columnNames = new String[] {
                    "creationSource",
            };
            types = new String[] {
                    "TEXT",
            };
            addColumns(dbHelper.getTrainItineraryDao(), database, "TrainItinerary", columnNames, types);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Adds four TEXT city columns to TrainItinerary.
     */
    public static void upgradeToVerFive(OrmDatabaseHelper dbHelper, SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            String[] columnNames = new String[] {
                    "trainOriginCity",
                    "trainDestCity",
                    "trainEmbarkCity",
                    "trainBoardCity",
            };
            String[] types = new String[] {
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
            };
            addColumns(dbHelper.getTrainItineraryDao(), database, "TrainItinerary", columnNames, types);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Adds the TEXT trainStatus column to TrainItinerary.
     */
    public static void upgradeToVerFour(OrmDatabaseHelper dbHelper, SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            String[] columnNames = new String[] {
                "trainStatus"
            };
            String[] types = new String[] {
                "TEXT"
            };
            addColumns(dbHelper.getTrainItineraryDao(), database, "TrainItinerary", columnNames, types);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Adds the "2"-suffixed BIGINT columns to four tables without copying any data, so existing
     * rows hold NULL in them. Each table has its own try block, so a failure on one table does not
     * stop the others.
     */
    public static void upgradeToVerThree(OrmDatabaseHelper dbHelper, SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // ROWID leads each list only as the row key; modifySchema skips index 0, so the ALTER
            // here adds lastSent2.
            String[] columnNames = new String[] {
                    "ROWID",
                    "lastSent",
            };
            modifySchema(dbHelper.getNotifTrackerDao(), database, "NotificationTracker", columnNames);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        try {
            String[] columnNames = new String[] {
                    "ROWID",
                    "creationDate",
                    "lastUpdated",
                    "smsDate",

                    "scheduledDepartTime",
                    "scheduledArriveTime",
                    "scheduledBoardTime",
                    "scheduledDeboardTime",

                    "departTime",
                    "boardTime",
                    "arriveTime",
                    "deboardTime",
            };
            modifySchema(dbHelper.getTrainItineraryDao(), database, "TrainItinerary", columnNames);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        try {
            String[] columnNames = new String[] {
                    "ROWID",
                    "creationDate",
                    "lastUpdated",
                    "smsDate",
            };
            modifySchema(dbHelper.getFlightItineraryDao(), database, "FlightItinerary", columnNames);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        try {
            String[] columnNames = new String[] {
                    "ROWID",
                    "scheduledDeparture",
                    "scheduledArrival",
                    "estimatedDeparture",
                    "estimatedArrival",
                    "actualDeparture",
                    "actualArrival"
            };
            modifySchema(dbHelper.getFlightSegmentDao(), database, "FlightSegment", columnNames);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

    }

    /**
     * Creates the RetryTripSMS table if missing, then for four tables adds the BIGINT shadow
     * columns and fills them from the existing date text. Each table has its own try block. Inside
     * it, modifySchema must run before migrateData, because the UPDATEs write into the columns it
     * adds.
     */
    public static void upgradeToVerTwo(OrmDatabaseHelper dbHelper, SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, RetryTripSMS.class);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        try {
            String[] columnNames = new String[] {
                    "ROWID",
                    "lastSent",
            };
            modifySchema(dbHelper.getNotifTrackerDao(), database, "NotificationTracker", columnNames);
            migrateData(dbHelper.getNotifTrackerDao(), database, "NotificationTracker", columnNames);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        try {
            // ROWID must stay first: migrateData reads cursor column 0 as the row id, and
            // modifySchema skips it.
            String[] columnNames = new String[] {
                    "ROWID",
                    "creationDate",
                    "lastUpdated",
                    "smsDate",

                    "scheduledDepartTime",
                    "scheduledArriveTime",
                    "scheduledBoardTime",
                    "scheduledDeboardTime",

                    "departTime",
                    "boardTime",
                    "arriveTime",
                    "deboardTime",
            };
            modifySchema(dbHelper.getTrainItineraryDao(), database, "TrainItinerary", columnNames);
            migrateData(dbHelper.getTrainItineraryDao(), database, "TrainItinerary", columnNames);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        try {
            String[] columnNames = new String[] {
                    "ROWID",
                    "creationDate",
                    "lastUpdated",
                    "smsDate",
            };
            modifySchema(dbHelper.getFlightItineraryDao(), database, "FlightItinerary", columnNames);
            migrateData(dbHelper.getFlightItineraryDao(), database, "FlightItinerary", columnNames);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        try {
            String[] columnNames = new String[] {
                    "ROWID",
                    "scheduledDeparture",
                    "scheduledArrival",
                    "estimatedDeparture",
                    "estimatedArrival",
                    "actualDeparture",
                    "actualArrival"
            };
            modifySchema(dbHelper.getFlightSegmentDao(), database, "FlightSegment", columnNames);
            migrateData(dbHelper.getFlightSegmentDao(), database, "FlightSegment", columnNames);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Runs one ALTER TABLE ... ADD COLUMN per name/type pair, since SQLite adds a single column
     * per statement. For example, ("TrainItinerary", [trainStatus], [TEXT]) runs "ALTER TABLE
     * TrainItinerary ADD COLUMN trainStatus TEXT". If a statement fails, such as when the column
     * already exists, the columns after it are not added and the error is only printed.
     */
    private static void addColumns(Dao dao, SQLiteDatabase db, String tableName, String[] columnNames, String[] types) {
        try {
            Log.i(TAG, "Altering table: " + tableName);

            for (int i = 0; i < columnNames.length; i++) {
                String s = columnNames[i] + " " + types[i];
                String query = "ALTER TABLE " + tableName + " ADD COLUMN " + s;
                dao.executeRaw(query);
            }
            Log.i(TAG, "Alter table complete");

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static boolean isColumnPresent(String tableName, String columnName) {
        return false;
    }

    /**
     * For each name after index 0, adds a column named name + "2" of type BIGINT. For example,
     * [ROWID, lastSent] on NotificationTracker runs "ALTER TABLE NotificationTracker ADD COLUMN
     * lastSent2 BIGINT". A failure stops the remaining ALTERs for that table.
     */
    private static void modifySchema(Dao dao, SQLiteDatabase db, String tableName, String[] columnNames) {
        try {
            Log.i(TAG, "Altering table: " + tableName);

            // skip id column
            for (int i = 1; i < columnNames.length; i++) {
                String s = columnNames[i] + "2 BIGINT";
                String query = "ALTER TABLE " + tableName + " ADD COLUMN " + s;
                dao.executeRaw(query);
            }

            Log.i(TAG, "Alter table complete");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each non-null date text into its "2" column as epoch milliseconds, with one UPDATE
     * per row. The query selects columnNames in order, so cursor index i matches columnNames[i],
     * and index 0 is the ROWID used in the WHERE clause. Example: a row with ROWID 5 whose
     * lastSent parses to t ms gets "UPDATE NotificationTracker SET lastSent2 = t WHERE ROWID = 5".
     */
    private static void migrateData(Dao dao, SQLiteDatabase db, String tableName, String[] columnNames) {
        Cursor c = null;
        try {
            // Query every row: ROWID first, then the date columns
            c = db.query(tableName, columnNames, null, null, null, null, null, null);

            Log.i(TAG, "Rows Fetched: " + c.getCount());

            // Text is parsed with this pattern in the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            while (c.moveToNext()) {
                int id = c.getInt(0);
                List<String> setColumns = new ArrayList<>();

                // skip id column
                for (int i = 1; i < c.getColumnCount(); i++) {
                    if (!c.isNull(i)) {
                        try {
                            // A value that does not match throws ParseException; that column's "2"
                            // value stays NULL, while the row's other columns are still set.
                            Date date = dateFormat.parse(c.getString(i));
                            setColumns.add(columnNames[i] + "2 = " + Long.toString(date.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Rows where nothing parsed are skipped, so no UPDATE with an empty SET clause is
                // built.
                if (!setColumns.isEmpty()) {
                    String sql = "UPDATE " + tableName + " SET " + TextUtils.join(",", setColumns) +
                            " WHERE ROWID = " + id;
                    dao.executeRaw(sql);
                    Log.i(TAG, "Query: " + sql);
                }
            }

            c.close();
        } catch (SQLException e) {
            e.printStackTrace();
            c.close();
        }

    }

    /**
     * Runs the steps of modifySchema and migrateData in one call. The ALTERs and the data copy sit
     * in separate try blocks, so the copy is still attempted after an ALTER fails; that failure
     * only stops the ALTERs after it.
     */
    private static void migrateDateToDateLong(Dao dao, SQLiteDatabase db, String tableName, String[] columnNames) {
        try {
            Log.i(TAG, "Altering table: " + tableName);

            // skip id column
            for (int i = 1; i < columnNames.length; i++) {
                String s = columnNames[i] + "2 BIGINT";
                String query = "ALTER TABLE " + tableName + " ADD COLUMN " + s;
                dao.executeRaw(query);
            }

            Log.i(TAG, "Alter table complete");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // Query every row: ROWID first, then the date columns
            Cursor c = db.query(tableName, columnNames, null, null, null, null, null, null);

            Log.i(TAG, "Rows Fetched: " + c.getCount());

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            while (c.moveToNext()) {
                int id = c.getInt(0);
                List<String> setColumns = new ArrayList<>();

                // skip id column
                for (int i = 1; i < c.getColumnCount(); i++) {
                    if (!c.isNull(i)) {
                        try {
                            Date date = dateFormat.parse(c.getString(i));
                            setColumns.add(columnNames[i] + "2 = " + Long.toString(date.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!setColumns.isEmpty()) {
                    String sql = "UPDATE " + tableName + " SET " + TextUtils.join(",", setColumns) +
                            " WHERE ROWID = " + id;
                    dao.executeRaw(sql);
                    Log.i(TAG, "Query: " + sql);
                }
            }

            c.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
}
