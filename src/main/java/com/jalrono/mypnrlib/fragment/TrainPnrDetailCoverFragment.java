/*
 * Displays the cover of a train trip: a destination title, the scheduled boarding date and a
 * button that hands off to a separate train app. newInstance passes the itinerary as a serialized
 * argument. onViewCreated reads it once onCreateView has inflated the layout, then setUpCoverData
 * fills the views. The button opens the train app on the trip's train number when that package is
 * installed, and its store listing otherwise.
 */
package com.jalrono.mypnrlib.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.components.calendar.BlankFragment;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

/**
 * A simple {@link Fragment} subclass. Use the {@link TrainPnrDetailCoverFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
public class TrainPnrDetailCoverFragment extends BlankFragment {

  private static final String TAG = TrainPnrDetailCoverFragment.class.getSimpleName();
  public static final String CANONICAL_NAME = TrainPnrDetailCoverFragment.class.getCanonicalName();
  private static final String KEY_TRAIN_ITINERARY = "KEY_TRAIN_ITINERARY";

  public static TrainPnrDetailCoverFragment newInstance(TrainItinerary itinerary) {
    TrainPnrDetailCoverFragment fragment = new TrainPnrDetailCoverFragment();
    Bundle args = new Bundle();
    args.putSerializable(KEY_TRAIN_ITINERARY, itinerary);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.pnr_fragment_cover_train_detail, container, false);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    TrainItinerary itinerary = (TrainItinerary) getArguments().getSerializable(KEY_TRAIN_ITINERARY);
    setUpCoverData(view, itinerary);
  }

  private void setUpCoverData(final View view, final TrainItinerary trip) {
    TextView orgDestCode = (TextView) view.findViewById(R.id.orgDestCode);
    orgDestCode.setTypeface(FontLoader.getFontRegular());
    // The title falls back in order to the embark city, then the deboarding station name, then the
    // deboarding station code.
    if (trip.getTrainEmbarkCity() != null) {
      orgDestCode.setText(getResources().getString(R.string.trip_to) + " " + trip.getTrainEmbarkCity());
    } else {
      if (trip.getDeboardingStationName() != null) {
        orgDestCode.setText(getResources().getString(R.string.trip_to) + " " + trip.getDeboardingStationName());
      } else {
        orgDestCode.setText(getResources().getString(R.string.trip_to) + " " + trip.getDeboardingStationCode());
      }
    }

    TextView tripDate = (TextView) view.findViewById(R.id.train_trip_date);
    tripDate.setTypeface(FontLoader.getFontRegular());
    // Formats the date in the Asia/Kolkata zone as day name, day, month abbreviation and two-digit
    // year. The view is left unset when there is no scheduled board time.
    if (trip.getScheduledBoardTime() != null) {
      tripDate.setText(DateUtils.formatDate(trip.getScheduledBoardTime(), "EEE, d MMM yy", "Asia/Kolkata"));
    }

    Button buttonTrainApp = (Button) view.findViewById(R.id.button_train_app);
    buttonTrainApp.setTypeface(FontLoader.getFontRegular());
    buttonTrainApp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (AppInfo.isPackageInstalled(getActivity(), "com.jalrono.train.ixitrain")) {
          trainMoreInfo(trip);
          JalronoTracker.getInstance().trackSimpleEvent(getActivity(), this.getClass().getSimpleName(), "Train Info");
        } else {
          // Opening the store URL fails when no app handles market links; that failure is logged
          // to Crashlytics instead of propagating.
          try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + "com.jalrono.train.ixitrain")));
          } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
          }
        }
      }
    });
  }

  /**
   * Checks for the package again itself, so it also works when called from outside the button.
   * Analytics errors are swallowed, so tracking cannot stop the launch.
   */
  public void trainMoreInfo(TrainItinerary itinerary) {
    if (AppInfo.isPackageInstalled(getActivity(), "com.jalrono.train.ixitrain")) {
      //track event
      try {
        JalronoTracker.getInstance().trackEvent(getActivity(), this.getClass().getSimpleName(), "train_app_more_info", "trainNumber", itinerary.getTrainNumber());
      } catch (Exception e) {
      }

      // First tries the app's named action with the train number as an extra. If starting it
      // throws for any reason, it falls back to the package's plain launch intent, which carries
      // no train number.
      try {
        Intent intent = new Intent("com.jalrono.train.ixitrain.TrainNameOrNumberActivity");
        intent.putExtra("trainNumber", itinerary.getTrainNumber());
        startActivity(intent);
      } catch (Exception e) {
        startActivity(getActivity().getPackageManager().getLaunchIntentForPackage("com.jalrono.train.ixitrain"));
      }
    } else {
      // Reached only when the package is absent; it opens the package's store listing.
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + "com.jalrono.train.ixitrain")));
    }
  }

}
