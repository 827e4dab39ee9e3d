package com.jalrono.lib.auth.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.jalrono.lib.auth.common.CredentialValidator;
import com.jalrono.lib.utils.RemoteConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks for a login SMS that contains the remote-config keyword, by default "Your jalrono code". It
 * takes the first URL and the first run of digits, and aborts the ordered broadcast only when
 * smsListener accepts them.
 */
public class LoginSMSReceiver extends BroadcastReceiver {

    private static String TAG = "LoginSMSReceiver";

    private static String smsKeyword;
    private static CredentialValidator smsListener;

    static {
        smsKeyword = RemoteConfig.getString("JALRONO_SMS_LOOKUP", "Your jalrono code");
        smsListener = null;
    }

    /**
     * The listener gets the pin and URL of each login SMS until it is set to null.
     */
    public static void setSmsListener(CredentialValidator listener) {
        smsListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "handling new sms message");
        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        SmsMessage[] msgs;

        Object[] pdus = (Object[]) extras.get("pdus");
        msgs = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }

        if (msgs.length <= 0) {
            return;
        }

        // Only the first PDU's body is checked, so a message split across PDUs is matched on its
        // first part only.
        String msg = msgs[0].getMessageBody();

        if (msg == null || smsKeyword == null || smsKeyword.length() <= 0
                || msg.indexOf(smsKeyword) < 0) {
            return ;
        }

        String pin = null, url = null;

        try {
            Pattern p = Pattern
                    .compile(
                            "((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])");
            Matcher m = p.matcher(msg);
            if (m.find()) {
                url = m.group(0);
            }
            // The first run of digits wins. For example, "Your jalrono code is 4821" gives "4821",
            // but digits in a URL that comes earlier in the text would be taken first.
            p = Pattern.compile("\\d+");
            m = p.matcher(msg);
            if (m.find()) {
                pin = m.group();
            }
            Log.i(TAG, "pin found: " + (pin != null));
        } catch (Exception e) {
            Log.e(TAG, "Error getting SMS code.");
            e.printStackTrace();
        }

        // Needs a pin or a URL, and a listener that validates them. Otherwise the SMS passes on to
        // other receivers.
        if (!(((pin != null && pin.matches("\\d+")) || url != null) && smsListener != null && smsListener
                .isValid(pin, url)))
            return;

        abortBroadcast();

    }

}
