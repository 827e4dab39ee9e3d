package com.jalrono.mypnrlib;

import android.content.Context;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;

import java.util.Collections;
import java.util.Date;

/** Stores train trips as the app keeps them, for the screens that list them. */
public final class TestTrips {

    /** A waitlisted train trip to city, boarding hoursFromNow from now, 10 hours long. */
    public static TrainItinerary storeTrain(Context context, String pnr, String city, int hoursFromNow) throws Exception {
        TrainItinerary trip = new TrainItinerary();
        trip.setPnr(pnr);
        trip.setTrainNumber("12951");
        trip.setTrainName("Mumbai Rajdhani");
        trip.setTrainEmbarkCity(city);
        Date board = DateUtils.addHours(DateUtils.now(), hoursFromNow);
        trip.setScheduledBoardTime(board);
        trip.setScheduledDeboardTime(DateUtils.addHours(board, 10));
        trip.setLastUpdated(DateUtils.now());
        trip.setDeleted(false);
        TrainPax pax = new TrainPax();
        pax.setName("Passenger 1");
        pax.setStatus("W/L 4");
        trip.setPassengers(Collections.singletonList(pax));
        OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().create(trip);
        return trip;
    }
}
