/*
 * Shows a consent prompt for SMS usage with a checkbox and one button whose label follows the
 * checkbox. Pressing the button reports acceptance or refusal to the registered callbacks, records
 * an analytics event, and dismisses the dialog. A refusal also writes a count into the default
 * shared preferences. Tapping the terms text opens the privacy policy page in a viewer activity.
 */
package com.jalrono.mypnrlib.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.mypnrlib.R;

public class SmsUsageConsentDialogFragment extends DialogFragment {
    public static final String TAG = SmsUsageConsentDialogFragment.class.getSimpleName();

    private Callbacks callbacks;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialogfragment_sms_usage_consent, null);

        final CheckBox cbSmsConsent = (CheckBox) promptsView.findViewById(R.id.cb_sms_consent);
        final Button btnAccept = (Button) promptsView.findViewById(R.id.btn_accept);

        // Only changes the button label. The label the button shows before the first toggle comes
        // from the layout.
        cbSmsConsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnAccept.setText("Accept");
                } else {
                    btnAccept.setText("No, Thanks");
                }
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state at the moment of the click, not the label, decides between
                // accept and decline.
                if (cbSmsConsent.isChecked()) {
                    if (callbacks != null) {
                        callbacks.onAccept();
                    }
                    JalronoTracker.getInstance().trackSimpleEvent(getActivity(),
                            getActivity().getClass().getSimpleName(), "sms_usage_consent_accept");
                } else {
                    if (callbacks != null) {
                        callbacks.onDecline();
                    }
                    // Stores the value 3 under the display-count key. commit writes the preference
                    // synchronously before the dialog is dismissed.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt
                            ("KEY_PREF_SMS_USAGE_CONSENT_DIALOG_DISPLAY_COUNT",
                                    3).commit
                            ();
                    JalronoTracker.getInstance().trackSimpleEvent(getActivity(),
                            getActivity().getClass().getSimpleName(), "sms_usage_consent_decline");
                }
                dismiss();
            }
        });

        View tvTermsAndPrivacy = promptsView.findViewById(R.id.tv_terms_and_privacy);

//      Set an OnClickListener on the clickable text
        tvTermsAndPrivacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Opens the privacy policy page in whichever activity handles ACTION_VIEW for that
                // address.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/POLICY_ID"));
                startActivity(myIntent);

            }
        });
        // The inflated layout is the whole dialog content. It sets no title or standard buttons,
        // so the custom button above is the only way the dialog reports a choice.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(promptsView);

        return builder.create();
    }

    public interface Callbacks {
        void onAccept();

        void onDecline();
    }

    /**
     * May be left unset or set to null; the click handler then skips the callback but still tracks
     * the event and dismisses.
     */
    public void setCallbacks(Callbacks _callbacks) {
        callbacks = _callbacks;
    }
}
