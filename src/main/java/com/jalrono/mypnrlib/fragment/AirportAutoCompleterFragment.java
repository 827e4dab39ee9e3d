/*
 * Lets the user pick a departure or arrival airport, returning the choice through Callbacks. On
 * view creation it starts an activity action mode titled from the Mode argument and fills the list
 * with a fixed popular-airports set. Typing two or more characters is debounced through a Handler
 * message, which then restarts a background loader that fetches matches from a JSON search
 * endpoint. The loaderRunning flag and actionMode.invalidate drive a progress spinner while a
 * search runs. Picking a row finishes the action mode, whose destroy callback hides the keyboard
 * and pops the back stack.
 */
package com.jalrono.mypnrlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.UrlUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.flight.AirportAutoCompleterEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirportAutoCompleterFragment extends Fragment {

    public static final String TAG = AirportAutoCompleterFragment.class.getSimpleName();

    public static final String CANONICAL_NAME = AirportAutoCompleterFragment.class.getCanonicalName();

    private static final String KEY_MODE = "KEY_MODE";

    private static final int ID_MSG_SEARCH = 1;

    private static final String KEY_SEARCH_TEXT = "KEY_SEARCH_TEXT";

    private static final int ID_LOADER_SEARCH = 1;

    private static final long DELAY_SEARCH = 600;

    /**
     * Stores the mode as a serializable argument; setupActionMode reads it back, so a fragment
     * created without this factory has no arguments and would throw there.
     */
    public static AirportAutoCompleterFragment newInstance(Mode mode) {

        AirportAutoCompleterFragment fragment = new AirportAutoCompleterFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_MODE, mode);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Receives the chosen entity; if no listener was set through setCallbacks, a selection only
     * closes the picker.
     */
    public interface Callbacks {

        public void onResultSelected(AirportAutoCompleterEntity result);
    }

    /**
     * Only used to choose the action mode title.
     */
    public enum Mode {

        DEPARTURE,
        ARRIVAL
    }

    private TextView cetSearchText;

    private TextView tvNoResultsFound;

    private ListView lvAutoCompleter;

    private Adapter adapter;

    private Callbacks callbacks;

    private ActionMode actionMode;

    /**
     * True from onCreateLoader until onLoadFinished or until short input destroys the loader;
     * onPrepareActionMode reads it to show or hide the spinner item.
     */
    private boolean loaderRunning;

    /**
     * Debounces typing: each text change removes the pending message and posts a new one, so a
     * search runs only after 600 ms without edits. Typing "de" then "del" within that time gives
     * one search, for "del". The text is read when the message fires, not when it was posted.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == ID_MSG_SEARCH) {

                Bundle bundle = new Bundle();
                bundle.putString(KEY_SEARCH_TEXT, StringUtils.nullableToString(cetSearchText.getText()));

                // restartLoader replaces any earlier search loader, so a newer query supersedes an
                // older one; forceLoad is needed because the loader does not override
                // onStartLoading and would otherwise never start.
                getLoaderManager().restartLoader(ID_LOADER_SEARCH, bundle, loaderCallbacks).forceLoad();
            }

            return true;
        }
    });

    private LoaderManager.LoaderCallbacks<List<AirportAutoCompleterEntity>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<AirportAutoCompleterEntity>>() {

        @Override
        public Loader<List<AirportAutoCompleterEntity>> onCreateLoader(int id, Bundle args) {

            // Marks the search as running and invalidates the action mode so the spinner appears
            // before the background work starts.
            loaderRunning = true;
            actionMode.invalidate();

            return new AirportAutoCompleterLoader(getActivity(), args.getString(KEY_SEARCH_TEXT));
        }

        @Override
        public void onLoadFinished(Loader<List<AirportAutoCompleterEntity>> loader, List<AirportAutoCompleterEntity> data) {

            loaderRunning = false;
            actionMode.invalidate();

            // A null result means the fetch or parse failed; the current list is then left as it
            // was. An empty list shows the no-results label instead of the list.
            if (data != null) {

                adapter.clear();
                adapter.addAll(data);

                if (adapter.isEmpty()) {

                    tvNoResultsFound.setVisibility(View.VISIBLE);
                    lvAutoCompleter.setVisibility(View.GONE);
                }
                else {

                    tvNoResultsFound.setVisibility(View.GONE);
                    lvAutoCompleter.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<AirportAutoCompleterEntity>> loader) {}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.flight_fragment_airport_auto_completer, null);

        // Must run before anything calls actionMode.invalidate, since actionMode is only assigned
        // here.
        setupActionMode();

        initViews(view);

        // The adapter and the views from initViews must exist before showPopularAirports, which
        // clears the adapter and toggles both views.
        adapter = new Adapter(getActivity(), new ArrayList<AirportAutoCompleterEntity>());
        showPopularAirports();
        lvAutoCompleter.setAdapter(adapter);
        lvAutoCompleter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AirportAutoCompleterEntity selectedAirport = adapter.getItem(position);

                if (callbacks != null) {

                    callbacks.onResultSelected(selectedAirport);
                }

                // Finishing the action mode triggers onDestroyActionMode, which pops this fragment
                // off the back stack.
                actionMode.finish();
            }
        });

        cetSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {

                handler.removeMessages(ID_MSG_SEARCH);

                // Searches start from two characters; shorter input shows the popular airports
                if (s == null || s.toString().length() < 2) {

                    showPopularAirports();
                    // Destroying the loader stops delivery of a search still in flight, so its
                    // result cannot later replace the popular list; the flag and spinner are reset
                    // to match.
                    getLoaderManager().destroyLoader(ID_LOADER_SEARCH);
                    loaderRunning = false;
                    actionMode.invalidate();
                }
                else {

                    handler.sendEmptyMessageDelayed(ID_MSG_SEARCH, DELAY_SEARCH);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Focuses the search field and opens the keyboard once the view hierarchy exists.
        CommonUtils.focusAndShowKeyboard(getActivity(), cetSearchText);
    }

    private void setupActionMode() {

        ActionMode.Callback callback = new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // The spinner item was added under the id value ID_MSG_SEARCH (1), so it is looked
                // up by that id; it is visible only while a search runs.
                menu.findItem(ID_MSG_SEARCH).setVisible(loaderRunning);
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // Pops only while the fragment is still in place, not while the activity is
                // finishing or the fragment is already being removed.
                if (!getActivity().isFinishing() && !isRemoving()) {

                    CommonUtils.hideKeyboard(getActivity(), cetSearchText.getWindowToken());

                    getFragmentManager().popBackStackImmediate();
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // Adds a disabled item whose action view is a small indeterminate progress bar,
                // always shown in the bar.
                MenuItem menuItem = menu.add(Menu.NONE, ID_MSG_SEARCH, 1, "Progress");
                menuItem.setActionView(R.layout.indeterminate_progressbar_small);
                menuItem.setEnabled(false);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                return false;
            }
        };

        // The action mode is started on the hosting activity, so it exists for as long as this
        // fragment's view does.
        actionMode = getActivity().startActionMode(callback);

        Mode mode = (Mode) getArguments().getSerializable(KEY_MODE);
        
        actionMode.setTitle("Select " + (mode == Mode.DEPARTURE ? "Departure" : "Arrival") + " Airport");
    }

    private void initViews(View view) {

        cetSearchText = (TextView) view.findViewById(R.id.cet_search_text);
        cetSearchText.setTypeface(FontLoader.getFontSecondary());

        tvNoResultsFound = (TextView) view.findViewById(R.id.tv_no_results_found);
        tvNoResultsFound.setTypeface(FontLoader.getFontRegular());
        lvAutoCompleter = (ListView) view.findViewById(R.id.lv_auto_completer);
    }

    @Override
    public void onDestroyView() {

        // Drops any pending debounced search so it cannot fire against a destroyed view.
        handler.removeMessages(ID_MSG_SEARCH);
        super.onDestroyView();
    }

    public void setCallbacks(Callbacks callbacks) {

        this.callbacks = callbacks;
    }

    /**
     * Resets the list to the fixed popular airports and hides the no-results label; requires the
     * adapter and views to be set.
     */
    private void showPopularAirports() {

        adapter.clear();
        adapter.addAll(AirportAutoCompleterEntity.POPULAR_AIRPORTS);
        tvNoResultsFound.setVisibility(View.GONE);
        lvAutoCompleter.setVisibility(View.VISIBLE);
    }

    /**
     * Passes resource 0 because getView inflates its own row layout; the section header is always
     * hidden and code and name always shown.
     */
    private class Adapter extends ArrayAdapter<AirportAutoCompleterEntity> {

        public Adapter(Context context, List<AirportAutoCompleterEntity> objects) {

            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView tvAirportCode;
            TextView tvAirportName;
            TextView tvSectionHeader;

            if (convertView == null) {

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.flight_row_airport_auto_completer, null);
                tvAirportCode = (TextView) convertView.findViewById(R.id.tv_airport_code);
                tvAirportName = (TextView) convertView.findViewById(R.id.tv_airport_name);
                tvSectionHeader = (TextView) convertView.findViewById(R.id.tv_section_header);
                tvSectionHeader.setTypeface(FontLoader.getFontBold());
            }
            else {

                tvAirportCode = (TextView) convertView.findViewById(R.id.tv_airport_code);
                tvAirportName = (TextView) convertView.findViewById(R.id.tv_airport_name);
                tvSectionHeader = (TextView) convertView.findViewById(R.id.tv_section_header);
            }

            AirportAutoCompleterEntity entity = getItem(position);

            tvAirportCode.setText(entity.getAirportCode());
            tvAirportCode.setVisibility(View.VISIBLE);
            tvAirportName.setText(entity.getAirportName());
            tvAirportName.setVisibility(View.VISIBLE);
            tvSectionHeader.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Appends entities in list order and notifies the list once at the end.
         */
        public void addAll(List<AirportAutoCompleterEntity> entities) {

            for (AirportAutoCompleterEntity entity : entities) {

                add(entity);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Static, so the background work holds no reference to the fragment; it only keeps the query
     * string.
     */
    private static class AirportAutoCompleterLoader extends AsyncTaskLoader<List<AirportAutoCompleterEntity>> {

        private String searchText;

        public AirportAutoCompleterLoader(Context context, String searchText) {

            super(context);
            this.searchText = searchText;
        }

        @Override
        public List<AirportAutoCompleterEntity> loadInBackground() {

            // The query is URL-encoded and appended as the q parameter to the path under the base
            // URL.
            String url = NetworkUtils.getBaseUrl()+"/api/flights/locations/search?apiKey=YOUR_API_KEY&q=" + UrlUtils.encode(searchText);

            try {

                JSONObject response = com.jalrono.lib.utils.HttpClient.getInstance().fetch(JSONObject.class, url, 1);

                List<AirportAutoCompleterEntity> airports = new ArrayList<AirportAutoCompleterEntity>();

                // Expects an "r" array whose elements carry the code under "c" and the name under
                // "n"; for example {"c":"BOM","n":"Mumbai"} becomes an entity with name Mumbai and
                // code BOM. A missing "r" throws JSONException.
                JSONArray jsonArray = response.getJSONArray("r");
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jObject = jsonArray.getJSONObject(i);

                    String airportCode = JsonValues.getString(jObject, "c");
                    String airportName = JsonValues.getString(jObject, "n");
                    AirportAutoCompleterEntity entity = AirportAutoCompleterEntity.newAirportEntity(airportName, airportCode);
                    airports.add(entity);
                }

                return airports;
            }
            catch (IOException e) {

                e.printStackTrace();
            }
            catch (JSONException e) {

                e.printStackTrace();
            }

            // Reached after an IOException or JSONException; onLoadFinished treats null as "keep
            // the current list".
            return null;
        }
    }
}
