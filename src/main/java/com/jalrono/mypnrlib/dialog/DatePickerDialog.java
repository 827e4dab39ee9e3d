/*
 * Shows a calendar picker whose date range, preselected date and allowed weekdays are read from
 * the arguments Bundle. Any missing values get defaults: today through six months ahead, and all
 * seven weekdays. A filter passed to the picker blocks days whose weekday is not in the allowed
 * list. The Done button passes the chosen date to the registered listener, if there is one, and
 * always dismisses the dialog.
 */
package com.jalrono.mypnrlib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrono.mypnrlib.R;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Date picker dialog. Its range, preselected date and allowed weekdays come from the arguments
 * Bundle; the weekdays may also be given through the setters.
 */
public class DatePickerDialog extends DialogFragment {

    /**
     * Argument keys shared with callers. Dates go in as Serializable Date values and weekdays as
     * an Integer ArrayList of Calendar day constants.
     */
    public static String SELECTABLE_KEY = "SELECTABLE_KEY";
    public static String DATE_START_KEY = "DATE_INI_KEY";
    public static String DATE_END_KEY = "DATE_END_KEY";
    public static String DATE_SELECTED_KEY = "DATE_SELECTED_KEY";

    private List<Integer> selectableDaysOfWeek = new ArrayList<>();

    private OnDateSelectedListener mListener;

    private View parentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_datepicker, container);

        // This is the default end of the range, computed from the current time when the view is
        // built.
        Calendar sixMonthsAhead = Calendar.getInstance();
        sixMonthsAhead.add(Calendar.MONTH, 6);

        Date today = new Date();
        final CalendarPickerView calendar = (CalendarPickerView) v.findViewById(R.id.calendar_view);

        // Arguments must be set before the view is created, because the Bundle is read below
        // without a null check.
        Bundle params = getArguments();

        List<Integer> daysOfWeek = params.getIntegerArrayList(SELECTABLE_KEY);
        // Without a list in the arguments, the days given through the setters apply
        if (daysOfWeek == null && selectableDaysOfWeek != null && !selectableDaysOfWeek.isEmpty()) {
            daysOfWeek = selectableDaysOfWeek;
        }
        // Without an explicit list every day of the week is selectable
        if (daysOfWeek == null) {
            daysOfWeek = new ArrayList<>();
            daysOfWeek.add(Calendar.SUNDAY);
            daysOfWeek.add(Calendar.MONDAY);
            daysOfWeek.add(Calendar.TUESDAY);
            daysOfWeek.add(Calendar.WEDNESDAY);
            daysOfWeek.add(Calendar.THURSDAY);
            daysOfWeek.add(Calendar.FRIDAY);
            daysOfWeek.add(Calendar.SATURDAY);
        }
        Date startDay = (Date) params.getSerializable(DATE_START_KEY);
        Date endDay = (Date) params.getSerializable(DATE_END_KEY);
        Date selectedDay = (Date) params.getSerializable(DATE_SELECTED_KEY);

        // Missing dates default to a range from today to six months ahead, with today selected, or
        // the start day when the range starts later. CalendarPickerView requires the selected date
        // to fall inside the range.
        selectedDay = selectedDay == null ? (startDay != null && startDay.after(today) ? startDay : today) : selectedDay;
        // Start and end are defaulted only after the selected day is chosen, because that choice
        // must test whether a start date was actually given. For example, with only a start one
        // week ahead, the selected day becomes that start and the end becomes six months from now.
        startDay = startDay == null ? today : startDay;
        endDay = endDay == null ? sixMonthsAhead.getTime() : endDay;

        // This is a final copy so the anonymous filter below can capture it.
        final List<Integer> selectablesDaysOfWeek = daysOfWeek;

        // Within the range, a day can be picked only if its weekday is in the list. Restricting
        // the list to Calendar.MONDAY leaves only Mondays selectable.
        calendar.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {

            @Override
            public boolean isDateSelectable(Date date) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                return (selectablesDaysOfWeek.contains(cal.get(Calendar.DAY_OF_WEEK)));
            }
        });

        // The calendar uses the locale from the current resource configuration for month and
        // weekday labels.
        calendar.init(startDay, endDay, getResources().getConfiguration().locale).withSelectedDate(selectedDay);

        View btDone = v.findViewById(R.id.done_button);

        // Dismisses the dialog whether or not a listener is set. The listener gets whatever date
        // the picker currently holds.
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onDateSelected(calendar.getSelectedDate());
                }
                dismiss();
            }
        });

        getDialog().setTitle(R.string.select_date);

        return v;
    }

    public List<Integer> getSelectableDaysOfWeek() {
        return selectableDaysOfWeek;
    }

    /**
     * The list is stored as given, not copied. It is used only when the arguments lack
     * SELECTABLE_KEY and the list is non-empty, so an empty or null list falls back to all
     * weekdays.
     */
    public void setSelectableDaysOfWeek(List<Integer> selectableDaysOfWeek) {
        this.selectableDaysOfWeek = selectableDaysOfWeek;
    }

    /**
     * If the list was set to null, a new list is created first, so adding never fails on a missing
     * list.
     */
    public void addSelectableDaysOfWeek(Integer dayOfWeek) {
        if(this.selectableDaysOfWeek != null) {
            this.selectableDaysOfWeek.add(dayOfWeek);
        } else {
            this.selectableDaysOfWeek = new ArrayList<>();
            this.selectableDaysOfWeek.add(dayOfWeek);
        }
    }

    public interface OnDateSelectedListener {
        public void onDateSelected(Date date);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.mListener = listener;
    }

}
