/*
 * Shows a cover for one flight itinerary, built from a serialized trip stored in the fragment
 * arguments. onCreateView fills in the destination and date text, and onViewCreated sets up the
 * cancel button and starts a loader. On a background thread, the loader turns the arrival airport
 * code of the last onward segment into an entity id over HTTP. onLoadFinished then builds an image
 * URL from that id and has Picasso load it into the cover. When the image loads, a vibrant color
 * from its palette, or the theme's primary color, goes to the host through Callbacks, which the
 * host must register with setCallbacks.
 */
package com.jalrono.mypnrlib.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.common.UrlBuilder;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class FlightPnrDetailCoverFragment extends Fragment {

    /**
     * Bundle keys: KEY_TRIP is used in the fragment arguments, KEY_SEGMENT in the loader's
     * argument bundle, where it carries an airport code rather than a segment.
     */
    private static final String KEY_TRIP = "KEY_TRIP";
    private static final String KEY_SEGMENT = "KEY_SEGMENT";

    /**
     * onCreateLoader builds a loader only for this id and returns null for any other.
     */
    private static final int ID_LOADER_FLIGHT_DEST_IMAGE_UPDATE = 1;

    public static final String TAG = FlightPnrDetailCoverFragment.class.getSimpleName();
    public static final String CANONICAL_NAME = FlightPnrDetailCoverFragment.class.getCanonicalName();

    private ImageView ivCover;

    private Callbacks callbacks;

    /**
     * Every lifecycle method reads the trip back from these arguments, so the fragment must be
     * created here and not with the bare constructor.
     */
    public static FlightPnrDetailCoverFragment newInstance(FlightItinerary trip) {
        FlightPnrDetailCoverFragment fragment = new FlightPnrDetailCoverFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_TRIP, trip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlightItinerary trip = (FlightItinerary) getArguments().getSerializable(KEY_TRIP);

        View view = inflater.inflate(R.layout.pnr_fragment_flight_detail_cover, null);
        ivCover = (ImageView) view.findViewById(R.id.iv_cover);

        TextView tvDest = (TextView) view.findViewById(R.id.tv_flight_cover_image_dst);
        tvDest.setTypeface(FontLoader.getFontRegular());
        // The final onward segment is taken as the trip's destination. For example, with segments
        // A→B and B→C, size 2 gives index 1 and the text reads "Trip to C". An empty onward list
        // would make get(-1) throw, so at least one segment is required.
        FlightSegment lastSegment = trip.getOnwardSegments().get(trip.getOnwardSegments().size() - 1);
        tvDest.setText("Trip to " + lastSegment.getDestination());
        TextView tvDate = (TextView) view.findViewById(R.id.tv_flight_cover_image_date);
        tvDate.setText(trip.getJourneyDateStr());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FlightItinerary trip = (FlightItinerary) getArguments().getSerializable(KEY_TRIP);
        refresh(trip);
        Bundle arguments = new Bundle();
        FlightSegment lastSegment = trip.getOnwardSegments().get(trip.getOnwardSegments().size() - 1);
        arguments.putString(KEY_SEGMENT, lastSegment.getArriveAirportCode());
        // restartLoader discards any earlier loader with this id, so the current arrival code is
        // used. forceLoad is needed because an AsyncTaskLoader does not start loading on its own
        // unless onStartLoading is overridden, which the loader class does not do.
        getLoaderManager().restartLoader(ID_LOADER_FLIGHT_DEST_IMAGE_UPDATE, arguments, loaderCallbacks).forceLoad();
    }

    /**
     * Only trips whose creation source is IXIBOOK touch the cancel button; for any other source
     * its visibility stays as the layout defines it. getView() must be non-null here, so this may
     * only be called once the view exists. The click listener captures the trip passed in, not the
     * one in the arguments.
     */
    public void refresh(final FlightItinerary trip) {
        if (Itinerary.CreationSource.IXIBOOK == trip.getCreationSource()) {
            View btCancel = getView().findViewById(R.id.btn_cancel);
            if (!trip.isCanceled()) {
                btCancel.setVisibility(View.VISIBLE);
                btCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click made before setCallbacks is called does nothing.
                        if (callbacks != null) {
                            callbacks.onCancelClick(trip);
                        }
                    }
                });
            } else {
                btCancel.setVisibility(View.GONE);
            }
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    private LoaderManager.LoaderCallbacks<String> loaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {

        @Override
        public Loader<String> onCreateLoader(int i, Bundle bundle) {
            if (i == ID_LOADER_FLIGHT_DEST_IMAGE_UPDATE) {
                // The bundle is the one passed to restartLoader in onViewCreated, so KEY_SEGMENT
                // holds the arrival airport code.
                return new FlightDestImageUpdateLoader(getActivity(), bundle.getString(KEY_SEGMENT));
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String entityId) {
            // A null result from the loader, after any fetch or parse failure, takes the same
            // branch as an empty id.
            if (StringUtils.isNotEmpty(entityId)) {
                final ImageView coverImage = (ImageView) getView().findViewById(R.id.iv_cover);
                // For an id "abc", the URL is the network base URL followed by
                // "/node_image/t_medium/entityId/abc.jpg".
                String url = NetworkUtils.getBaseUrl() + "/node_image/t_medium/entityId/" + entityId + ".jpg";
                Log.i(TAG, url);
                Picasso.with(getActivity()).load(url).placeholder(R.drawable.destination_bg).into(coverImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The cast depends on the drawable that Picasso sets on success being a
                        // BitmapDrawable.
                        Bitmap bitmap = ((BitmapDrawable) coverImage.getDrawable()).getBitmap();
                        // Palette.generate runs synchronously, here on the main thread inside
                        // Picasso's success callback.
                        Palette palette = Palette.generate(bitmap);
                        // Fall back to the theme's primary color when no vibrant swatch is found
                        TypedValue primaryColor = new TypedValue();
                        // With resolveRefs true, data holds the resolved color int, which
                        // getVibrantColor returns when the palette has no vibrant swatch.
                        getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, primaryColor, true);
                        int defaultColor = palette.getVibrantColor(primaryColor.data);
                        if (callbacks != null) {
                            callbacks.onCoverImageLoaded(defaultColor);
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                // With no id, the bundled destination background is shown instead of a remote
                // image.
                Picasso.with(getActivity()).load(R.drawable.destination_bg).into(ivCover);
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    };

    /**
     * Being static, the loader holds only the context passed in and no reference to the fragment.
     */
    private static class FlightDestImageUpdateLoader extends AsyncTaskLoader<String> {

        private String airportCode;

        public FlightDestImageUpdateLoader(Context context, String airportCode) {
            super(context);
            this.airportCode = airportCode;
        }

        @Override
        public String loadInBackground() {
            String url = UrlBuilder.getAirportByCodeUrl(airportCode, "oid");
            try {
                // The response is expected in the form {"_id":{"$oid":"..."}}. Any exception from
                // the network call, the JSON parsing or a missing key is swallowed, and null is
                // returned.
                String result = HttpClient.getInstance().fetch(String.class, url);
                JSONObject jo = new JSONObject(result);
                JSONObject jsonObject = jo.getJSONObject("_id");
                return jsonObject.getString("$oid");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    /**
     * The host implements this to receive the cover's chosen color and cancel requests. Both
     * methods run on the main thread, from Picasso's callback or from a click listener.
     */
    public interface Callbacks {
        void onCoverImageLoaded(int primaryColor);

        void onCancelClick(FlightItinerary trip);
    }

}
