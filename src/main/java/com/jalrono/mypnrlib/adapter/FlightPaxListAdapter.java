/*
 * Binds a list of FlightPax to list rows, showing each passenger's name in the regular font.
 * getView reuses the recycled row it is given and inflates passenger_row only when there is none.
 */
package com.jalrono.mypnrlib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrono.lib.utils.FontLoader;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.flight.FlightPax;

import java.util.List;

public class FlightPaxListAdapter extends ArrayAdapter<FlightPax> {
    private Activity context = null;
    /**
     * This is the same list handed to the ArrayAdapter superclass, so the positions getView
     * receives index into it directly.
     */
    private List<FlightPax> passengers;

    // Constructor
    public FlightPaxListAdapter(Activity context, int textViewResourceId,
                                List<FlightPax> objects) {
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
            // Inflated without a parent, so the row root's layout params from XML are not applied.
            row = inflater.inflate(R.layout.passenger_row, null);
        }

        FlightPax pax = passengers.get(position);
        // A null entry leaves the row as it was, so a recycled row can keep showing an earlier
        // passenger's name.
        if (pax != null) {
            TextView title = (TextView) row.findViewById(R.id.eticket_passenger_name);
            title.setText(pax.getName());
            title.setTypeface(FontLoader.getFontRegular());
        }

        return row;
    }

}
