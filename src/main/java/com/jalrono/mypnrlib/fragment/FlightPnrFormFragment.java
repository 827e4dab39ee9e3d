/*
 * Looks up a flight booking by its PNR and saves the fetched itinerary as a trip. Which inputs the
 * form shows depends on the chosen airline and booking provider. Picking either one re-renders the
 * fields, and the submit handler checks only the fields that are visible. On submit, a usable trip
 * already stored for the PNR goes straight to the host through Callbacks. Otherwise
 * fetchPnrDetails packs the form into a Bundle, a loader fetches the itinerary off the main
 * thread, and onLoadFinished either stores the result or reports the failure according to Mode.
 * First name, last name and email are kept in shared preferences between pauses.
 */
package com.jalrono.mypnrlib.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.lib.components.calendar.CalendarFragment;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.view.ClearableEditText;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.common.PnrEventsTracker;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.Provider;
import com.jalrono.mypnrlib.model.ProviderFactory;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.AirlineAutoCompleterEntity;
import com.jalrono.mypnrlib.model.flight.AirlineProvider;
import com.jalrono.mypnrlib.model.flight.AirportAutoCompleterEntity;
import com.jalrono.mypnrlib.model.flight.FlightFormFieldEnum;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightProvider;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlightPnrFormFragment extends Fragment {

    public static final String TAG = FlightPnrFormFragment.class.getSimpleName();
    public static final String CANONICAL_NAME = FlightPnrFormFragment.class.getCanonicalName();

    /**
     * Sent in place of an empty name or airport so the loader always gets a non-empty string;
     * onLoadFinished compares against it to keep these fillers out of the failure event.
     */
    private static final String DUMMY = "dummy";
    private static final String KEY_MODE = "KEY_MODE";
    private static final String PNR = "pnr";
    private static final String AIRLINE_CODE = "airlineCode";
    private static final String PROVIDER_SITE = "providerSite";
    private static final String DEPART_DATE = "departDate";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String EMAIL = "email";
    /**
     * Sent as the email when the field is empty and the provider has no booking email; it is also
     * filtered out of the failure event.
     */
    private static final String DUMMY_EMAIL = "dummy@dummy.com";
    /**
     * Sent when no date was picked. It uses the same dd/MM/yyyy layout that fetchPnrDetails uses
     * for a real date.
     */
    private static final String DUMMY_DATE = "10/10/2014";
    private static final String DEPART_AIRPORT = "depart";

    /**
     * The fields whose visibility each airline decides. renderRequiredFields hides all of them
     * before showing the airline's list, and the submit check walks them looking for a visible
     * empty one. The PNR and airline inputs are not here, so that loop never checks them.
     */
    private static final FlightFormFieldEnum[] ALL_FIELDS = new FlightFormFieldEnum[]{
            FlightFormFieldEnum.FIRST_NAME,
            FlightFormFieldEnum.LAST_NAME,
            FlightFormFieldEnum.EMAIL,
            FlightFormFieldEnum.DEPART_DATE,
            FlightFormFieldEnum.DEPART
    };

    /**
     * Argument key for an optional itinerary that initializeFragment uses to prefill the form.
     */
    public static final String TRIP_INFO = "com.jalrono.mypnr.TRIP";

    /**
     * Both modes save a fetched itinerary the same way. They differ only on failure: CREATE_NEW
     * offers manual entry, while AUGMENT shows a toast.
     */
    public enum Mode {

        CREATE_NEW,
        AUGMENT

    }

    /**
     * Every call to the host is null-checked, so events are dropped while no callbacks are set.
     */
    public interface Callbacks {

        void onTripDetailsReceived(FlightItinerary flightItinerary);

        void onTripAlreadyExists(FlightItinerary flightItinerary);

        void onTrackFlightRequested();

    }

    /**
     * Both values live in the arguments Bundle. A null itinerary means initializeFragment prefills
     * nothing. A null mode matches neither branch in onLoadFinished, so a lookup then neither
     * saves nor reports anything.
     */
    public static FlightPnrFormFragment newInstance(Mode mode, FlightItinerary tripItinerary) {
        FlightPnrFormFragment flightPnrFormFragment = new FlightPnrFormFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(TRIP_INFO, tripItinerary);
        bundle.putSerializable(KEY_MODE, mode);
        flightPnrFormFragment.setArguments(bundle);
        return flightPnrFormFragment;
    }

    private EditText etPnr;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etBookingProvider;
    private EditText etDepartDate;
    private ClearableEditText etEmail;
    private EditText etAirline;
    private TextView tvAirport;
    private ProgressDialog progressDialog;
    private Button btnAddTrip;
    private View contentView;
    /**
     * Holds the real airline code when the picked airline has no AirlineProvider of its own. In
     * that case the last entry of airlines is used as the airline, and fetchPnrDetails sends this
     * code instead of that entry's code.
     */
    private String airlineCodeDefault = null;
    /**
     * Null until the calendar picker returns a date; while null, fetchPnrDetails sends DUMMY_DATE.
     */
    private Date departDate;

    /**
     * Submit refuses to proceed while this is null. renderRequiredFields(Provider) overwrites it
     * when the chosen provider is itself an airline.
     */
    private AirlineProvider airline;
    private List<AirlineProvider> airlines;
    /**
     * Holds every flight provider plus an appended "Other Website" entry. The code relies on that
     * entry sitting at the last index as the fallback choice.
     */
    private List<Provider<FlightItinerary>> providerList;
    /**
     * Starts as the "Other Website" entry, so the provider pass of renderRequiredFields has a
     * non-null provider before the user picks one.
     */
    private Provider<FlightItinerary> provider;

    private Callbacks callbacks;

    private LoaderManager.LoaderCallbacks<FlightItinerary> loaderCallbacks = new LoaderManager.LoaderCallbacks<FlightItinerary>() {

        // Saved in onCreateLoader so that onLoadFinished can report the inputs of the request that
        // failed.
        private Bundle args;

        @Override
        public Loader<FlightItinerary> onCreateLoader(int id, Bundle args) {
            this.args = args;
            return new FlightPnrLookupLoader(getActivity(), args.getString(PNR),
                    args.getString(AIRLINE_CODE), args.getString(PROVIDER_SITE), args.getString(DEPART_DATE), args.getString(FIRST_NAME),
                    args.getString(LAST_NAME), args.getString(EMAIL), args.getString(DEPART_AIRPORT));
        }

        @Override
        public void onLoadFinished(Loader<FlightItinerary> loader, FlightItinerary itinerary) {
            // Dismissed whatever the outcome, then nulled so that a later result does not dismiss
            // it again.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A null result comes either from the provider returning null or from an exception
            // caught inside the loader.
            if (itinerary == null) {
                Map<String, String> pnrFailData = new HashMap<String, String>();
                pnrFailData.put("PNR", args.getString(PNR));
                pnrFailData.put("Airline Code", args.getString(AIRLINE_CODE));
                pnrFailData.put("Provider Site", args.getString(PROVIDER_SITE));
                // Fillers set by fetchPnrDetails are dropped so the event carries only what the
                // user typed. A provider booking email that replaced the typed email is not
                // DUMMY_EMAIL, so it is logged.
                if (!DUMMY.equalsIgnoreCase(args.getString(FIRST_NAME))) {
                    pnrFailData.put("First Name", args.getString(FIRST_NAME));
                }

                if (!DUMMY.equalsIgnoreCase(args.getString(LAST_NAME))) {
                    pnrFailData.put("Last Name", args.getString(LAST_NAME));
                }

                if (!DUMMY_EMAIL.equalsIgnoreCase(args.getString(EMAIL))) {
                    pnrFailData.put("Email", args.getString(EMAIL));
                }
                FlurryAgent.logEvent("flight_pnr_lookup_failed", pnrFailData);

                // The mode is read back from the arguments on each result, so it survives fragment
                // recreation.
                if (Mode.CREATE_NEW == getArguments().getSerializable(KEY_MODE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("We couldn't find any information about your PNR." +
                            " Would you like to add your flight manually instead?");
                    // "Yes" hands off to the host for manual flight entry; "No" only closes the
                    // dialog.
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callbacks != null) {
                                callbacks.onTrackFlightRequested();
                            }
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.create().show();
                } else if (Mode.AUGMENT == getArguments().getSerializable(KEY_MODE)) {
                    SuperToast.create(getActivity(), getString(R.string.error_flight_pnr_search), SuperToast.Duration.LONG)
                            .show();
                }
            } else {
                // Success is handled identically in both modes: the itinerary is stored, replacing
                // any row with the same PNR.
                if (Mode.CREATE_NEW == getArguments().getSerializable(KEY_MODE)) {
                    createOrUpdateItinerary(itinerary);
                } else if (Mode.AUGMENT == getArguments().getSerializable(KEY_MODE)) {
                    createOrUpdateItinerary(itinerary);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<FlightItinerary> loader) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_flight_pnr_form, null);
        findAllViewsById(contentView);

        // The provider list is built on every view creation. The appended "Other Website" entry
        // always ends up last, after the flight providers.
        providerList = new ArrayList<Provider<FlightItinerary>>();
        providerList.addAll(ProviderFactory.getAllFlightProviders(getActivity()));
        provider = new FlightProvider();
        provider.setWebsite("Other Website");
        providerList.add(provider);

        // The names are built in list order, so the dialog's index `which` maps straight back into
        // providerList.
        String[] providerNames = new String[providerList.size()];
        for (int i = 0; i < providerList.size(); i++) {
            providerNames[i] = providerList.get(i).toString();
        }

        // Built once and reused, so every tap on the provider field shows the same list.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(providerNames, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                provider = providerList.get(which);
                // Re-rendering before the text is set lets an airline provider hide the airline
                // field and choose the airline. The airline's fields come first, so a field the
                // previous provider hid shows again.
                renderRequiredFields(airline, true);
                etBookingProvider.setText(provider.toString());
            }
        });

        etBookingProvider.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.show();
            }
        });

        // The last entry of this list is the fallback airline for codes that getAirlineByCode
        // cannot resolve, both here and in initializeFragment.
        airlines = ProviderFactory.getAllAirlines(getActivity());
        etAirline = (EditText) contentView.findViewById(R.id.airline_code);
        etAirline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AirlineAutoCompleterFragment fragment = new AirlineAutoCompleterFragment();
                fragment.setCallbacks(new AirlineAutoCompleterFragment.Callbacks() {
                    @Override
                    public void onResultSelected(AirlineAutoCompleterEntity airlineAutoCompleterEntity) {
                        etAirline.setText(airlineAutoCompleterEntity.getAirlineName());

                        // airlineCodeDefault is reset first so that an earlier unknown code is not
                        // carried over to a known airline. For example, for code "XY" with no
                        // match, airline becomes the last list entry and airlineCodeDefault
                        // becomes "XY", which fetchPnrDetails then sends.
                        airline = ProviderFactory.getAirlineByCode(getActivity(), airlineAutoCompleterEntity.getAirlineCode());
                        airlineCodeDefault = null;

                        if(airline == null) {
                            airline = airlines.get(airlines.size()-1);
                            airlineCodeDefault = airlineAutoCompleterEntity.getAirlineCode();
                        }

                        // Passing true lets the current provider apply its own rules after the
                        // airline's, which may hide the airline and email fields again.
                        renderRequiredFields(airline, true);
                    }
                });

                // The picker is laid over the whole activity content and put on the back stack, so
                // Back closes it. commitAllowingStateLoss lets the commit go through even after
                // the activity has saved its state.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(android.R.id.content, fragment, AirlineAutoCompleterFragment.CANONICAL_NAME)
                        .addToBackStack(AirlineAutoCompleterFragment.CANONICAL_NAME)
                        .commitAllowingStateLoss();
            }
        });

        tvAirport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AirportAutoCompleterFragment fragment = AirportAutoCompleterFragment
                        .newInstance(AirportAutoCompleterFragment.Mode.DEPARTURE);
                fragment.setCallbacks(new AirportAutoCompleterFragment.Callbacks() {
                    @Override
                    public void onResultSelected(AirportAutoCompleterEntity airportAutoCompleterEntity) {
                        // Only the airport code is shown, and fetchPnrDetails sends that text
                        // as-is.
                        tvAirport.setText(airportAutoCompleterEntity.getAirportCode());
                    }
                });

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(android.R.id.content, fragment, AirlineAutoCompleterFragment.CANONICAL_NAME)
                        .addToBackStack(AirlineAutoCompleterFragment.CANONICAL_NAME)
                        .commitAllowingStateLoss();
            }
        });


        etDepartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected Date is kept in departDate. The field text is for display only, in
                // MMM dd, yyyy, which differs from the dd/MM/yyyy layout that is sent.
                CalendarFragment calendarFragment
                        = CalendarFragment.newInstanceForNextYear("Departure Date", DateUtils.getCalendarInstance().getTime());
                calendarFragment.setListener(new CalendarFragment.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        departDate = date;
                        etDepartDate.setText(new SimpleDateFormat("MMM dd, yyyy").format(date));
                    }
                });

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(android.R.id.content, calendarFragment, CalendarFragment.CANONICAL_NAME)
                        .addToBackStack(CalendarFragment.CANONICAL_NAME)
                        .commitAllowingStateLoss();
            }
        });

        // Runs before initializeFragment, which touches only the PNR, provider and airline fields
        // plus visibility, so the saved name and email stay in place.
        restoreFormState();

        initializeFragment();

        btnAddTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Order of checks: PNR format first, then an existing stored trip, then the
                // visible required fields, then connectivity, and only then the network lookup.
                String pnr = StringUtils.nullableToString(etPnr.getText());
                if (!MyPNR.isFlightPNR(pnr)) {
                    SuperToast.create(getActivity(), getString(R.string.invalid_flight_pnr),
                            SuperToast.Duration.LONG)
                            .show();
                } else {
                    // A SQLException is only printed, and existingItinerary stays null, so the
                    // flow continues as if no trip was stored.
                    FlightItinerary existingItinerary = null;
                    try {
                        existingItinerary = OrmDatabaseHelper.getInstance(getActivity())
                                .getFlightItineraryDao().queryBuilder().where().eq("pnr", pnr)
                                .queryForFirst();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // A stored row counts only if it is not deleted, is valid and has at least one
                    // passenger. Any other row is fetched again, and createOrUpdateItinerary then
                    // replaces it.
                    if ((existingItinerary != null && !existingItinerary.isDeleted()
                            && existingItinerary.isValid() && existingItinerary.getPassengers() != null
                            && !existingItinerary.getPassengers().isEmpty())) {
                        if (callbacks != null) {
                            callbacks.onTripAlreadyExists(existingItinerary);
                        }
                    } else {
                        boolean requiredFieldsMissing = false;
                        for (FlightFormFieldEnum fffe : ALL_FIELDS) {
                            TextView tv = (TextView) contentView.findViewById(fffe.getUiRef());
                            // Only fields visible for the current airline and provider are
                            // required; hidden ones are skipped even when empty.
                            if (tv.getVisibility() == View.VISIBLE
                                    && StringUtils.isEmpty(
                                            tv.getText() != null ? tv.getText().toString() : null)) {
                                requiredFieldsMissing = true;
                                break;
                            }
                        }

                        // airline stays null until one is picked or prefilled. It can also become
                        // null when an airline provider's code does not resolve.
                        if (airline == null || requiredFieldsMissing) {
                            SuperToast.create(getActivity(), getString(R.string.error_form), SuperToast.Duration.LONG)
                                    .show();
                        } else {
                            // Connectivity is checked only once the form is valid, and the method
                            // returns before any progress dialog is shown.
                            if (!NetworkUtils.isConnected(getActivity())) {
                                CommonUtils.showNoInternetToast(getActivity());
                                return;
                            }

                            fetchPnrDetails();
                        }
                    }
                }
            }
        });

        return contentView;
    }

    /**
     * Prefills from the TRIP_INFO argument and does nothing without one. The provider is matched
     * by exact website equality, and a null or unmatched website falls back to the last ("Other
     * Website") entry.
     */
    private void initializeFragment() {
        FlightItinerary flightItinerary = (FlightItinerary) getArguments()
                .getSerializable(TRIP_INFO);
        if (flightItinerary != null) {
            etPnr.setText(flightItinerary.getPnr());
            if (flightItinerary.getBookingWebsite() != null) {
                // Cleared so that the test below tells whether any provider matched the website
                provider = null;
                for (int i = 0; i < providerList.size(); i++) {
                    Provider<FlightItinerary> provider = providerList.get(i);
                    if (provider.getWebsite().equals(flightItinerary.getBookingWebsite())) {
                        this.provider = provider;
                        etBookingProvider.setText(this.provider.toString());
                        break;
                    }
                }

                if (provider == null) {
                    provider = providerList.get(providerList.size() - 1);
                    etBookingProvider.setText(provider.toString());
                }
            } else {
                // provider already holds the "Other Website" entry from onCreateView, so only the
                // text needs setting.
                etBookingProvider.setText(providerList.get(providerList.size() - 1).toString());
            }

            // The provider code is upper-cased before it is compared with the segment's code, so
            // "ai" in the list matches a segment code "AI". With no current segment nothing
            // matches, and the fallback below leaves airlineCodeDefault null.
            for (int i = 0; i < airlines.size(); i++) {
                AirlineProvider provider = airlines.get(i);
                if (flightItinerary.getCurrentTripSegment() != null
                        && provider.getCode().toUpperCase(Locale.US)
                                .equals(flightItinerary.getCurrentTripSegment().getAirlineCode())) {
                    airline = provider;
                    break;
                }
            }
            if (airline == null) {
                airline = airlines.get(airlines.size() - 1);
                etAirline.setText(airline.getName());
                airlineCodeDefault = flightItinerary.getCurrentTripSegment() != null ? flightItinerary.getCurrentTripSegment().getAirlineCode()
                        : null;
            } else {
                // A known airline shows as "(CODE) Name"; the fallback entry shows only its name.
                etAirline.setText("(" + airline.getCode() + ") " + airline.getName());
            }

            // true applies the provider's visibility rules after the airline's.
            renderRequiredFields(airline, true);
        }
    }

    /**
     * Binds the form views and gives each the regular font, except the booking provider field,
     * which keeps the layout's typeface.
     */
    private void findAllViewsById(View contentView) {

        etPnr = (EditText) contentView.findViewById(R.id.et_flight_pnr);
        etPnr.setTypeface(FontLoader.getFontRegular());

        etFirstName = (EditText) contentView.findViewById(R.id.et_first_name);
        etFirstName.setTypeface(FontLoader.getFontRegular());

        etLastName = (EditText) contentView.findViewById(R.id.et_last_name);
        etLastName.setTypeface(FontLoader.getFontRegular());

        etEmail = (ClearableEditText) contentView.findViewById(R.id.et_email);
        etEmail.setTypeface(FontLoader.getFontRegular());

        etAirline = (EditText) contentView.findViewById(R.id.airline_code);
        etAirline.setTypeface(FontLoader.getFontRegular());

        tvAirport = (TextView) contentView.findViewById(R.id.depart_airport);
        tvAirport.setTypeface(FontLoader.getFontRegular());

        etBookingProvider = (EditText) contentView.findViewById(R.id.et_booking_provider);

        etDepartDate = (EditText) contentView.findViewById(R.id.et_journey_date);
        etDepartDate.setTypeface(FontLoader.getFontRegular());

        btnAddTrip = (Button) contentView.findViewById(R.id.btn_add_flight_trip);
        btnAddTrip.setTypeface(FontLoader.getFontRegular());

    }

    /**
     * Reads the same "pnrform" preferences file and keys that saveFormState writes; on first use
     * each field gets an empty string.
     */
    private void restoreFormState() {
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences("pnrform", Context.MODE_PRIVATE);
        etFirstName.setText(sharedPreferences.getString(FIRST_NAME, ""));
        etLastName.setText(sharedPreferences.getString(LAST_NAME, ""));
        etEmail.setText(sharedPreferences.getString(EMAIL, ""));
    }

    /**
     * Applies the provider's visibility rules on top of the airline's. An airline provider hides
     * the airline input and replaces airline with the airline for its own code. The airline's
     * fields are then re-rendered with false so that the call does not come back here.
     */
    private void renderRequiredFields(Provider<FlightItinerary> provider) {
        if (provider != null) {
            if (provider.isAirline()) {
                contentView.findViewById(FlightFormFieldEnum.AIRLINE.getUiRef())
                        .setVisibility(View.GONE);
                // If the code does not resolve, airline becomes null. The airline pass then
                // changes no visibility, and submit reports a form error.
                airline = ProviderFactory.getAirlineByCode(getActivity(), provider.getAirlineCode());
                renderRequiredFields(airline, false);
            } else {
                contentView.findViewById(FlightFormFieldEnum.AIRLINE.getUiRef())
                        .setVisibility(View.VISIBLE);
            }

            // The provider already knows the booking e-mail, so the user need not enter one
            if (StringUtils.isNotEmpty(provider.getBookingEmail())
                    || provider.getBookingEmails() != null && provider.getBookingEmails().size() > 0) {
                // This method only ever hides the email field; it shows again only if the airline
                // pass makes it visible.
                contentView.findViewById(R.id.et_email).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides every field in ALL_FIELDS, then shows each field that the airline lists. getFieldRef
     * results of zero or below are skipped, so an unknown name is ignored. An airline listing two
     * known fields leaves exactly those two visible. A null airline leaves all visibilities
     * unchanged.
     */
    private void renderRequiredFields(AirlineProvider airline, boolean renderProviderFields) {
        if (airline != null) {
            List<String> requiredFields = airline.getFields();
            for (FlightFormFieldEnum fffe : ALL_FIELDS) {
                contentView.findViewById(fffe.getUiRef()).setVisibility(View.GONE);
            }

            int fieldRef;
            for (String requiredField : requiredFields) {
                fieldRef = FlightFormFieldEnum.getFieldRef(requiredField);
                if (fieldRef > 0) {
                    contentView.findViewById(fieldRef).setVisibility(View.VISIBLE);
                }
            }
        }

        // The provider pass calls back here with false, which ends the mutual recursion after one
        // round.
        if(renderProviderFields) {
            renderRequiredFields(provider);
        }
    }

    /**
     * The caller has already checked that airline is non-null. The progress dialog can be
     * cancelled, but cancelling does not stop the loader; onLoadFinished null-checks the dialog.
     */
    private void fetchPnrDetails() {
        CommonUtils.hideKeyboard(getActivity());
        progressDialog = ProgressDialog.show(getActivity(), "Please wait...",
                "Loading trip details...", true, true);
        // Upper-cased with Locale.US so the result does not depend on the device's locale rules.
        String pnr = StringUtils.nullableToString(etPnr.getText()).toUpperCase(Locale.US);

        // Prefers the unresolved real code over the fallback airline's code.
        String airlineCode = airlineCodeDefault != null ? airlineCodeDefault : airline.getCode();
        // This is the provider field's display text, which ProviderFactory.getProviderBySite
        // resolves below.
        String providerSite = etBookingProvider.getText().toString();

        // Empty optional inputs become fillers so the loader always gets non-empty values.
        String firstName = StringUtils.isNotEmpty(etFirstName.getText().toString()) ? etFirstName
                .getText().toString() : DUMMY;
        String lastName = StringUtils.isNotEmpty(etLastName.getText().toString()) ? etLastName
                .getText().toString() : DUMMY;
        String email = StringUtils.isNotEmpty(etEmail.getText().toString()) ? etEmail.getText()
                .toString() : DUMMY_EMAIL;

        String airport = StringUtils.isNotEmpty(tvAirport.getText().toString()) ? tvAirport
                .getText().toString() : DUMMY;

        // A provider's known booking email replaces the typed one. An entry for this airline code
        // in the provider's email map wins first, then the provider's single booking email. If
        // neither exists, the typed email or DUMMY_EMAIL is sent. The check is skipped when the
        // site text contains "OTHER" in any case.
        String alternateEmail = null;
        if (providerSite != null && !providerSite.toUpperCase(Locale.US).contains("OTHER")) {
            Provider<FlightItinerary> provider = (Provider<FlightItinerary>) ProviderFactory.getProviderBySite(getActivity(),
                    providerSite);
            if (provider.getBookingEmails() != null && provider.getBookingEmails().size() > 0) {
                alternateEmail = provider.getBookingEmails().get(airlineCode);
            }
            if (alternateEmail == null && StringUtils.isNotEmpty(provider.getBookingEmail())) {
                alternateEmail = provider.getBookingEmail();
            }
        }

        Bundle args = new Bundle();
        args.putString(PNR, pnr);
        args.putString(AIRLINE_CODE, airlineCode);
        args.putString(PROVIDER_SITE, providerSite);
        // A real date is sent in the same dd/MM/yyyy layout as DUMMY_DATE.
        args.putString(DEPART_DATE,
                departDate == null ? DUMMY_DATE : new SimpleDateFormat("dd/MM/yyyy").format(departDate));
        args.putString(FIRST_NAME, firstName);
        args.putString(LAST_NAME, lastName);
        args.putString(DEPART_AIRPORT, airport);
        if (StringUtils.isNotEmpty(alternateEmail)) {
            args.putString(EMAIL, alternateEmail);
        } else {
            args.putString(EMAIL, email);
        }
        // Restarting loader 1 drops any earlier lookup, so only the latest args reach
        // onLoadFinished. forceLoad is needed because AsyncTaskLoader does not start loading on
        // its own.
        getLoaderManager().restartLoader(1, args, loaderCallbacks).forceLoad();
    }

    /**
     * Replaces any stored row with the same PNR: it deletes the row, then creates the new one. SMS
     * sender, date and text carry over when the old row had non-blank SMS text. It then logs
     * analytics, notifies the host and broadcasts that trips changed so other screens reload.
     */
    private void createOrUpdateItinerary(FlightItinerary itinerary) {
        try {
            OrmDatabaseHelper helper = OrmDatabaseHelper.getInstance(getActivity());
            Dao<FlightItinerary, Integer> dao = helper.getFlightItineraryDao();
            FlightItinerary existingItinerary = dao.queryBuilder().where()
                    .eq("pnr", itinerary.getPnr()).queryForFirst();
            if (existingItinerary != null) {
                if (StringUtils.isNotBlank(existingItinerary.getSmsText())) {
                    itinerary.setSmsSender(existingItinerary.getSmsSender());
                    itinerary.setSmsDate(existingItinerary.getSmsDate());
                    itinerary.setSmsText(existingItinerary.getSmsText());
                }
                dao.delete(existingItinerary);
            }
            dao.create(itinerary);

            Map<String, String> pnrAddedData = new HashMap<String, String>();
            pnrAddedData.put("type", "Flight");
            FlurryAgent.logEvent("pnr_added", pnrAddedData);

            PnrEventsTracker.trackFlightTripAddition(itinerary);

            if (callbacks != null) {
                callbacks.onTripDetailsReceived(itinerary);
            }
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new Intent("com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED"));
        } catch (SQLException e) {
            // Because the callback and broadcast sit inside the try, a SQLException skips them as
            // well.
            e.printStackTrace();
        }
    }

    /**
     * Static, so the loader holds no reference to the fragment; every input arrives through the
     * constructor.
     */
    private static class FlightPnrLookupLoader extends AsyncTaskLoader<FlightItinerary> {

        private String pnr;
        private String airlineCode;
        private String providerSite;
        private String departDate;
        private String firstName;
        private String lastName;
        private String email;
        private String depart;

        public FlightPnrLookupLoader(Context context, String pnr, String airlineCode,
                String providerSite, String departDate, String firstName, String lastName, String email, String depart) {
            super(context);
            this.pnr = pnr;
            this.airlineCode = airlineCode;
            this.providerSite = providerSite;
            this.departDate = departDate;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.depart = depart;
        }

        /**
         * The fetching provider is chosen by airline code, not by booking site; the site is passed
         * along as a plain argument. Any exception, including a null provider, is recorded as a
         * non-fatal report with all inputs and returns null, which drives the failure path.
         */
        @Override
        public FlightItinerary loadInBackground() {
            FlightItinerary itinerary = null;
            try {
                Provider<FlightItinerary> provider = ProviderFactory
                        .getProviderByAirlineCode(getContext(), airlineCode);
                itinerary = provider.fetchTripDetails(getContext(), pnr, airlineCode, firstName,
                        lastName, email, departDate, providerSite, depart);
            } catch (Exception e) {
                Crashlytics.setString("type", TravelItinerary.TripType.FLIGHT.toString());
                Crashlytics.setString("pnr", pnr);
                Crashlytics.setString(AIRLINE_CODE, airlineCode);
                Crashlytics.setString("firstName", firstName);
                Crashlytics.setString("lastName", lastName);
                Crashlytics.setString("email", email);
                Crashlytics.setString("departDate", departDate);
                Crashlytics.setString("depart", depart);
                Crashlytics.setString("providerSite", providerSite);
                Crashlytics.setString("userEmail",
                        CommonUtils.getPrimaryGoogleAccount(getContext()));
                Crashlytics.setBool("SILENT_EXCEPTION", true);
                Crashlytics.logException(e);
            }
            return itinerary;
        }
    }

    /**
     * Saving on every pause means the next form opened, here or elsewhere, restores the latest
     * name and email.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveFormState();
    }

    /**
     * commit writes synchronously and stores the current text even when empty, which clears
     * earlier values.
     */
    private void saveFormState() {

        SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences("pnrform", Context.MODE_PRIVATE).edit();
        editor.putString(FIRST_NAME, etFirstName.getText().toString());
        editor.putString(LAST_NAME, etLastName.getText().toString());
        editor.putString(EMAIL, etEmail.getText().toString());
        editor.commit();

    }

    /**
     * A plain field, not kept in the arguments, so the host must set it again on any new instance
     * of the fragment.
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

}
