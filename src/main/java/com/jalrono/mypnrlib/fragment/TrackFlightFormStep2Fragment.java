/*
 * Second step of a flight-tracking form: the user picks an airline from a spinner, then one of its
 * flights from a list sorted by departure time, and the chosen flight becomes a one-segment
 * itinerary. newInstance stores the airline list as a serialized argument, and onCreateView reads
 * it back and wires the spinner listener. Each airline selection rebuilds the flight adapter and
 * its click listener. A flight click derives a key from the flight's details and looks it up in
 * the ORMLite itinerary table. The Callbacks receiver is then told of either an existing live trip
 * or a newly stored one; it comes from setCallbacks or, failing that, from the host lookup in
 * onCreate.
 */
package com.jalrono.mypnrlib.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.common.PnrEventsTracker;
import com.jalrono.mypnrlib.common.UrlBuilder;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.entity.AirlineDetail;
import com.jalrono.mypnrlib.entity.AirlineDetail.FlightDetail;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrackFlightFormStep2Fragment extends Fragment {

  public static final String TAG = TrackFlightFormStep2Fragment.class.getSimpleName();

  public static final String CANONICAL_NAME = TrackFlightFormStep2Fragment.class.getCanonicalName();

  private static final String KEY_TRACK_FLIGHT_DATA = "KEY_TRACK_FLIGHT_DATA";

  private Spinner airlineSpinner;

  private ListView flightNumberList;

  private Callbacks callbacks;

  /**
   * Last flight clicked in the list; it is overwritten on each click and read only inside that
   * click handler.
   */
  private FlightDetail selectedFlight;

  /**
   * The list must really be an ArrayList, because it is cast to one to be stored as Serializable;
   * any other List type throws ClassCastException here.
   */
  public static TrackFlightFormStep2Fragment newInstance(List<AirlineDetail> airlineDetails) {
    Bundle arguments = new Bundle();
    arguments.putSerializable(KEY_TRACK_FLIGHT_DATA, (ArrayList<AirlineDetail>) airlineDetails);
    TrackFlightFormStep2Fragment step2Fragment = new TrackFlightFormStep2Fragment();
    step2Fragment.setArguments(arguments);
    return step2Fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A receiver is looked up only when setCallbacks has not already supplied one, trying the
    // target fragment, then the parent fragment, then the activity. If none implements Callbacks
    // the field stays null and every callback call below is skipped.
    if (callbacks == null) {
      if (getTargetFragment() instanceof Callbacks) {
        callbacks = (Callbacks) getTargetFragment();
      } else if (getParentFragment() instanceof Callbacks) {
        callbacks = (Callbacks) getParentFragment();
      } else if (getActivity() instanceof Callbacks) {
        callbacks = (Callbacks) getActivity();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.pnr_fragment_track_flight_form_step2, null);
    findAllViewsById(view);
    final ArrayList<AirlineDetail> airlineData =
        (ArrayList<AirlineDetail>) getArguments().getSerializable(KEY_TRACK_FLIGHT_DATA);
    final AirlineAdapter airlineAdapter = new AirlineAdapter(getActivity(), airlineData);
    airlineSpinner.setAdapter(airlineAdapter);

    // Android's Spinner also reports its initial selection once it has an adapter, so the flight
    // list is filled for the first airline without any user action.
    airlineSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            airlineSpinner.setSelection(position);
            AirlineDetail airlineDetail = airlineAdapter.getItem(position);
            List<FlightDetail> flightData = airlineDetail.getFlightDetails();
            // Orders flights by departure time, earliest first. Equal times compare as 0, and
            // Collections.sort is stable, so such flights keep their incoming order.
            Collections.sort(
                flightData,
                new Comparator<FlightDetail>() {
                  @Override
                  public int compare(FlightDetail o1, FlightDetail o2) {
                    if (o1.getDepartTime().before(o2.getDepartTime())) {
                      return -1;
                    } else if (o1.getDepartTime().after(o2.getDepartTime())) {
                      return 1;
                    } else
                    return 0;
                  }
                });

            // Each airline change replaces the adapter and the click listener, so the listener
            // always reads from the adapter of the current airline.
            final FlightAdapter flightAdapter = new FlightAdapter(getActivity(), flightData);
            flightNumberList.setAdapter(flightAdapter);
            flightNumberList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedFlight = flightAdapter.getItem(position);

                    // The key joins, with no separators, the airline code, the flight number, the
                    // departure and arrival airport codes and the departure date as ddMMyyyy. That
                    // date is formatted in the device's default time zone. For example, code AB,
                    // flight 12 and airports XYZ and QRS give AB12XYZQRS followed by the eight
                    // date digits, so the same flight on the same day always yields the same key.
                    String defPNR = selectedFlight.getAirlineDetail().getAirlineCode() +
                            selectedFlight.getFlightNumber() +
                            selectedFlight.getDepartAirportDetail().getCode() +
                            selectedFlight.getArriveAirportDetail().getCode() +
                            new SimpleDateFormat("ddMMyyyy").format(selectedFlight.getDepartTime());

                    //Check if entry already exists for PNR
                    FlightItinerary flightItinerary = null;
                    // If the lookup throws, flightItinerary stays null and control falls through
                    // to creating a new entry.
                    try {
                      OrmDatabaseHelper ormDatabaseHelper =
                              OrmDatabaseHelper.getInstance(getActivity());
                      flightItinerary =
                              ormDatabaseHelper
                                      .getFlightItineraryDao()
                                      .queryBuilder()
                                      .where()
                                      .eq("pnr", defPNR)
                                      .queryForFirst();
                    } catch (SQLException e) {
                      e.printStackTrace();
                    }
                    // An existing row counts as a duplicate only when it is not deleted and is
                    // valid. A deleted or invalid row with the same key is replaced in the save
                    // step below.
                    if (flightItinerary != null && !flightItinerary.isDeleted() && flightItinerary.isValid()) {
                      if (callbacks != null) {
                        callbacks.onTripAlreadyExists(flightItinerary);
                      }
                    } else {
                      //Build flight itinerary from the selected flight
                      FlightSegment segment = new FlightSegment();
                      // Copies the flight's schedule into the segment, using city names for origin
                      // and destination and keeping each airport's time zone region next to its
                      // code.
                      segment.setOrigin(selectedFlight.getDepartAirportDetail().getCityName());
                      segment.setDestination(selectedFlight.getArriveAirportDetail().getCityName());
                      segment.setDepartAirportCode(selectedFlight.getDepartAirportDetail().getCode());
                      segment.setDepartAirport(selectedFlight.getDepartAirportDetail().getName());
                      segment.setDepartureTerminal(selectedFlight.getDepartTerminal());
                      segment.setDepartTimezone(selectedFlight.getDepartAirportDetail().getTimeZoneRegionName());
                      segment.setArriveAirportCode(selectedFlight.getArriveAirportDetail().getCode());
                      segment.setArriveAirport(selectedFlight.getArriveAirportDetail().getName());
                      segment.setArrivalTerminal(selectedFlight.getArriveTerminal());
                      segment.setArriveTimezone(selectedFlight.getArriveAirportDetail().getTimeZoneRegionName());
                      segment.setAircraft(selectedFlight.getAircraftName());
                      segment.setAirlineName(selectedFlight.getAirlineDetail().getAirlineName());
                      segment.setAirlineCode(selectedFlight.getAirlineDetail().getAirlineCode());
                      // The segment stores the numeric flight number as a string.
                      segment.setFlightNumber(Integer.toString(selectedFlight.getFlightNumber()));
                      segment.setScheduledDeparture(selectedFlight.getDepartTime());
                      segment.setScheduledArrival(selectedFlight.getArriveTime());
                      // The segment starts as nonstop, with no live update or delay data yet.
                      segment.setStops(0);
                      segment.setUpdated(false);
                      segment.setDelayInfoAvailable(false);

                      FlightItinerary defaultFlight = new FlightItinerary();
                      defaultFlight.setPnr(defPNR);
                      Log.i(TAG, "Depart Time: " + selectedFlight.getDepartTime());
                      Log.i(TAG, "Arrive Time: " + selectedFlight.getArriveTime());
                      // The itinerary holds exactly this one segment.
                      defaultFlight.setSegments(Arrays.asList(segment));

                      //Save in database
                      try {
                        Dao<FlightItinerary, Integer> flightItineraryDao = null;
                        flightItineraryDao = OrmDatabaseHelper.getInstance(getActivity()).getFlightItineraryDao();
                        // Queries the key again and deletes any row it finds before creating the
                        // new one, so an earlier row with this key is replaced rather than
                        // duplicated. This is where a deleted or invalid earlier entry is removed.
                        FlightItinerary oldFlightItinerary = flightItineraryDao.queryBuilder().where().eq("pnr", defaultFlight.getPnr()).queryForFirst();
                        if (oldFlightItinerary != null) {
                          flightItineraryDao.delete(oldFlightItinerary);
                        }
                        // Tracking, the trips-updated broadcast and onNewTripAdded run only after
                        // create returns. If any database call throws, none of them happen and the
                        // exception is only printed.
                        flightItineraryDao.create(defaultFlight);
                        //Track event
                        FlurryAgent.logEvent("new_flight_added");
                        PnrEventsTracker.trackFlightTripAddition(defaultFlight);

                        //Broadcast trips updated event
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED"));

                        if (callbacks != null) {
                          callbacks.onNewTripAdded(defaultFlight);
                        }
                      } catch (SQLException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                });
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
        });

    return view;
  }

  /**
   * Must run before the spinner and list fields are used; onCreateView calls it right after
   * inflating.
   */
  public void findAllViewsById(View view) {
    airlineSpinner = (Spinner) view.findViewById(R.id.airline_spinner);
    flightNumberList = (ListView) view.findViewById(R.id.lv_flight_number);
  }

  public void setCallbacks(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  /**
   * The closed spinner and its drop-down use the same row layout. The resource id 0 passed to
   * super is never used, because both view methods inflate their own layout.
   */
  private static class AirlineAdapter extends ArrayAdapter<AirlineDetail> {

    public AirlineAdapter(Context context, List<AirlineDetail> objects) {
      super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final View view =
              convertView != null
                      ? convertView
                      : LayoutInflater.from(getContext())
                      .inflate(R.layout.pnr_row_airline_auto_completer, null);
      final AirlineDetail airline = getItem(position);
      ImageView iv_airline_logo = (ImageView) view.findViewById(R.id.iv_airline_logo);
      // Picasso loads the logo from a URL built from the airline code, using the application
      // context.
      Picasso.with(getContext().getApplicationContext())
              .load(UrlBuilder.getAirlineLogoUrl(airline.getAirlineCode()))
              .into(iv_airline_logo);
      TextView tv_airline_title = (TextView) view.findViewById(R.id.tv_text);
      tv_airline_title.setTypeface(FontLoader.getFontRegular());
      // The label reads " (code) name", with a leading space.
      tv_airline_title.setText(" (" + airline.getAirlineCode() + ") " + airline.getAirlineName());
      return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      final View view =
              convertView != null
                      ? convertView
                      : LayoutInflater.from(getContext())
                      .inflate(R.layout.pnr_row_airline_auto_completer, null);
      final AirlineDetail airline = getItem(position);
      ImageView iv_airline_logo = (ImageView) view.findViewById(R.id.iv_airline_logo);
      Picasso.with(getContext().getApplicationContext())
              .load(UrlBuilder.getAirlineLogoUrl(airline.getAirlineCode()))
              .into(iv_airline_logo);
      TextView tv_airline_title = (TextView) view.findViewById(R.id.tv_text);

      tv_airline_title.setTypeface(FontLoader.getFontRegular());
      tv_airline_title.setText(" (" + airline.getAirlineCode() + ") " + airline.getAirlineName());
      return view;
    }

    /**
     * Every row reports id 0, so the id argument in the listeners carries no information; the
     * handlers above use the position instead.
     */
    @Override
    public long getItemId(int position) {
      return 0;
    }
  }

  private static class FlightAdapter extends ArrayAdapter<FlightDetail> {

    public FlightAdapter(Context context, List<FlightDetail> objects) {
      super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row is reused as is, and every field shown is overwritten below.
      final View view =
              convertView != null
                      ? convertView
                      : LayoutInflater.from(getContext())
                      .inflate(R.layout.pnr_row_track_flight_flight_number, null);
      final FlightDetail flightDetail = getItem(position);
      TextView tv_flight_number = (TextView) view.findViewById(R.id.tv_flightnumber);
      tv_flight_number.setText(Integer.toString(flightDetail.getFlightNumber()));
      tv_flight_number.setTypeface(FontLoader.getFontTertiary());
      tv_flight_number.setTextColor(getContext().getResources().getColor(R.color.black));

      // Shows "departure code HH:mm - arrival code HH:mm", with each time formatted in its own
      // airport's time zone region, so a flight that crosses zones shows local times at both ends.
      String flightTimeInfo =
              flightDetail.getDepartAirportDetail().getCode()
                      + " "
                      + DateUtils.formatDate(
                      flightDetail.getDepartTime(),
                      "HH:mm",
                      flightDetail.getDepartAirportDetail().getTimeZoneRegionName())
                      + " - "
                      + flightDetail.getArriveAirportDetail().getCode()
                      + " "
                      + DateUtils.formatDate(
                      flightDetail.getArriveTime(),
                      "HH:mm",
                      flightDetail.getArriveAirportDetail().getTimeZoneRegionName());
      TextView tv_flightInfo = (TextView) view.findViewById(R.id.tv_flightInfo);
      tv_flightInfo.setText(flightTimeInfo);
      tv_flightInfo.setTypeface(FontLoader.getFontRegular());
      tv_flightInfo.setTextColor(getContext().getResources().getColor(R.color.black));

      return view;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }
  }

  /**
   * For each flight click, one of these two methods is called, provided a receiver is set and no
   * database error interrupts the add path.
   */
  public interface Callbacks {

    void onNewTripAdded(FlightItinerary flightItinerary);

    void onTripAlreadyExists(FlightItinerary flightItinerary);
  }
}
