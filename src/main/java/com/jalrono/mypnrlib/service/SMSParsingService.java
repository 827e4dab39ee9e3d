/*
 * Parses trip SMSes into itineraries, stores them, and keeps failed messages for later retries.
 * doWakefulWork picks its SMS list by action: the whole inbox for ACTION_PARSE_EXISTING_MESSAGES,
 * after clearing the retry table, or the list in KEY_TRIP_SMS_LIST for new or failed messages.
 * SMSParser turns that list into a set of itineraries. Flights are saved first, unmatched messages
 * then go through the train fallback and the retry table, and parsed trains are saved last. Saved
 * trips are announced with local broadcasts, trips from new messages also run the notification
 * chain, and a trip sync runs before the final updated broadcast.
 */
package com.jalrono.mypnrlib.service;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.MyPNR.Mode;
import com.jalrono.mypnrlib.common.PnrEventsTracker;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.handlers.NotificationHandler;
import com.jalrono.mypnrlib.helper.TripSyncHelper;
import com.jalrono.mypnrlib.http.SMSParser;
import com.jalrono.mypnrlib.http.TrainPNRStatusHelper;
import com.jalrono.mypnrlib.model.RetryTripSMS;
import com.jalrono.mypnrlib.model.TrainProvider;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.TripSMS;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SMSParsingService extends WakefulIntentService {

	public static final String TAG = SMSParsingService.class.getSimpleName();

	/**
	 * For ACTION_REPARSE_FAILED_MESSAGES the elements of this list must be RetryTripSMS objects,
	 * since handleFallbackAndRetry casts them to update or delete their retry rows.
	 */
	public static final String KEY_TRIP_SMS_LIST = "com.jalrono.mypnrlib.KEY_TRIP_SMS_LIST";

	public static final String ACTION_PARSE_NEW_MESSAGES = "com.jalrono.mypnrlib.ACTION_PARSE_NEW_MESSAGES";

	public static final String ACTION_PARSE_EXISTING_MESSAGES = "com.jalrono.mypnrlib.ACTION_PARSE_EXISTING_MESSAGES";

	public static final String ACTION_REPARSE_FAILED_MESSAGES = "com.jalrono.mypnrlib.ACTION_REPARSE_FAILED_MESSAGES";

	public static final String BROADCAST_SERVICE_STATUS = "com.jalrono.mypnrlib.BROADCAST_SERVICE_STATUS";

	public static final String KEY_PARSING_COMPLETED = "com.jalrono.mypnrlib.KEY_PARSING_COMPLETED";

	private LocalBroadcastManager broadcastManager;

	public SMSParsingService() {
		this(TAG);
	}

	public SMSParsingService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		Log.i( TAG, "onCreate" );
		super.onCreate();
		// Bound to the application context here; every broadcast in doWakefulWork goes through
		// this manager, so it relies on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
	}

	@Override
	void doWakefulWork(Intent intent) {

		// When SMS parsing is unavailable the intent is ignored: nothing is parsed, saved or
		// broadcast.
		if( MyPNR.getInstance().isSmsParsingAvailable() ) {
			List<TripSMS> tripSMSes = new ArrayList<TripSMS>();
			
			// An intent with any other action leaves tripSMSes empty, so no trips come out, but
			// the completion broadcasts and the sync still run.
			if (SMSParsingService.ACTION_PARSE_EXISTING_MESSAGES.equals( intent.getAction() )) {
				// clean existing retry sms list
				try {
					// Clearing the table first means an inbox import does not add retry rows on
					// top of rows already kept for the same messages.
					OrmDatabaseHelper.getInstance( this ).getRetryTripSMSDao().deleteBuilder().delete();
				} catch (SQLException e) {
					e.printStackTrace();
				}

				// fetch the inbox and fetch pnr messages
				Uri uri = Uri.parse( "content://sms/inbox" );
				
				try {
					Cursor cursor = getContentResolver().query( uri, null, null, null, "'date'" );
					if( null != cursor ) {
						// A null cursor or any failed query leaves the list empty; the failure is
						// logged to Crashlytics.
						tripSMSes = SMSParser.getTripSMSes(cursor);
					}
				} catch (Exception e) {
					Crashlytics.logException( e );
				}
			} else if( SMSParsingService.ACTION_PARSE_NEW_MESSAGES.equals( intent.getAction() ) ) {
				tripSMSes = (ArrayList<TripSMS>) intent.getSerializableExtra( KEY_TRIP_SMS_LIST );
			} else if( SMSParsingService.ACTION_REPARSE_FAILED_MESSAGES.equals( intent.getAction() ) ) {
				tripSMSes = (ArrayList<TripSMS>) intent.getSerializableExtra( KEY_TRIP_SMS_LIST );
			}
			
			// Copying into a LinkedHashSet drops duplicates, as judged by TravelItinerary's equals
			// and hashCode, while keeping the parser's order.
			Set<TravelItinerary> itineraries = new LinkedHashSet<TravelItinerary>( SMSParser.parseSMSes( this, tripSMSes ) );

			List<TravelItinerary> tripList = new ArrayList<TravelItinerary>();

			Mode mode = MyPNR.getInstance().getMode();
			// handle trips for flight
			if( Mode.BOTH == mode || Mode.FLIGHT == mode ) {
				for( TravelItinerary travelItinerary : itineraries ) {
					if( travelItinerary instanceof FlightItinerary ) {
						try {						
							// A flight that could not be stored or replaced throws
							// TripHandlingException and stays out of tripList, so it gets no
							// per-trip broadcasts.
							TravelItinerary flightItinerary = handleFlightItinerary( (FlightItinerary) travelItinerary );
							tripList.add( flightItinerary );
						} catch (TripHandlingException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// if there are new flight trips deleted/added broadcast that the trips are updated
			if( !tripList.isEmpty() ) {
				// This broadcast carries no trip and goes out before the train fallback and train
				// handling run.
				broadcastManager.sendBroadcast( new Intent( "com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED" ) );
			} 

			// add the sms messages not parsed correctly to the retry SMS list
			List<TravelItinerary> parsedTrains = handleFallbackAndRetry(intent, tripSMSes, itineraries);
			// Trains recovered by the fallback are already stored in handleFallbackAndRetry;
			// adding them here gives them the same broadcasts and notifications as the other
			// trips.
			tripList.addAll( parsedTrains );

			if( Mode.BOTH == mode || Mode.TRAIN == mode ) {
				// handle trips for train
				for( TravelItinerary travelItinerary : itineraries ) {
					if( travelItinerary instanceof TrainItinerary ) {
						try {
							// A failed train only skips that trip; the loop goes on with the
							// remaining itineraries.
							TrainItinerary trainItinerary = handleTrainItinerary( (TrainItinerary) travelItinerary );
							tripList.add( trainItinerary );
						} catch (TripHandlingException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// the inbox is imported, so later starts don't import it again
			if( ACTION_PARSE_EXISTING_MESSAGES.equals( intent.getAction() ) ) {
				// commit writes the flag synchronously, so it is stored before the service goes
				// on.
				PreferenceManager.getDefaultSharedPreferences( this ).edit()
						.putBoolean( MyPNR.KEY_PREF_FIRST_LAUNCH_PARSING_COMPLETE, true ).commit();
			}

			// broadcast to widgets that we are done with SMS parsing
			Intent broadcastIntent = new Intent( BROADCAST_SERVICE_STATUS);
			broadcastIntent.putExtra( KEY_PARSING_COMPLETED, true );
			// Sent once per run, even when no trip was parsed.
			broadcastManager.sendBroadcast( broadcastIntent );


			if( tripList.size() > 0 ) {
				for (TravelItinerary itinerary : tripList) {

					// broadcast to widgets that this trip is added or updated
					Intent widgetBroadcastIntent = new Intent( "com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED" );
					// Each trip is bracketed by a KEY_UPDATE_START and a KEY_UPDATE_COMPLETE
					// broadcast carrying the itinerary, with the notification chain running
					// between them.
					widgetBroadcastIntent.putExtra( "com.jalrono.mypnrlib.KEY_TRIP", itinerary );
					widgetBroadcastIntent.putExtra( "com.jalrono.mypnrlib.KEY_UPDATE_START", true );
					broadcastManager.sendBroadcast( widgetBroadcastIntent );

					if( ACTION_PARSE_NEW_MESSAGES.equals( intent.getAction()) ) {
						// Only trips from newly received SMSes are flagged new and passed to
						// NotificationHandler; inbox imports and reparses are stored without
						// notifications.
						itinerary.setNewTrip( true );
						
						Log.i( TAG, "Launching handler chain for PNR: " + itinerary.getPnr() );

						NotificationHandler.handleChain(getApplicationContext(), itinerary);
					}

					// broadcast to widgets that this trip addition or updation is complete
					widgetBroadcastIntent = new Intent( "com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED" );
					widgetBroadcastIntent.putExtra( "com.jalrono.mypnrlib.KEY_TRIP", itinerary);
					widgetBroadcastIntent.putExtra( "com.jalrono.mypnrlib.KEY_UPDATE_COMPLETE", true );
					broadcastManager.sendBroadcast( widgetBroadcastIntent );
				}
			}

			// The sync runs only after every trip is stored and announced, and the final
			// trips-updated broadcast follows it.
			new TripSyncHelper(this).sync();

			// broadcast to widgets and activity that we are done with parsing and that the trips are updated
			broadcastManager.sendBroadcast( new Intent( "com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED" ) );

			if( ACTION_PARSE_NEW_MESSAGES.equals( intent.getAction() ) ) {
				sendTrackingEvents(itineraries);
			}
		}
	}
	
	/**
	 * Sends a flight-SMS event for each flight that is both valid and active, and only when the
	 * mode is TRAIN; other itineraries and modes send nothing.
	 */
	private void sendTrackingEvents(Set<TravelItinerary> itineraries) {
		
		if (Mode.TRAIN == MyPNR.getInstance().getMode()) {
			for( TravelItinerary itinerary : itineraries ) {
				if (!(itinerary instanceof FlightItinerary)) {
					continue;
				}
				boolean isFlightFresh = itinerary.isValid() && itinerary.isActive();
				if (isFlightFresh) {
					PnrEventsTracker.trackFlightSmsReceived(this, (FlightItinerary)itinerary);	
				}
			}
		}
	}

	/**
	 * Plain substring match against every PNR in the set, so an empty set gives false. For
	 * example, the body "PNR 1234567890 confirmed" matches a trip whose PNR is "1234567890".
	 */
	private static boolean containsPnrSMS( String sms, Set<TravelItinerary> trips ) {
		for( TravelItinerary trip : trips ) {
			if( sms.contains( trip.getPnr() ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the flight only when it was created or replaced. With no row for its PNR it is
	 * created and tracked as a new trip. A non-deleted, invalid row is replaced when the new
	 * flight is valid or needs user data. A deleted row, a valid row, an unusable new flight or
	 * any SQLException ends in TripHandlingException, so the caller skips the flight.
	 */
	private FlightItinerary handleFlightItinerary(FlightItinerary flightItinerary) throws TripHandlingException {
		// save the flight in the db
		try {
			OrmDatabaseHelper databaseHelper = OrmDatabaseHelper.getInstance(getApplicationContext());
			Dao<FlightItinerary, Integer> flightItineraryDao = databaseHelper.getFlightItineraryDao();
			FlightItinerary existingFlight = flightItineraryDao.queryBuilder()
					.where().eq("pnr", flightItinerary.getPnr()).queryForFirst();
			
			// if the flight does not exist yet, add it
			if( existingFlight == null ) {
				flightItineraryDao.create( flightItinerary );
				PnrEventsTracker.trackFlightTripAddition( flightItinerary );
			} else if( !existingFlight.isDeleted() ) {
				// add the fresh flight as we remove the old
				if( !existingFlight.isValid() ) {
					// if new flight is either valid or needs user data then only replace in DB
					if( flightItinerary.isValid() || flightItinerary.requiresUserData() ) {
						// The old row is removed before the new one is created, so one row per PNR
						// remains, and a deleted row is never brought back.
						flightItineraryDao.delete( existingFlight );
						flightItineraryDao.create( flightItinerary );
					} else {
						throw new TripHandlingException( flightItinerary );
					}
				} else {
					throw new TripHandlingException( flightItinerary );
				}
			} else {
				throw new TripHandlingException( flightItinerary );
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new TripHandlingException( flightItinerary );
		}
		
		return flightItinerary;
	}

	/**
	 * With no row for the PNR, an invalid train is first filled in through TrainPNRStatusHelper
	 * and then created even if that lookup fails. With a non-deleted row, only an invalid incoming
	 * train is handled, and it replaces the row after a successful lookup.
	 */
	private TrainItinerary handleTrainItinerary(TrainItinerary trainItinerary) throws TripHandlingException {
		try {
			OrmDatabaseHelper databaseHelper = OrmDatabaseHelper.getInstance(getApplicationContext());
			Dao<TrainItinerary, Integer> trainItineraryDao = databaseHelper.getTrainItineraryDao();
			TrainItinerary existingTrip = trainItineraryDao.queryBuilder().where().eq("pnr", trainItinerary.getPnr()).queryForFirst();

			if( existingTrip == null ) {
				if( !trainItinerary.isValid() ) {
					try {
						TrainPNRStatusHelper.updateTripDetail( getApplicationContext(), trainItinerary );
					} catch (TripApiException e) {
						e.printStackTrace();
					} catch (TripParseException e) {
						e.printStackTrace();
					}
				}
				trainItineraryDao.create( trainItinerary );
				return trainItinerary;
			} else if( !existingTrip.isDeleted() ) {
				if( !trainItinerary.isValid() ) {
					// fetch the details of the trip from train pnr status helper
					try {
						TrainPNRStatusHelper.updateTripDetail( getApplicationContext(), trainItinerary );
						// The old row is removed only after updateTripDetail returns, so a failed
						// lookup leaves the stored trip untouched.
						trainItineraryDao.delete( existingTrip );
						trainItineraryDao.create( trainItinerary );
						return trainItinerary;
					} catch (TripApiException e) {
						e.printStackTrace();
					} catch (TripParseException e) {
						e.printStackTrace();
					}
				} 
			} 

			// Reached for a valid train whose PNR is already stored, for a deleted row, or when
			// the lookup above threw.
			throw new TripHandlingException( trainItinerary );
		} catch (SQLException e) {
			e.printStackTrace();
			throw new TripHandlingException( trainItinerary );
		}
	}

	/**
	 * Returns the trains recovered by the fallback parser and keeps the retry table in step with
	 * the messages. Messages whose body holds a parsed PNR count as handled, and the rest go to
	 * TrainProvider.parseSMSFallback when trains are enabled. On a reparse, handled rows are
	 * deleted and failing rows get a higher retry count; for other actions each failure becomes a
	 * new retry row. Errors are printed, and the list built so far is returned.
	 */
	private List<TravelItinerary> handleFallbackAndRetry(Intent intent, List<TripSMS> sms, Set<TravelItinerary> itineraries) {

		List<TravelItinerary> parsedTrains = new ArrayList<TravelItinerary>();
		
		try {
			Dao<RetryTripSMS, Integer> retrySMSDao = OrmDatabaseHelper.getInstance( this ).getRetryTripSMSDao();
			Dao<TrainItinerary, Integer> trainItineraryDao = OrmDatabaseHelper.getInstance(getApplicationContext()).getTrainItineraryDao();

			// if the parsing did not produce any trip then all the sms will go to the retry process, else we send the sms which produced either a valid itinerary or which can be retried 
			if( itineraries.isEmpty() || itineraries.size() < sms.size() ) {
				List<TripSMS> retrySMSes = new ArrayList<TripSMS>();
				for( TripSMS smsObj : sms ) {
					// if the extracted sms contains an itinerary, then we do not consider it as a retry message
					if( containsPnrSMS( smsObj.getSms(), itineraries ) ) {
						if( ACTION_REPARSE_FAILED_MESSAGES.equals( intent.getAction() ) ) {
							try {
								RetryTripSMS tripSMS = (RetryTripSMS) smsObj;
								// The cast is made only on a reparse, where the list came from
								// RetryTripSMS rows; a failed delete is printed and the loop goes
								// on.
								retrySMSDao.delete( tripSMS );
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						retrySMSes.add( smsObj );
					}
				}
				
				for( TripSMS retrySMSObj : retrySMSes ) {
					try {
						boolean retry;
						// In FLIGHT mode retry is false, so unmatched messages get no retry row,
						// and on a reparse their rows are deleted.
						if( MyPNR.Mode.BOTH == MyPNR.getInstance().getMode() || MyPNR.Mode.TRAIN == MyPNR.getInstance().getMode() ) {
							TrainItinerary trainItinerary = TrainProvider.parseSMSFallback(retrySMSObj);
							if( trainItinerary != null ) {
								Log.i( TAG, "PNR: " + trainItinerary.getPnr() + " parsed as fallback" );
								try {
									// The fallback trip is stored only when the lookup leaves it
									// valid; an invalid result still counts as handled. Only an
									// exception from the lookup or the database marks the message
									// for retry.
									TrainPNRStatusHelper.updateTripDetail( this, trainItinerary );

									if( trainItinerary.isValid() ) {
										TrainItinerary existingItinerary = trainItineraryDao.queryBuilder()
												.where().eq( "pnr", trainItinerary.getPnr() ).queryForFirst();
										if( null != existingItinerary ) {
											// A stored row with the same PNR is replaced even if
											// it is marked deleted, unlike in
											// handleTrainItinerary.
											trainItineraryDao.delete( existingItinerary );
										}
										
										trainItineraryDao.create( trainItinerary );
										parsedTrains.add( trainItinerary );
									}
									retry = false;
								} catch( Exception e ) {
									retry = true;
								}
							} else {
								retry = true;
							}
						} else {
							retry = false;
						}

						if( retry ) {
							// if at some point our fallback logic does not work correctly, we need to retry after
							// certain number of retry 
							if( ACTION_REPARSE_FAILED_MESSAGES.equals( intent.getAction() ) ) {
								RetryTripSMS tripSMS = (RetryTripSMS) retrySMSObj;
								// For example, a row with a retry count of 2 is saved with 3, and
								// its last retry is set to now.
								tripSMS.setRetryCount( tripSMS.getRetryCount() + 1 );
								tripSMS.setLastRetry( DateUtils.now() );
								retrySMSDao.update( tripSMS );
							} else {
								// New retry rows copy only the body, sender and time; the retry
								// count and last retry are not set here.
								RetryTripSMS tripSMS = new RetryTripSMS();
								tripSMS.setSms( retrySMSObj.getSms() );
								tripSMS.setSmsSender( retrySMSObj.getSmsSender() );
								tripSMS.setSmsTime( retrySMSObj.getSmsTime() );
								retrySMSDao.create( tripSMS );
							}
						} else {
							// the message needs no further retry, remove it from the retry list
							if( ACTION_REPARSE_FAILED_MESSAGES.equals( intent.getAction() ) ) {
								RetryTripSMS tripSMS = (RetryTripSMS) retrySMSObj;
								try {
									retrySMSDao.delete( tripSMS );
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if( ACTION_REPARSE_FAILED_MESSAGES.equals( intent.getAction() ) ){
				// Here there are at least as many itineraries as messages, so on a reparse every
				// retry row in the list is deleted without checking its body.
				for( TripSMS tripSMS : sms ) {
					try {
						retrySMSDao.delete( (RetryTripSMS) tripSMS );
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}

		return parsedTrains;
	}

	/**
	 * Thrown by the two handle methods so doWakefulWork leaves the trip out of tripList; the
	 * message names the itinerary type and its PNR.
	 */
	private class TripHandlingException extends Exception {

		public TripHandlingException(TravelItinerary travelItinerary) {
			super( "Unable to handle " + travelItinerary.getClass().getSimpleName() + " " + travelItinerary.getPnr() );
		}
	}
}
