/*
 * Turns raw SMS into itineraries in two passes. getTripSMSes filters inbox rows down to messages
 * that mention a PNR. parseSMSes then asks the provider for each sender to match and parse them.
 * Failures are handled per message, so an exception from one SMS does not stop the rest of the
 * batch.
 */
package com.jalrono.mypnrlib.http;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.jalrono.mypnrlib.model.Provider;
import com.jalrono.mypnrlib.model.ProviderFactory;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.TripSMS;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Picks booking SMS out of the inbox or a broadcast and turns them into itineraries through the
 * provider that matches each sender.
 */
public class SMSParser {

    public static final String TAG = SMSParser.class.getSimpleName();

    /**
     * A cheap test run before any provider pattern: a booking SMS names its PNR.
     */
    public static boolean isTripSMS(String text) {
        // Locale.ENGLISH keeps the upper-casing the same on every device locale. "Your pnr is" and
        // "PNR:" both pass, as does any text that merely contains those three letters.
        return text != null && text.toUpperCase(Locale.ENGLISH).contains("PNR");
    }

    /**
     * Reads the inbox rows (body, address, date) and keeps the trip SMS. The cursor is closed.
     */
    public static List<TripSMS> getTripSMSes(Cursor cursor) {
        List<TripSMS> tripSMSes = new ArrayList<TripSMS>();
        try {
            // getColumnIndex returns -1 for a missing column, so the cursor must come from a query
            // that selected body, address and date.
            int bodyIndex = cursor.getColumnIndex("body");
            int addressIndex = cursor.getColumnIndex("address");
            int dateIndex = cursor.getColumnIndex("date");
            while (cursor.moveToNext()) {
                String body = cursor.getString(bodyIndex);
                if (isTripSMS(body)) {
                    // The date column is read as epoch milliseconds for the Date.
                    tripSMSes.add(new TripSMS(body, new Date(cursor.getLong(dateIndex)), cursor.getString(addressIndex)));
                }
            }
        } finally {
            // The cursor is closed even when reading throws, so callers must not use it again
            // after this call.
            cursor.close();
        }
        return tripSMSes;
    }

    /**
     * Returns the itineraries in SMS order. An SMS that no provider parses, or whose parsing
     * throws, adds nothing; the caller finds those by their PNR and retries them.
     */
    public static List<TravelItinerary> parseSMSes(Context context, List<TripSMS> smses) {
        List<TravelItinerary> itineraries = new ArrayList<TravelItinerary>();
        if (smses == null) {
            return itineraries;
        }
        for (TripSMS sms : smses) {
            try {
                // The provider is chosen by sender only. A null result means no provider is known
                // for that sender, and the SMS is skipped.
                Provider<? extends TravelItinerary> provider = ProviderFactory.getProviderByFrom(context, sms.getSmsSender());
                if (provider != null && provider.matchesMessage(sms.getSms())) {
                    // One SMS can yield several itineraries, hence addAll. The SMS time is passed
                    // as epoch milliseconds.
                    itineraries.addAll(provider.parseSMS(sms.getSms(), sms.getSmsSender(), sms.getSmsTime().getTime()));
                }
            } catch (Exception e) {
                Log.e(TAG, "SMS from " + sms.getSmsSender() + " not parsed", e);
            }
        }
        return itineraries;
    }
}
