/*
 * Extends OrmLite's base DAO for train itineraries so that writing an itinerary also writes the
 * passengers and notification trackers held in its two lists. Create, update and delete each walk
 * both lists through child DAOs that the constructor builds on the same connection source. Create
 * and update point every child at the itinerary before saving it. Delete removes the children
 * before the parent row.
 */
package com.jalrono.mypnrlib.database;

import com.jalrono.mypnrlib.model.notification.NotificationTracker;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TrainItineraryDaoImpl extends BaseDaoImpl<TrainItinerary, Integer> implements TrainItineraryDao {

    private final Dao<TrainPax, Integer> trainPaxDao;
    private final Dao<NotificationTracker, Integer> notifTrackerDao;

    public TrainItineraryDaoImpl(ConnectionSource cs) throws SQLException {
        super(cs, TrainItinerary.class);
        trainPaxDao = DaoManager.createDao(cs, TrainPax.class);
        notifTrackerDao = DaoManager.createDao(cs, NotificationTracker.class);
    }

    @Override
    public int create(TrainItinerary trainItinerary) throws SQLException {
        // The itinerary row is inserted before its children are linked to it and saved. The
        // returned count covers the itinerary row only, not the child rows.
        int num = super.create(trainItinerary);

        if (trainItinerary.getPassengers() != null) {
            for (TrainPax tp : trainItinerary.getPassengers()) {
                tp.setTrainItinerary(trainItinerary);
                trainPaxDao.create(tp);
            }
        }

        if (trainItinerary.getNotifTrackers() != null) {
            for (NotificationTracker tracker : trainItinerary.getNotifTrackers()) {
                tracker.setTrainItinerary(trainItinerary);
                notifTrackerDao.create(tracker);
            }
        }
        return num;
    }

    @Override
    public int delete(TrainItinerary trainItinerary) throws SQLException {
        // Only children present in the in-memory lists are deleted. Stored rows missing from the
        // lists are left in place. A null list is skipped.
        if (trainItinerary.getPassengers() != null) {
            for (TrainPax tp : trainItinerary.getPassengers()) {
                trainPaxDao.delete(tp);
            }
        }

        if (trainItinerary.getNotifTrackers() != null) {
            for (NotificationTracker tracker : trainItinerary.getNotifTrackers()) {
                notifTrackerDao.delete(tracker);
            }
        }
        // The parent row is removed last, after its children.
        return super.delete(trainItinerary);
    }

    @Override
    public int update(TrainItinerary trainItinerary) throws SQLException {
        // Rows that exist are updated; a passenger or tracker in the list that was never stored
        // is linked to the itinerary and inserted.
        if (trainItinerary.getPassengers() != null) {
            for (TrainPax tp : trainItinerary.getPassengers()) {
                tp.setTrainItinerary(trainItinerary);
                trainPaxDao.createOrUpdate(tp);
            }
        }

        if (trainItinerary.getNotifTrackers() != null) {
            for (NotificationTracker tracker : trainItinerary.getNotifTrackers()) {
                tracker.setTrainItinerary(trainItinerary);
                notifTrackerDao.createOrUpdate(tracker);
            }
        }
        // Only the itinerary's own update count is returned, even though the child rows may also
        // have been inserted or updated above.
        return super.update(trainItinerary);
    }
}
