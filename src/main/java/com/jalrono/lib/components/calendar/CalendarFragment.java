/*
 * Carries its title and dates in the arguments bundle and reads them in onCreateView to set the
 * title and initialise the picker. A tap calls the listener and then pops the back stack. The
 * listener lives only in a field, so a fragment recreated by the framework pops on a pick without
 * telling anyone until setListener is called again.
 */
package com.jalrono.lib.components.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrono.lib.components.R;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

/**
 * Full-screen date picker over times-square's CalendarPickerView. Callers lay it over
 * android.R.id.content on the back stack under CANONICAL_NAME; a pick goes to the listener and
 * pops the picker.
 */
public class CalendarFragment extends Fragment {

    public static final String CANONICAL_NAME = CalendarFragment.class.getCanonicalName();

    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_START_DATE = "KEY_START_DATE";
    private static final String KEY_END_DATE = "KEY_END_DATE";
    private static final String KEY_SELECTED_DATE = "KEY_SELECTED_DATE";

    private OnDateSelectedListener listener;

    /**
     * Dates from today until the same day next year.
     */
    public static CalendarFragment newInstanceForNextYear(String title, Date selectedDate) {
        // Both ends carry the current time of day, so the range runs from now until this moment
        // one year on.
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 1);
        return newInstance(title, new Date(), endDate.getTime(), selectedDate);
    }

    /**
     * The selected date must fall between startDate and endDate.
     */
    public static CalendarFragment newInstance(String title, Date startDate, Date endDate, Date selectedDate) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putSerializable(KEY_START_DATE, startDate);
        args.putSerializable(KEY_END_DATE, endDate);
        // Dates travel as Serializable so they survive the fragment being recreated from its
        // arguments.
        args.putSerializable(KEY_SELECTED_DATE, selectedDate);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cmp_fragment_calendar, container, false);
        // Arguments are required: a fragment not made by newInstance has none and fails here.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.tv_title)).setText(args.getString(KEY_TITLE));

        CalendarPickerView calendar = (CalendarPickerView) view.findViewById(R.id.calendar_view);
        calendar.init((Date) args.getSerializable(KEY_START_DATE), (Date) args.getSerializable(KEY_END_DATE))
                .withSelectedDate((Date) args.getSerializable(KEY_SELECTED_DATE));
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                if (listener != null) {
                    listener.onDateSelected(date);
                }
                // Pops the top back-stack entry, which is the picker only when it was the last one
                // added.
                getFragmentManager().popBackStack();
            }

            @Override
            public void onDateUnselected(Date date) {
            }
        });
        return view;
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }
}
