/*
 * Lets the user pick an airline from a searchable list shown under a contextual action mode. Edits
 * to the search field are debounced through a Handler. After a pause of 600 ms with two or more
 * characters, a loader fetches up to ten JSON suggestions over HTTP and they replace the adapter
 * rows; shorter text restores the built-in popular list. The loaderRunning flag is shared between
 * the loader callbacks and the action mode, which shows a progress item while a search runs.
 * Picking a row reports it through Callbacks and finishes the action mode, whose teardown hides
 * the keyboard and pops this fragment off the back stack.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.UrlUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.common.UrlBuilder;
import com.jalrono.mypnrlib.model.flight.AirlineAutoCompleterEntity;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirlineAutoCompleterFragment extends Fragment {

    public static final String TAG = AirlineAutoCompleterFragment.class.getSimpleName();

    public static final String CANONICAL_NAME = AirlineAutoCompleterFragment.class.getCanonicalName();

    /**
     * Bundle key under which the handler passes the search text to onCreateLoader.
     */
    private static final String KEY_SEARCH_TEXT = "KEY_SEARCH_TEXT";

    /**
     * The Handler message code that triggers a search; the action mode also uses it as the menu id
     * of the progress item.
     */
    private static final int ID_MSG_SEARCH = 1;

    private static final int ID_LOADER_SEARCH = 1;

    /**
     * Quiet time in milliseconds after the last edit before a search starts; each new edit pushes
     * the search back by this much.
     */
    private static final long DELAY_SEARCH = 600L;

    private Callbacks callbacks;

    private TextView cetSearchText;

    private Adapter adapter;

    private ListView lvAutoCompleter;

    private ActionMode actionMode;

    private TextView tvNoResultsFound;

    /**
     * True from the moment a search loader is created until its results arrive or the text drops
     * below two characters; onPrepareActionMode reads it to show or hide the progress item.
     */
    private boolean loaderRunning;

    private static class AirlineAutoCompleterLoader extends
            AsyncTaskLoader<List<AirlineAutoCompleterEntity>> {

        private String searchText;

        public AirlineAutoCompleterLoader(Context context, String searchText) {
            super(context);
            this.searchText = searchText;
        }

        /**
         * Builds the query URL from the URL-encoded search text, asking for at most ten results,
         * and sends it with a Referer header. It then maps each element of the JSON array to an
         * entity. An IOException or JSONException is printed and yields null instead of a list,
         * which onLoadFinished treats as keeping what is shown.
         */
        @Override
        public List<AirlineAutoCompleterEntity> loadInBackground() {
            String url = "http://www.flightstats.com/go/Suggest/airlineSuggest.do?responseType=json&desiredResults=10&term="
                    + UrlUtils.encode(searchText);
            Request.Builder requestBuilder = HttpClient.getInstance().newRequestBuilder(url);
            requestBuilder.addHeader("Referer", "http://www.flightstats.com/go/Home/home.do");
            try {
                JSONArray response = HttpClient.getInstance().executeRequest(
                        JSONArray.class, requestBuilder.build());
                List<AirlineAutoCompleterEntity> results = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject object = response.getJSONObject(i);
                    String id = JsonValues.getString(object, "id");
                    // The id and label may be absent; any asterisks in them are stripped, so a
                    // label "Air*line" becomes "Airline".
                    if (id != null) {
                        id = id.replaceAll("\\*", "");
                    }
                    String label = JsonValues.getString(object, "label");
                    if (label != null) {
                        label = label.replaceAll("\\*", "");
                    }
                    results.add(AirlineAutoCompleterEntity.newAirlineEntity(id, label));
                }
                return results;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs on the main thread when the delayed message fires. It reads the field's current text
     * rather than the text at scheduling time, so only the latest input is searched.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == ID_MSG_SEARCH) {
                Bundle args = new Bundle();
                args.putString(KEY_SEARCH_TEXT,
                        StringUtils.nullableToString(cetSearchText.getText()));
                // restartLoader drops any search still running under this id and creates a new one
                // via onCreateLoader. forceLoad is needed because this loader does not start
                // itself in onStartLoading.
                getLoaderManager().restartLoader(ID_LOADER_SEARCH, args, loaderCallbacks)
                        .forceLoad();
            }
            return true;
        }
    });

    private LoaderManager.LoaderCallbacks<List<AirlineAutoCompleterEntity>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<AirlineAutoCompleterEntity>>() {

        @Override
        public Loader<List<AirlineAutoCompleterEntity>> onCreateLoader(int id, Bundle args) {
            // Marks the search as running and invalidates the action mode, so onPrepareActionMode
            // shows the progress item.
            loaderRunning = true;
            actionMode.invalidate();
            return new AirlineAutoCompleterLoader(getActivity(), args.getString(KEY_SEARCH_TEXT));
        }

        @Override
        public void onLoadFinished(Loader<List<AirlineAutoCompleterEntity>> loader,
                List<AirlineAutoCompleterEntity> data) {
            loaderRunning = false;
            actionMode.invalidate();
            // Null means the request or parsing failed, so the current rows stay; an empty list
            // clears them and shows the no-results text instead.
            if (data != null) {
                adapter.clear();
                adapter.addAll(data);
                if (adapter.isEmpty()) {
                    tvNoResultsFound.setVisibility(View.VISIBLE);
                    lvAutoCompleter.setVisibility(View.GONE);
                } else {
                    tvNoResultsFound.setVisibility(View.GONE);
                    lvAutoCompleter.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<AirlineAutoCompleterEntity>> loader) {

        }
    };

    public AirlineAutoCompleterFragment() {
        // Required empty public constructor
    }

    public static AirlineAutoCompleterFragment newInstance() {
        AirlineAutoCompleterFragment fragment = new AirlineAutoCompleterFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater
                .inflate(R.layout.flight_fragment_airline_auto_completer, null);

        // The action mode must exist before the text watcher and loader callbacks call
        // actionMode.invalidate.
        setupActionMode();

        // Views must be bound before showPopularAirlines, which toggles tvNoResultsFound and
        // lvAutoCompleter.
        initViews(rootView);

        // The adapter has to exist before showPopularAirlines fills it.
        adapter = new Adapter(getActivity(), new ArrayList<AirlineAutoCompleterEntity>());
        showPopularAirlines();
        lvAutoCompleter.setAdapter(adapter);

        lvAutoCompleter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AirlineAutoCompleterEntity entity = adapter.getItem(i);
                if (callbacks != null) {
                    callbacks.onResultSelected(entity);
                }
                // Finishing the action mode triggers onDestroyActionMode, which hides the keyboard
                // and pops this fragment, so a selection closes the picker.
                actionMode.finish();
            }
        });

        cetSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Cancels the search scheduled by the previous edit, so typing "del" quickly
                // yields one search for "del" rather than separate ones for "de" and "del".
                handler.removeMessages(ID_MSG_SEARCH);
                // Below two characters no search is made. The popular list comes back, and any
                // running search loader is destroyed so its result cannot overwrite that list. The
                // progress item is hidden.
                if (s == null || s.toString().length() < 2) {
                    showPopularAirlines();
                    getLoaderManager().destroyLoader(ID_LOADER_SEARCH);
                    loaderRunning = false;
                    actionMode.invalidate();
                } else {
                    handler.sendEmptyMessageDelayed(ID_MSG_SEARCH, DELAY_SEARCH);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives the search field focus and opens the keyboard once the view exists.
        CommonUtils.focusAndShowKeyboard(getActivity(), cetSearchText);
    }

    private void setupActionMode() {
        actionMode = getActivity().startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuItem mi = menu.add(Menu.NONE, ID_MSG_SEARCH, 1, "Progress");
                // Progress spinner, disabled so it cannot be tapped, and visible only while
                // loaderRunning is true.
                mi.setActionView(R.layout.indeterminate_progressbar_small).setEnabled(false)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                menu.findItem(ID_MSG_SEARCH).setVisible(loaderRunning);
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs both when a row is picked and when the user dismisses the action mode; the
                // checks skip the pop when the activity is finishing or the fragment is already
                // detached or being removed.
                if (getActivity() != null && !getActivity().isFinishing() && !isRemoving()
                        && isAdded()) {
                    CommonUtils.hideKeyboard(getActivity(), cetSearchText.getWindowToken());
                    getFragmentManager().popBackStack();
                }
            }

        });
        actionMode.setTitle("Select Airline");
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
        // Drops a pending search so the handler does not read cetSearchText or start a loader
        // after the view is gone.
        handler.removeMessages(ID_MSG_SEARCH);
        super.onDestroyView();
    }

    private class Adapter extends ArrayAdapter<AirlineAutoCompleterEntity> {

        public Adapter(Context context, List<AirlineAutoCompleterEntity> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView ivAirlineLogo;
            TextView tvText;
            TextView tvSectionHeader;
            // New rows get their typefaces once; recycled rows keep them, so only their child
            // views are looked up again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.pnr_row_airline_auto_completer, null);
                ivAirlineLogo = (ImageView) convertView.findViewById(R.id.iv_airline_logo);
                tvText = (TextView) convertView.findViewById(R.id.tv_text);
                tvText.setTypeface(FontLoader.getFontRegular());
                tvSectionHeader = (TextView) convertView.findViewById(R.id.tv_section_header);
                tvSectionHeader.setTypeface(FontLoader.getFontBold());
            } else {
                ivAirlineLogo = (ImageView) convertView.findViewById(R.id.iv_airline_logo);
                tvText = (TextView) convertView.findViewById(R.id.tv_text);
                tvSectionHeader = (TextView) convertView.findViewById(R.id.tv_section_header);
            }
            AirlineAutoCompleterEntity item = getItem(position);
            // Builds the logo URL from the airline code and loads the image asynchronously into
            // this row's ImageView.
            Picasso.with(getContext().getApplicationContext())
                    .load(UrlBuilder.getAirlineLogoUrl(item.getAirlineCode()))
                    .into(ivAirlineLogo);
            tvText.setText(item.getAirlineName());
            tvText.setVisibility(View.VISIBLE);
            // This adapter never shows the section header; every row is a plain airline entry.
            tvSectionHeader.setVisibility(View.GONE);
            return convertView;
        }

        /**
         * Appends each item in order, then notifies the list once.
         */
        public void addAll(List<AirlineAutoCompleterEntity> list) {
            for (AirlineAutoCompleterEntity e : list) {
                add(e);
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Optional; with no callbacks set, picking a row only closes the picker.
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Requires the adapter and views to exist already. Replaces all rows with the fixed
     * popular-airlines list and always shows the list, never the no-results text.
     */
    private void showPopularAirlines() {
        adapter.clear();
        adapter.addAll(AirlineAutoCompleterEntity.POPULAR_AIRLINES);
        tvNoResultsFound.setVisibility(View.GONE);
        lvAutoCompleter.setVisibility(View.VISIBLE);
    }

    /**
     * Implemented by the host to receive the airline the user picked; it is called on the main
     * thread from the row click.
     */
    public interface Callbacks {

        void onResultSelected(AirlineAutoCompleterEntity selectedAirline);

    }

}
