/*
 * Shows a form where the user picks a departure airport, an arrival airport and a journey date,
 * each through a full-screen picker fragment added over the activity content, then fetches
 * matching flights in the background. Picker callbacks store the chosen codes and date in fields.
 * The search button checks them, packs them into a Bundle and restarts a loader that builds a
 * TrackFlightDataLoader. That loader downloads one JSON response, indexes airlines and airports
 * from its appendix, attaches each usable non-stop flight to its airline and returns the airlines
 * that have flights. The result comes back on the loader callbacks, which close the progress
 * dialog and either show a toast or pass the list to the registered Callbacks.
 */
package com.jalrono.mypnrlib.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.lib.components.calendar.CalendarFragment;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.common.UrlBuilder;
import com.jalrono.mypnrlib.entity.AirlineDetail;
import com.jalrono.mypnrlib.entity.AirportDetail;
import com.jalrono.mypnrlib.model.flight.AirportAutoCompleterEntity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flight-search form; setCallbacks must be called before a search finishes, or a successful result
 * is not passed on.
 */
public class TrackFlightFormStep1Fragment extends Fragment {

    public static final String CANONICAL_NAME = TrackFlightFormStep1Fragment.class.getCanonicalName();

    /**
     * Bundle keys that carry the search values from the button handler to onCreateLoader; both
     * sides must use the same constants.
     */
    private static final String KEY_DEPT_AIRPORT_CODE = "KEY_DEPT_AIRPORT_CODE";
    private static final String KEY_ARRIVE_AIRPORT_CODE = "KEY_ARRIVE_AIRPORT_CODE";
    private static final String KEY_JOURNEY_DATE = "KEY_JOURNEY_DATE";

    private EditText etDeptAirport;
    private EditText etArriveAirport;
    private EditText etDate;

    /**
     * Chosen values stay null until the matching picker reports a selection, and the search button
     * refuses to run while any of them is null; the airport fields hold only the code, while the
     * text boxes show the code plus a name.
     */
    private String departAirportCode;
    private String arriveAirportCode;
    private Date journeyDate;

    private Callbacks callbacks;

    /**
     * Shown while the loader runs; onLoadFinished clears it and onDestroy dismisses it if it is
     * still set.
     */
    private ProgressDialog progressDialog;

    /**
     * One fixed loader id, so each new search replaces the previous loader instead of adding
     * another.
     */
    private int ID_LOADER = 1;

    private Button btnSearch;

    public static TrackFlightFormStep1Fragment newInstance() {
        return new TrackFlightFormStep1Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pnr_fragment_track_flight_form_step1, null);
        // The view fields must be bound before the listeners below are attached, since every
        // listener dereferences them.
        findAllViewsById(view);

        etDeptAirport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the airport picker over the whole activity content with a back stack
                // entry, so Back removes it; commitAllowingStateLoss lets the commit go through
                // even after the activity has saved its state.
                AirportAutoCompleterFragment fragment = AirportAutoCompleterFragment.newInstance(AirportAutoCompleterFragment.Mode.DEPARTURE);
                fragment.setCallbacks(new AirportAutoCompleterFragment.Callbacks() {
                    @Override
                    public void onResultSelected(AirportAutoCompleterEntity result) {
                        departAirportCode = result.getAirportCode();
                        // Shows the code, a dash, and the airport name up to its first hyphen; for
                        // example code XYZ with name "Alpha Intl - North" gives "XYZ - Alpha Intl
                        // ".
                        etDeptAirport.setText(departAirportCode.concat(" - ").concat(result.getAirportName().substring(0,result.getAirportName().indexOf("-"))));
                    }
                });
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment, AirportAutoCompleterFragment.CANONICAL_NAME)
                        .addToBackStack(AirlineAutoCompleterFragment.CANONICAL_NAME)
                        .commitAllowingStateLoss();

            }
        });

        etArriveAirport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the departure picker, but in ARRIVAL mode, and the selection goes
                // to arriveAirportCode.
                AirportAutoCompleterFragment fragment = AirportAutoCompleterFragment.newInstance(AirportAutoCompleterFragment.Mode.ARRIVAL);
                fragment.setCallbacks(new AirportAutoCompleterFragment.Callbacks() {
                    @Override
                    public void onResultSelected(AirportAutoCompleterEntity result) {
                        arriveAirportCode = result.getAirportCode();
                        etArriveAirport.setText(arriveAirportCode.concat(" - ").concat(result.getAirportName().substring(0,result.getAirportName().indexOf("-"))));
                    }
                });
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment, AirlineAutoCompleterFragment.CANONICAL_NAME)
                        .addToBackStack(AirlineAutoCompleterFragment.CANONICAL_NAME)
                        .commitAllowingStateLoss();

            }
        });

        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selectable range runs from two days before today to three months after, with
                // today preselected; the two past days let a search cover flights that left
                // recently.
                Calendar startDate = DateUtils.getCalendarInstance();
                startDate.add(Calendar.DAY_OF_YEAR, -2);

                Calendar endDate = DateUtils.getCalendarInstance();
                endDate.add(Calendar.MONTH,3);

                CalendarFragment calendarFragment =
                        CalendarFragment.newInstance("Departure Date",startDate.getTime(),endDate.getTime(),
                                DateUtils.getCalendarInstance().getTime());
                calendarFragment.setListener(new CalendarFragment.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Date selectedDate) {
                        journeyDate = selectedDate;
                        // Removes any icon drawn around the text once a date has been chosen.
                        etDate.setCompoundDrawables(null,null,null,null);
                        // Pattern is abbreviated month, two-digit day and four-digit year,
                        // formatted in the default locale and time zone.
                        etDate.setText(new SimpleDateFormat("MMM dd, yyyy").format(journeyDate));
                    }
                });
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content,calendarFragment,CalendarFragment.CANONICAL_NAME)
                        .addToBackStack(CalendarFragment.CANONICAL_NAME)
                        .commitAllowingStateLoss();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a missing field, the same airport at both ends, then no
                // network; each failure shows a single toast, and a search starts only when all
                // three pass.
                if( arriveAirportCode == null || departAirportCode == null || journeyDate == null) {
                    SuperToast.create(getActivity(),"Please fill all the fields", SuperToast.Duration.LONG).show();
                } else if( departAirportCode.equals(arriveAirportCode)) {
                    SuperToast.create(getActivity(),"Departure and arrival airports " +
                            "cannot be same", SuperToast.Duration.LONG).show();
                } else if(!NetworkUtils.isConnected(getActivity())) {
                    CommonUtils.showNoInternetToast(getActivity());
                }
                else {
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_DEPT_AIRPORT_CODE, departAirportCode);
                    bundle.putString(KEY_ARRIVE_AIRPORT_CODE, arriveAirportCode);
                    bundle.putSerializable(KEY_JOURNEY_DATE, journeyDate);

                    // restartLoader drops any earlier loader with this id and creates a new one
                    // from the bundle; forceLoad is needed because this loader does not start
                    // loading by itself when started.
                    getLoaderManager().restartLoader(ID_LOADER,bundle,loaderCallbacks).forceLoad();
                    // Indeterminate and cancelable; it stays up until onLoadFinished or onDestroy
                    // dismisses it.
                    progressDialog = ProgressDialog.show(getActivity(),"Please wait...",
                            "Searching for flights...", true, true);
                }
            }
        });

        return view;
    }

    public void findAllViewsById(View view)
    {
        btnSearch = (Button) view.findViewById(R.id.btn_search);
        // Each view is looked up and given the shared regular font before use.
        btnSearch.setTypeface(FontLoader.getFontRegular());

        etArriveAirport = (EditText) view.findViewById(R.id.et_arriveAirport);
        etArriveAirport.setTypeface(FontLoader.getFontRegular());

        etDeptAirport = (EditText) view.findViewById(R.id.et_deptAirport);
        etDeptAirport.setTypeface(FontLoader.getFontRegular());

        etDate = (EditText) view.findViewById(R.id.et_date);
        etDate.setTypeface(FontLoader.getFontRegular());
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity when the fragment is
        // destroyed during a search.
        if( progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Runs on the main thread: it builds the loader from the search bundle and handles its result.
     */
    private LoaderManager.LoaderCallbacks<List<AirlineDetail>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<AirlineDetail>>() {

        @Override
        public Loader<List<AirlineDetail>> onCreateLoader(int id, Bundle args) {
            // args is the bundle built by the search button; the date comes back through
            // getSerializable and needs a cast.
            return new TrackFlightDataLoader(getActivity(),
                    args.getString(KEY_DEPT_AIRPORT_CODE),
                    args.getString(KEY_ARRIVE_AIRPORT_CODE),
                    (Date) args.getSerializable(KEY_JOURNEY_DATE));
        }

        @Override
        public void onLoadFinished(Loader<List<AirlineDetail>> loader,
                List<AirlineDetail> airlineDetails) {
            // The field is set to null so onDestroy does not dismiss the same dialog a second
            // time.
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // null means the loader hit an IO or JSON error; an empty list means the response was
            // read but no flight passed the filters.
            if(airlineDetails == null) {
                SuperToast.create(getActivity(),
                        "Flights cannot be loaded! Please try again later", SuperToast.Duration.LONG).show();
            }
            else if(airlineDetails.isEmpty()) {
                SuperToast.create(getActivity(),"No flights found. Please try a different date/route.", SuperToast.Duration.LONG).show();
            }
            else {
                // Without a registered Callbacks, a successful result is silently ignored.
                if(callbacks != null) {
                    callbacks.onFlightsLoaded(airlineDetails);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Callbacks for any external component
     */
    public interface Callbacks {
        
        /**
         * Receives a non-empty list in which every airline has at least one flight.
         */
        void onFlightsLoaded(List<AirlineDetail> airlineDetails);
    }

    /**
     * Static nested class, so it holds no reference to the fragment, only the context passed to
     * super and the three search values.
     */
    private static class TrackFlightDataLoader extends AsyncTaskLoader<List<AirlineDetail> > {

        private String departAirportCode;
        private String arriveAirportCode;
        private Date departDate;

        public TrackFlightDataLoader(Context context,String departAirportCode,
                String arriveAirportCode, Date departDate) {
            super(context);
            this.arriveAirportCode = arriveAirportCode;
            this.departAirportCode = departAirportCode;
            this.departDate = departDate;
        }

        @Override
        public List<AirlineDetail> loadInBackground() {
            // The list keeps airlines in response order and is what gets returned; the map lets
            // flights find their airline by code, and both refer to the same objects.
            List<AirlineDetail> airlineDetails = new ArrayList<>();
            Map<String, AirlineDetail> airlineDetailMap = new LinkedHashMap<>();
            Map<String,AirportDetail> airportDetailMap = new HashMap<>();
            // The request URL is built from both airport codes and the journey date.
            String url = UrlBuilder.getTrackFlighturl(departAirportCode,arriveAirportCode,departDate);
            try {
                // Starts as an empty object so the equipment lookup further down has something to
                // query when the response has no appendix.
                JSONObject appendix = new JSONObject();
                JSONObject response = HttpClient.getInstance().fetch(JSONObject.class,url);
                if (JsonValues.hasValue(response, "appendix")) {
                    appendix = JsonValues.getJSONObject(response, "appendix");
                    if (JsonValues.hasValue(appendix, "airlines")) {
                        JSONArray airlinesJson = JsonValues.getJSONArray(appendix, "airlines");
                        if (airlinesJson != null) {
                            for (int i = 0; i < airlinesJson.length(); i++) {
                                String airlineCode = new String();
                                AirlineDetail airlineDetail = new AirlineDetail();
                                JSONObject airlineObject = airlinesJson.getJSONObject(i);
                                if (JsonValues.hasValue(airlineObject, "name")) {
                                    airlineDetail.setAirlineName(JsonValues.getString(airlineObject, "name"));
                                }
                                if (JsonValues.hasValue(airlineObject, "fs")) {
                                    airlineCode = JsonValues.getString(airlineObject, "fs");
                                    airlineDetail.setAirlineCode(airlineCode);
                                }
                                // Each airline goes into both the list and the map; if two share a
                                // code, the map keeps the later one, so only it receives flights
                                // and the earlier one is removed at the end.
                                airlineDetails.add(airlineDetail);
                                airlineDetailMap.put(airlineCode,airlineDetail);
                            }
                        }
                    }
                    if (JsonValues.hasValue(appendix, "airports")) {
                        JSONArray airportsJson = JsonValues.getJSONArray(appendix, "airports");
                        if (airportsJson != null) {
                            for (int i = 0; i < airportsJson.length(); i++) {
                                JSONObject jsonObject = airportsJson.getJSONObject(i);
                                // Airports without an iata value are ignored, since the map is
                                // keyed by that code and flight legs look airports up through it.
                                if (JsonValues.hasValue(jsonObject, "iata")) {
                                    AirportDetail airportDetail = new AirportDetail();
                                    if (JsonValues.hasValue(jsonObject, "iata")) {
                                        airportDetail.setCode(JsonValues.getString(jsonObject, "iata"));
                                    }
                                    if (JsonValues.hasValue(jsonObject, "name")) {
                                        airportDetail.setName(JsonValues.getString(jsonObject, "name"));
                                    }
                                    if (JsonValues.hasValue(jsonObject, "city")) {
                                        airportDetail.setCityName(JsonValues.getString(jsonObject, "city"));
                                    }
                                    if (JsonValues.hasValue(jsonObject, "cityCode")) {
                                        airportDetail.setCityCode(JsonValues.getString(jsonObject, "cityCode"));
                                    }
                                    if (JsonValues.hasValue(jsonObject, "timeZoneRegionName")) {
                                        airportDetail.setTimeZoneRegionName(JsonValues.getString(jsonObject, "timeZoneRegionName"));
                                    }
                                    airportDetailMap.put(airportDetail.getCode(),airportDetail);
                                }
                            }
                        }
                    }
                }
                    // Flights are read even when there is no appendix, but then the airport map is
                    // empty and every flight is skipped by the airport check below.
                    if (JsonValues.hasValue(response, "flights")) {
                        JSONArray segmentsJson = JsonValues.getJSONArray(response, "flights");
                        if (segmentsJson != null) {
                            for (int i = 0; i < segmentsJson.length(); i++) {
                                AirlineDetail.FlightDetail flightDetail = new AirlineDetail.FlightDetail();
                                JSONObject jsonObject = segmentsJson.getJSONObject(i);
                                // Only non-stop flights are used, and only their first leg is
                                // read.
                                if (JsonValues.hasValue(jsonObject, "flightType") &&
                                        JsonValues.getString(jsonObject, "flightType").equals("NON_STOP")) {
                                    if (JsonValues.hasValue(jsonObject, "flightLegs")) {
                                        JSONObject flightLeg = JsonValues.getJSONArray(jsonObject, "flightLegs")
                                                .getJSONObject(0);
                                        if (JsonValues.hasValue(flightLeg, "flightNumber")) {
                                            flightDetail.setFlightNumber(Integer.parseInt
                                                    (JsonValues.getString(flightLeg, "flightNumber")));
                                        }
                                        // Both airports are looked up before the skip test below,
                                        // because the leg's times can only be read in those
                                        // airports' zones.
                                        AirportDetail departureAirport = airportDetailMap.get(JsonValues.getString(flightLeg, "departureAirportFsCode"));
                                        flightDetail.setDepartAirportDetail(departureAirport);
                                        AirportDetail arrivalAirport = airportDetailMap.get(JsonValues.getString(flightLeg, "arrivalAirportFsCode"));
                                        flightDetail.setArriveAirportDetail(arrivalAirport);
                                        // Skip flights whose airports the appendix does not give
                                        // with a time zone: the times are read in those zones
                                        if (departureAirport == null || departureAirport.getTimeZoneRegionName() == null
                                                || arrivalAirport == null || arrivalAirport.getTimeZoneRegionName() == null)
                                            continue;
                                        try {
                                            if (JsonValues.hasValue(flightLeg, "departureTime")) {
                                                // The formatter parses with a calendar in the
                                                // departure airport's zone, so the journey day plus
                                                // the leg's time is read as local clock time there;
                                                // for example 10:00 at an airport on UTC+05:30 gives
                                                // the instant 04:30 UTC. The journey day itself is
                                                // formatted from departDate in the device's default
                                                // zone.
                                                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(departureAirport.getTimeZoneRegionName()));
                                                SimpleDateFormat formatter = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss.SSS" );
                                                formatter.setCalendar(cal);
                                                // The leg's time must match the HH:mm:ss.SSS part of
                                                // the pattern for parsing to succeed.
                                                cal.setTime(formatter.parse(new SimpleDateFormat("dd/MM/yyyy").format(departDate) + " " +
                                                        JsonValues.getString(flightLeg, "departureTime")));
                                                // Adds the response's day adjustment in the
                                                // airport's zone; for example 1 moves a departure to
                                                // the day after the journey date.
                                                cal.add(Calendar.DATE,JsonValues.getInteger(flightLeg,"departureDateAdjustment"));
                                                flightDetail.setDepartTime(cal.getTime());
                                            }
                                        }catch (ParseException e) {
                                            // A parse failure leaves the departure time unset, so
                                            // the check below drops the flight.
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (JsonValues.hasValue(flightLeg, "arrivalTime")) {
                                                // Same steps as the departure time, but in the
                                                // arrival airport's zone.
                                                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(arrivalAirport.getTimeZoneRegionName()));
                                                SimpleDateFormat formatter = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss.SSS" );
                                                formatter.setCalendar(cal);
                                                // The zone name appended after the time lies past
                                                // the end of the pattern; parse(String) stops there
                                                // and ignores it, so the zone still comes only from
                                                // the calendar.
                                                cal.setTime(formatter.parse(new SimpleDateFormat("dd/MM/yyyy").format(departDate) + " " +
                                                        JsonValues.getString(flightLeg, "arrivalTime") + " " +
                                                        arrivalAirport.getTimeZoneRegionName()));
                                                cal.add(Calendar.DATE,JsonValues.getInteger(flightLeg, "arrivalDateAdjustment"));
                                                flightDetail.setArriveTime(cal.getTime());
                                            }
                                        }catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        // Skip flights whose times could not be read, and those
                                        // that arrived more than six hours ago
                                        if (flightDetail.getDepartTime() == null || flightDetail.getArriveTime() == null
                                                || (System.currentTimeMillis() - flightDetail.getArriveTime().getTime()) > 6 * 60 * 60 * 1000)
                                            continue;
                                        if (JsonValues.hasValue(flightLeg, "arrivalTerminal")) {
                                            flightDetail.setArriveTerminal(JsonValues.getString(flightLeg, "arrivalTerminal"));
                                        }
                                        if (JsonValues.hasValue(flightLeg, "departureTerminal")) {
                                            flightDetail.setDepartTerminal(JsonValues.getString(flightLeg, "departureTerminal"));
                                        }
                                        if (JsonValues.hasValue(flightLeg, "carrierFsCode") &&
                                                airlineDetailMap.containsKey(JsonValues.getString(flightLeg, "carrierFsCode"))) {
                                            flightDetail.setAirlineDetail(airlineDetailMap.get(JsonValues.getString(flightLeg, "carrierFsCode")));
                                        }
                                        if (JsonValues.hasValue(flightLeg, "equipmentCodes")) {
                                            JSONArray equipmentCodeJson = JsonValues.getJSONArray(flightLeg, "equipmentCodes");
                                            // Only the first equipment code is matched; every
                                            // equipments entry is scanned, so the last entry with
                                            // that iata and a name sets the aircraft name.
                                            String equipmentCode = equipmentCodeJson.getString(0);
                                            if (JsonValues.hasValue(appendix, "equipments")) {
                                                JSONArray equipmentJson = JsonValues.getJSONArray(appendix, "equipments");
                                                if (equipmentJson != null) {
                                                    for (int k = 0; k < equipmentJson.length(); k++) {
                                                        JSONObject equipmentObject = equipmentJson.getJSONObject(k);
                                                        if (JsonValues.hasValue(equipmentObject, "iata") &&
                                                                JsonValues.getString(equipmentObject, "iata").equals(equipmentCode)) {
                                                            if (JsonValues.hasValue(equipmentObject, "name")) {
                                                                flightDetail.setAircraftName(JsonValues.getString(equipmentObject, "name"));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // This attaches the flight to its airline's list through
                                        // the shared map, so the airline in airlineDetails gains
                                        // the flight. A flight with no listed airline is left out.
                                        if (flightDetail.getAirlineDetail() != null)
                                            airlineDetailMap.get(flightDetail.getAirlineDetail().getAirlineCode()).getFlightDetails().add(flightDetail);
                                    }
                                }
                            }
                        }
                    }


                    //Remove airlines with no flights
                    Iterator<AirlineDetail> iterator = airlineDetails.iterator();
                    // This also removes airlines whose flights were all filtered out, so an empty
                    // list means the response had no usable flight.
                    while( iterator.hasNext()) {
                        AirlineDetail airlineDetail = iterator.next();
                        if (airlineDetail.getFlightDetails().isEmpty())
                            iterator.remove();
                    }
                    return airlineDetails;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after an IO or JSON exception; null tells onLoadFinished to show the
            // load-failure toast.
            return null;
        }
    }

}
