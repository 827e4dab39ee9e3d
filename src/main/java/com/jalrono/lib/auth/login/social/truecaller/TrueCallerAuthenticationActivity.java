/*
 * Runs Truecaller profile sharing with no visible UI and returns the profile to the caller.
 * onCreate wires a TrueButton to a TrueClient, clicks it at once and hides it. The SDK then calls
 * onSuccesProfileShared, which finishes with RESULT_OK and KEY_TRUE_CALLER_PROFILE, or
 * onFailureProfileShared, which finishes with RESULT_CANCELED.
 */
package com.jalrono.lib.auth.login.social.truecaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.truecaller.android.sdk.ITrueCallback;
import com.truecaller.android.sdk.TrueButton;
import com.truecaller.android.sdk.TrueClient;
import com.truecaller.android.sdk.TrueError;
import com.truecaller.android.sdk.TrueProfile;

public class TrueCallerAuthenticationActivity extends Activity implements ITrueCallback {

    private TrueButton trueButton;
    private TrueClient trueCallerClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trueButton = new TrueButton(this);
        trueCallerClient = new TrueClient(this, this);
        trueButton.setTrueClient(trueCallerClient);
        setContentView(trueButton);

        // The click needs the client attached and the button set as content first; hiding it
        // afterwards keeps the screen blank.
        trueButton.performClick();
        trueButton.setVisibility(View.GONE);
    }

     @Override
    public void onSuccesProfileShared(TrueProfile trueProfile) {
        Intent intent = new Intent();
        intent.putExtra( "KEY_TRUE_CALLER_PROFILE", trueProfile );
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onFailureProfileShared(TrueError trueError) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The client gets first refusal on every result, and super handles it only when there is
        // no client or the client did not consume it.
        if (trueCallerClient == null || !trueCallerClient.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
