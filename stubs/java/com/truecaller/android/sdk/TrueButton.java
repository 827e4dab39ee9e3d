// Stand-in for TrueCaller's sign-in button (the TrueCaller SDK is not served): a plain button that
// asks its TrueClient for the profile when pressed.
package com.truecaller.android.sdk;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class TrueButton extends Button {

    public TrueButton(Context context) {
        super(context);
        setText("Truecaller");
    }

    public void setTrueClient(final TrueClient trueClient) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trueClient.requestProfile();
            }
        });
    }
}
