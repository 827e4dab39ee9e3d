/*
 * Asks the user to agree to SMS use. A checkbox switches the single button's label between
 * accepting and declining. A click on that button reports the choice to the host through Callbacks
 * and logs a matching analytics event. Tapping the terms-and-privacy text opens the privacy-policy
 * page in a browser. The host must call setCallbacks to receive the choice; without it only the
 * analytics event is sent.
 */
package com.jalrono.mypnrlib.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.mypnrlib.R;

public class SmsUsageConsentFragment extends Fragment {

    public static final String TAG = SmsUsageConsentFragment.class.getSimpleName();
    public static final String CANONICAL_NAME = SmsUsageConsentFragment.class.getCanonicalName();

    private Callbacks callbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_usage_consent, null);

        // Declared final so the listeners below can capture them.
        final Button btnAccept = (Button) view.findViewById(R.id.btn_accept);
        btnAccept.setTypeface(FontLoader.getFontRegular());
        final CheckBox cbSmsConsent = (CheckBox) view.findViewById(R.id.cb_sms_consent);
        cbSmsConsent.setTypeface(FontLoader.getFontRegular());

        // The label only mirrors the checkbox after its first change; until then it is whatever
        // the layout sets.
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
                // The outcome is read from the checkbox state at click time, not from the button
                // label.
                if (cbSmsConsent.isChecked()) {
                    if (callbacks != null) {
                        callbacks.onAccept();
                    }
                    JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(), "sms_usage_consent_accept");
                } else {
                    if (callbacks != null) {
                        callbacks.onDecline();
                    }
                    JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(), "sms_usage_consent_decline");
                }
            }
        });

        // The variable is reused: the first lookup only gives the summary text its font, and the
        // second points it at the terms-and-privacy text.
        TextView tvTermsAndPrivacy = (TextView) view.findViewById(R.id.tv_consent_summary);
        tvTermsAndPrivacy.setTypeface(FontLoader.getFontRegular());

        tvTermsAndPrivacy = (TextView) view.findViewById(R.id.tv_terms_and_privacy);
        tvTermsAndPrivacy.setTypeface(FontLoader.getFontRegular());
        tvTermsAndPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID"));
                // ACTION_VIEW hands the URL to whichever installed app handles web links.
                startActivity(intent);
            }
        });

        return view;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }


    /**
     * Each click on the button calls exactly one of these, and repeated clicks call them again.
     */
    public interface Callbacks {
        void onAccept();

        void onDecline();
    }

}
