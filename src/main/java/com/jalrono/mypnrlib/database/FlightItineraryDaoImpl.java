/*
 * ORMLite DAO for FlightItinerary that carries create, update and delete through to the
 * itinerary's segments, passengers and notification trackers. It uses three child DAOs built on
 * the same connection source. create inserts the itinerary first and then each child after
 * pointing it back at the itinerary; update upserts every child before updating the itinerary;
 * delete removes every child before the itinerary. A null child list is skipped in all three.
 */
package com.jalrono.mypnrlib.database;

import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class FlightItineraryDaoImpl extends BaseDaoImpl<FlightItinerary, Integer> implements
        FlightItineraryDao {

    /**
     * Created once in the constructor and shared by every call on this DAO.
     */
    private final Dao<FlightSegment, Integer> flightSegmentDao;
    private final Dao<FlightPax, Integer> flightPaxDao;
    private final Dao<NotificationTracker, Integer> notifTrackerDao;

    public FlightItineraryDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FlightItinerary.class);

        this.flightSegmentDao = DaoManager.createDao(connectionSource, FlightSegment.class);
        this.flightPaxDao = DaoManager.createDao(connectionSource, FlightPax.class);
        this.notifTrackerDao = DaoManager.createDao(connectionSource, NotificationTracker.class);
    }

    /**
     * Deletes the children one row at a time before the itinerary; the returned count is only the
     * itinerary's rows from super.delete, not the children's.
     */
    @Override
    public int delete(FlightItinerary itinerary) throws SQLException {

        if (itinerary.getSegments() != null) {
            for (FlightSegment seg : itinerary.getSegments()) {
                flightSegmentDao.delete(seg);
            }
        }
        if (itinerary.getPassengers() != null) {
            for (FlightPax pax : itinerary.getPassengers()) {
                flightPaxDao.delete(pax);
            }
        }
        if (itinerary.getNotifTrackers() != null) {
            for (NotificationTracker tracker : itinerary.getNotifTrackers()) {
                notifTrackerDao.delete(tracker);
            }
        }
        return super.delete(itinerary);
    }

    @Override
    public int create(FlightItinerary itinerary) throws SQLException {
        // The itinerary is inserted first, so it is stored before any child row refers back to it.
        int ret = super.create(itinerary);

        if (itinerary.getSegments() != null) {
            for (FlightSegment seg : itinerary.getSegments()) {
                // Setting the back-reference on each child before its insert is what links the
                // child row to this itinerary.
                seg.setFlightItinerary(itinerary);
                flightSegmentDao.create(seg);
            }
        }

        if (itinerary.getPassengers() != null) {
            for (FlightPax pax : itinerary.getPassengers()) {
                pax.setFlightItinerary(itinerary);
                flightPaxDao.create(pax);
            }
        }

        if (itinerary.getNotifTrackers() != null) {
            for (NotificationTracker tracker : itinerary.getNotifTrackers()) {
                tracker.setFlightItinerary(itinerary);
                notifTrackerDao.create(tracker);
            }
        }
        // Only the itinerary's insert count is returned.
        return ret;
    }

    @Override
    public int update(FlightItinerary itinerary) throws SQLException {

        // Children are linked to the itinerary and updated; a child added to a list after create
        // has no row yet and is inserted.
        if (itinerary.getSegments() != null) {
            for (FlightSegment seg : itinerary.getSegments()) {
                seg.setFlightItinerary(itinerary);
                flightSegmentDao.createOrUpdate(seg);
            }
        }

        if (itinerary.getPassengers() != null) {
            for (FlightPax pax : itinerary.getPassengers()) {
                pax.setFlightItinerary(itinerary);
                flightPaxDao.createOrUpdate(pax);
            }
        }

        if (itinerary.getNotifTrackers() != null) {
            for (NotificationTracker tracker : itinerary.getNotifTrackers()) {
                tracker.setFlightItinerary(itinerary);
                notifTrackerDao.createOrUpdate(tracker);
            }
        }
        // The itinerary itself is updated last. Children removed from its lists are not deleted
        // here, and the returned count is the itinerary's alone.
        return super.update(itinerary);
    }

}
