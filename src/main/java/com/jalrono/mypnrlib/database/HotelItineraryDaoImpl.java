/*
 * ORMLite DAO for HotelItinerary that, on delete, also removes the linked booking and hotel rows;
 * create and update are the inherited BaseDaoImpl versions.
 */
package com.jalrono.mypnrlib.database;

import android.support.annotation.Keep;

import com.jalrono.mypnrlib.model.hotel.Booking;
import com.jalrono.mypnrlib.model.hotel.Hotel;
import com.jalrono.mypnrlib.model.hotel.HotelItinerary;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

@Keep
public class HotelItineraryDaoImpl extends BaseDaoImpl<HotelItinerary, Integer> {

    private Dao<Booking, Integer> bookingDao;
    private Dao<Hotel, Integer> hotelDao;


    public HotelItineraryDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, HotelItinerary.class);
        bookingDao = DaoManager.createDao(connectionSource, Booking.class);
        hotelDao = DaoManager.createDao(connectionSource, Hotel.class);
    }

    /**
     * Deletes the booking, then the hotel, then the itinerary, each only when present; the
     * returned count is the itinerary's alone.
     */
    @Override
    public int delete(HotelItinerary hotelItinerary) throws SQLException {
        if (hotelItinerary.getBooking() != null) {
            bookingDao.delete(hotelItinerary.getBooking());
        }

        if (hotelItinerary.getHotel() != null) {
            hotelDao.delete(hotelItinerary.getHotel());
        }

        return super.delete(hotelItinerary);
    }
}
