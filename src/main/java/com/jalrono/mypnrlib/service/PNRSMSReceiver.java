/*
 * Turns incoming SMS broadcasts into a list of trip messages and hands them to SMSParsingService
 * for parsing. Each PDU in the "pdus" extra is decoded into an SmsMessage and kept only when
 * SMSParser accepts its body as a trip SMS, wrapped with its timestamp and sender. If at least one
 * message is kept, the static lock is taken and the service is started with
 * ACTION_PARSE_NEW_MESSAGES and the list as an extra.
 */
package com.jalrono.mypnrlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.http.SMSParser;
import com.jalrono.mypnrlib.model.TripSMS;
import com.jalrono.mypnrlib.util.SyncUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The broadcast receiver which listens to the incoming SMSes.
 */
public class PNRSMSReceiver extends BroadcastReceiver {

    public static final String TAG = PNRSMSReceiver.class.getSimpleName();

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        // Nothing is read from the intent unless SMS parsing is available and SyncUtils reports
        // that syncing is required; otherwise the broadcast is dropped.
        if (!MyPNR.getInstance().isSmsParsingAvailable() || !SyncUtils.isSyncingRequired(context)) {
            return;
        }

        List<TripSMS> messages = new ArrayList<TripSMS>();

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");

            if (pdus != null) {
                // extract sms messages from pdus
                for (int smsCount = 0; smsCount < pdus.length; ++smsCount) {
                    // Each PDU is decoded in its own try block, so a PDU that fails to decode or
                    // parse is skipped without losing the others.
                    try {
                        SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[smsCount]);
                        if (SMSParser.isTripSMS(smsMessage.getMessageBody())) {
                            messages.add(new TripSMS(smsMessage.getMessageBody(),
                                    new Date(smsMessage.getTimestampMillis()), smsMessage.getOriginatingAddress()));
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }

                // if there are new sms's, handle them
                if (!messages.isEmpty()) {
                    WakefulIntentService.acquireStaticLock(context);
                    Intent serviceIntent = new Intent(context, SMSParsingService.class);
                    serviceIntent.setAction(SMSParsingService.ACTION_PARSE_NEW_MESSAGES);
                    // The cast holds because messages was created as an ArrayList, and a
                    // serializable list is what the service reads back from KEY_TRIP_SMS_LIST.
                    serviceIntent.putExtra(SMSParsingService.KEY_TRIP_SMS_LIST, (ArrayList<TripSMS>) messages);
                    context.startService(serviceIntent);
                }
            }
        }
    }
}
