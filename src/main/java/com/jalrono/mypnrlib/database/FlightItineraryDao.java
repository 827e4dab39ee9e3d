/*
 * Typed ORMLite DAO for FlightItinerary rows with Integer ids.
 */
package com.jalrono.mypnrlib.database;

import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.j256.ormlite.dao.Dao;

public interface FlightItineraryDao extends Dao<FlightItinerary, Integer> {
}
