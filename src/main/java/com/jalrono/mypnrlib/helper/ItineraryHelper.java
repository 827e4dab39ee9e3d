/*
 * Reads stored flight, train and hotel itineraries and derives views over them: all non-deleted
 * valid trips in sorted order, the active subset (optionally filtered by class), and a single
 * relevant travel trip chosen relative to the current time. Departure and arrival times come from
 * getDepartDate and getArriveDate, which both the interval checks and the relevance selection rely
 * on. createOrReplaceItinerary swaps any stored row with the same PNR for the given trip and then
 * syncs it on a background thread.
 */
package com.jalrono.mypnrlib.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ItineraryHelper {

	/**
	 * Presence is decided by the itinerary's equals against valid trips only, so a deleted or
	 * invalid stored trip reports false.
	 */
	public static boolean isItineraryPresent(Context context, Itinerary itinerary) {
		return getAllValidTrips(context).contains(itinerary);
	}

	/**
	 * isInstance accepts subclasses too, and the unchecked cast holds because each added item
	 * passed that check.
	 */
	public static <T extends Itinerary> List<T> getActiveTrips(Context context, Class<T> cls) {

		List<T> tArrayList = new ArrayList<>();

		for (Itinerary itinerary : getActiveTrips(context)) {

			if (cls.isInstance(itinerary)) {
				tArrayList.add((T) itinerary);
			}
		}
		return tArrayList;

	}

	public static List<Itinerary> getActiveTrips(Context context) {
		List<Itinerary> tArrayList = new ArrayList<>();

		for (Itinerary itinerary : getAllValidTrips(context)) {
			if (itinerary.isActive()) {
				tArrayList.add(itinerary);
			}
		}
		return tArrayList;
	}

	public static List<Itinerary> getAllValidTrips(Context context) {
		List<Itinerary> itineraryList = new ArrayList<>();
		try {
			// Filtering runs only after all three queries succeed, so if any of them throws
			// SQLException the returned list is empty.
			List<Itinerary> itineraries = new ArrayList<>();
			itineraries.addAll(OrmDatabaseHelper
					.getInstance(context)
					.getFlightItineraryDao()
					.queryForEq("deleted", false));
			itineraries.addAll(OrmDatabaseHelper
					.getInstance(context)
					.getTrainItineraryDao()
					.queryForEq("deleted", false));
			itineraries.addAll(OrmDatabaseHelper
					.getInstance(context)
					.getHotelItineraryDao()
					.queryForEq("deleted", false));


			for (Itinerary itinerary : itineraries) {
				// Itineraries that are not TravelItinerary are kept without a check; travel ones
				// must report isValid.
				if (!(itinerary instanceof TravelItinerary) || ((TravelItinerary) itinerary).isValid()) {
					itineraryList.add(itinerary);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Ordering comes from the itineraries' own compareTo, so the active lists built from this
		// one keep the same order.
		Collections.sort(itineraryList);
		return itineraryList;
	}



	/**
	 * A trip in progress wins at once; otherwise it keeps the earliest upcoming departure and the
	 * latest past arrival, and on equal times the trip later in the list replaces the earlier one.
	 */
	public static TravelItinerary getRelevantTrip(Context context,
			long acceptableDeparturedeltaInMillis, long acceptableArrivaldeltaInMillis) {

		TravelItinerary inProgressTrip = null, nextTrip = null, previousTrip = null;
		List<Itinerary> itineraries = ItineraryHelper.getAllValidTrips(context);

		Date nowDate = new Date();

		for (Itinerary itinerary : itineraries) {
			if (itinerary instanceof TravelItinerary && !itinerary.isCanceled()) {

				// Ignore flight itineraries with type that is not BOOKING
				if (itinerary instanceof FlightItinerary)
					if (((FlightItinerary) itinerary).getType() != FlightItinerary.Type.BOOKING)
						continue;

				TravelItinerary trip = (TravelItinerary) itinerary;

				Date departDate = getDepartDate(trip);
				Date arriveDate = getArriveDate(trip);
				if (departDate == null || arriveDate == null)
					continue;

				// trip-in-progress, set it as inProgressTrip
				if (nowDate.after(departDate) && nowDate.before(arriveDate)) {
					inProgressTrip = trip;
					break;
				}

				// upcoming trip, set it as nextTrip
				// get the relevant next trip which has the earliest departDate
				if (nowDate.before(departDate) || nowDate.equals(departDate)) {
					if (nextTrip != null) {
						Date nextTripDepartDate = getDepartDate(nextTrip);
						if (departDate.before(nextTripDepartDate)
								|| departDate.equals(nextTripDepartDate)) {
							nextTrip = trip;
						}
					} else {
						nextTrip = trip;
					}
				}

				// previous trip, set it as previousTrip
				// get the relevant trip which has the latest arrivalDate
				if (nowDate.after(arriveDate) || nowDate.equals(arriveDate)) {
					if (previousTrip != null) {
						Date previousTripArrivalDate = getArriveDate(previousTrip);
						if (arriveDate.after(previousTripArrivalDate)
								|| arriveDate.equals(previousTripArrivalDate)) {
							previousTrip = trip;
						}
					} else {
						previousTrip = trip;
					}
				}
			}
		}

		TravelItinerary resultTrip = null;

		// if inProgressTrip is present, then use that trip,

		if (inProgressTrip != null) {
			resultTrip = inProgressTrip;
		}
		// else check for nextTrip and previousTrip,
		else {
			// Example: with a two-hour departure delta, a next trip leaving in 90 minutes is
			// returned; one leaving in three hours falls through to the previous trip, which with
			// a one-hour arrival delta must have arrived within the last hour.
			if (nextTrip != null && isDepartureWithinInterval(nextTrip, acceptableDeparturedeltaInMillis, 0)) {
				// if nextTrip is present and departs within the accepted delta, then next trip is
				// relevant (regardless of previous trip)
				resultTrip = nextTrip;
			} else if (previousTrip != null && isArrivalWithinInterval(previousTrip, 0, acceptableArrivaldeltaInMillis)) {
				// otherwise the previous trip is relevant if it
				// arrived within the accepted delta before now
				resultTrip = previousTrip;
			} else {
				resultTrip = null;
			}
		}

		return resultTrip;
	}

	/**
	 * Trains use the updated board time and flights the updated departure of their first onward
	 * segment; any other type yields null, which getRelevantTrip skips.
	 */
	public static Date getDepartDate(TravelItinerary travelItinerary) {
		Date departTime = null;
        if (travelItinerary instanceof TrainItinerary) {
            departTime = ((TrainItinerary) travelItinerary).getUpdatedBoardTime();
        } else if (travelItinerary instanceof FlightItinerary)
            departTime = ((FlightItinerary) travelItinerary).getOnwardSegments().get(0).getUpdatedDepart();
		return departTime;
	}

	public static Date getArriveDate(TravelItinerary travelItinerary) {
		Date arriveTime = null;
        if (travelItinerary instanceof TrainItinerary) {
            arriveTime = ((TrainItinerary) travelItinerary).getUpdatedDeboardTime();
        } else if (travelItinerary instanceof FlightItinerary) {
            // The arrival is taken from the last onward segment, so a connecting flight ends at
            // its final leg.
            int onwardSegmentsCount = ((FlightItinerary) travelItinerary).getOnwardSegments().size();
            arriveTime = ((FlightItinerary) travelItinerary).getOnwardSegments().get(onwardSegmentsCount - 1).getUpdatedArrive();
        }
		return arriveTime;
	}

	/**
	 * True when now lies in the inclusive window from departure minus previousMilliseconds to
	 * departure plus nextMilliseconds; for a 10:00 departure, previous one hour and next zero,
	 * that is 9:00 through 10:00.
	 */
	public static boolean isDepartureWithinInterval(TravelItinerary travelItinerary, long previousMilliseconds, long nextMilliseconds) {
		Date departDate = getDepartDate(travelItinerary);
		long departTripMinimumPoint = departDate.getTime() - previousMilliseconds;
		long departTripMaximumPoint = departDate.getTime() + nextMilliseconds;
		long currentTimeinEpoch = System.currentTimeMillis();

		if (currentTimeinEpoch >= departTripMinimumPoint
				&& currentTimeinEpoch <= departTripMaximumPoint)
			return true;

		return false;
	}

	/**
	 * Same inclusive window as the departure check, built around the arrival time instead.
	 */
	public static boolean isArrivalWithinInterval(TravelItinerary travelItinerary,long previousMilliseconds,long nextMilliseconds) {
		Date arrivalDate = getArriveDate(travelItinerary);
		long arrivalTripMinimumPoint = arrivalDate.getTime() - previousMilliseconds;
		long arrivalTripMaximumPoint = arrivalDate.getTime() + nextMilliseconds;
		long currentTimeinEpoch = System.currentTimeMillis();
		if (currentTimeinEpoch >= arrivalTripMinimumPoint
				&& currentTimeinEpoch <= arrivalTripMaximumPoint)
			return true;

		return false;
	}

	/**
	 * Only flight and train itineraries are stored; any other type is ignored. The PNR lookup
	 * ignores the deleted flag and removes just the first matching row before creating the new
	 * one.
	 */
	public static void createOrReplaceItinerary(Context context, Itinerary itinerary) {


		if (itinerary instanceof FlightItinerary) {
			final FlightItinerary flightItinerary = ((FlightItinerary) itinerary);
			try {
				Dao<FlightItinerary, Integer> flightItineraryDao = OrmDatabaseHelper.getInstance(context)
						.getFlightItineraryDao();
				// Delete the trip if it's already present

				FlightItinerary prevItinerary = flightItineraryDao.queryBuilder()
						.where()
						.eq("pnr", flightItinerary.getPnr())
						.queryForFirst();

				if (prevItinerary != null) {
					// Delete the previous itinerary
					flightItineraryDao.delete(prevItinerary);
				}

				flightItineraryDao.create(flightItinerary);

				// Reached only if the create succeeded, since a SQLException skips straight to the
				// catch and no sync is sent.
				new AsyncTask<FlightItinerary, Void, Void>() {
					@Override
					protected Void doInBackground(FlightItinerary... params) {
						FlightItinerary fi = params[0];
						new TripSyncHelper(context).sendTrip(fi);
						return null;
					}
				}.execute(flightItinerary);

			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (itinerary instanceof TrainItinerary) {

			final TrainItinerary trainItinerary = ((TrainItinerary) itinerary);

			try {
				Dao<TrainItinerary, Integer> trainItineraryDao = OrmDatabaseHelper.getInstance(context)
						.getTrainItineraryDao();
				// Delete the train if it's already present
				TrainItinerary prevItinerary = trainItineraryDao.queryBuilder()
						.where()
						.eq("pnr", trainItinerary.getPnr())
						.queryForFirst();
				if (prevItinerary != null) {
					// Delete the previous itinerary
					trainItineraryDao.delete(prevItinerary);
				}
				// Mirrors the flight branch: replace by PNR, create, then sync on a background
				// thread.
				trainItineraryDao.create(trainItinerary);


				new AsyncTask<TrainItinerary, Void, Void>() {
					@Override
					protected Void doInBackground(TrainItinerary... params) {
						TrainItinerary ti = params[0];
						new TripSyncHelper(context).sendTrip(ti);
						return null;
					}
				}.execute(trainItinerary);

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
