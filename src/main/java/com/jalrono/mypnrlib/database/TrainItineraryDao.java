/*
 * DAO type for train itineraries with an Integer key, backed by TrainItineraryDaoImpl.
 */
package com.jalrono.mypnrlib.database;

import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.j256.ormlite.dao.Dao;

public interface TrainItineraryDao extends Dao<TrainItinerary, Integer> {
}
