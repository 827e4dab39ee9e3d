/*
 * Binds TrainPax entries to passenger_info rows that show the name, current status and seat.
 * getView reuses the recycled row it is given or inflates a new one, then colours both the status
 * text and the seat text through PNRStatusEnum.getStatusColor.
 */
package com.jalrono.mypnrlib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.PNRStatusEnum;
import com.jalrono.mypnrlib.model.train.TrainPax;

import java.util.List;

public class TrainPaxListAdapter extends ArrayAdapter<TrainPax> {
    private Activity context = null;
    /**
     * This is the same list handed to the ArrayAdapter superclass, so the positions getView
     * receives index into it directly.
     */
    private List<TrainPax> passengers;

    // Constructor
    public TrainPaxListAdapter(Activity context, int textViewResourceId,
                               List<TrainPax> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.passengers = objects;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.passenger_info, null);
        }

        // A null entry leaves the row untouched, so a recycled row can keep an earlier passenger's
        // texts and colours.
        TrainPax pax = passengers.get(position);
        if (pax != null) {
            TextView title = (TextView) row.findViewById(R.id.passenger_name);
            title.setText(pax.getName());

            TextView currentStatus = (TextView) row
                    .findViewById(R.id.passenger_current_status);
            currentStatus.setText(pax.getStatus());
            // getStatusColor maps the status text to a colour resource id, which getColor then
            // resolves to an actual colour.
            currentStatus.setTextColor(getContext().getResources().getColor(
                    PNRStatusEnum.getStatusColor(pax.getStatus())));


            TextView bookingStatus = (TextView) row
                    .findViewById(R.id.passenger_booking_status);
            // The view named booking status shows the seat value and is coloured by passing that
            // seat string to the same status-colour lookup.
            bookingStatus.setText(pax.getSeat());
            bookingStatus.setTextColor(getContext().getResources().getColor(
                    PNRStatusEnum.getStatusColor(pax.getSeat())));
        }
        return row;
    }
}
