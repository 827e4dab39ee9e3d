/*
 * Checks that a DatePickerDialog given only a start date three days ahead returns that day when
 * done is tapped straight away.
 */
package com.jalrono.mypnrlib.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.jalrono.mypnrlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** The date picker dialog: its range and preselected date come from the arguments. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogTest {

    @Test
    public void aRangeStartingAfterTodayPreselectsItsFirstDay() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 3);
        Bundle arguments = new Bundle();
        // Only the start is passed; there is no end or preselected date, so the dialog has to
        // choose the range's first day by itself.
        arguments.putSerializable(DatePickerDialog.DATE_START_KEY, start.getTime());
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.setArguments(arguments);
        // A one-element array lets the anonymous listener hand the date back to the test.
        final Date[] selected = new Date[1];
        dialog.setOnDateSelectedListener(new DatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                selected[0] = date;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "date");
        // Idling runs the fragment transaction, so getView below is not null.
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getView().findViewById(R.id.done_button).performClick();
        Calendar done = Calendar.getInstance();
        done.setTime(selected[0]);
        // Only year and day of year are compared, since the time of day in the returned date need
        // not match start.
        assertEquals(start.get(Calendar.YEAR), done.get(Calendar.YEAR));
        assertEquals(start.get(Calendar.DAY_OF_YEAR), done.get(Calendar.DAY_OF_YEAR));
    }
}
