/*
 * Footer for a train trip detail screen that reveals up to two actions, coach position and running
 * status, depending on the itinerary passed through newInstance. Clicks are forwarded to the
 * Callbacks receiver, which is set only through setCallbacks; with none set, clicks do nothing.
 */
package com.jalrono.mypnrlib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

public class TrainPnrDetailFooterFragment extends Fragment {

  public static final String TAG = TrainPnrDetailFooterFragment.class.getSimpleName();

  public static final String CANONICAL_NAME = TrainPnrDetailFooterFragment.class.getCanonicalName();

  public static final String KEY_ITINERARY = "KEY_ITINERARY";

  private Callbacks callbacks;

  public static TrainPnrDetailFooterFragment newInstance(TrainItinerary itinerary) {
    TrainPnrDetailFooterFragment f = new TrainPnrDetailFooterFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(KEY_ITINERARY, itinerary);
    f.setArguments(bundle);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.pnr_fragment_train_detail_footer, null);
    final TrainItinerary itinerary = (TrainItinerary) getArguments().getSerializable(KEY_ITINERARY);
    // The coach position entry is made visible and clickable only when the itinerary has coach
    // position data.
    if (itinerary.isCoachPositionDataAvailable()) {
      v.findViewById(R.id.fl_coach_position).setVisibility(View.VISIBLE);
      v.findViewById(R.id.fl_coach_position).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (callbacks != null) {
            callbacks.onCoachPositionClicked(itinerary);
          }
        }
      });
    }

    // Running status shows for an active trip whose updated boarding time is at most 48 hours
    // ahead: 48*60*60*1000 = 172,800,000 ms, which fits in an int. A boarding time already past
    // gives a negative difference and also qualifies.
    if (itinerary.isActive() && (itinerary.getUpdatedBoardTime().getTime() - System.currentTimeMillis() <= 48*60*60*1000)) {
      v.findViewById(R.id.fl_running_status).setVisibility(View.VISIBLE);
      v.findViewById(R.id.fl_running_status).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (callbacks != null) {
            callbacks.onRunningStatusClicked(itinerary);
          }
        }
      });
    }
    return v;
  }

  /**
   * Must be called to receive clicks; unlike the flight form, this fragment does no host lookup.
   */
  public void setCallbacks(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  public interface Callbacks {

    void onCoachPositionClicked(TrainItinerary itinerary);

    void onRunningStatusClicked(TrainItinerary itinerary);
  }
}
