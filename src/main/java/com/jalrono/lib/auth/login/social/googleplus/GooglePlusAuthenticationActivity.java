/*
 * Runs Google sign-in through a GoogleApiClient and hands the caller an OAuth access token in the
 * result intent. onCreate builds the client, onStart connects it and onStop disconnects it. A
 * failed connection is stored in connectionResult and, while shouldResolve is set, resolved
 * through a screen whose result returns to onActivityResult under request code 0 and triggers a
 * reconnect. Once connected, GetTokenTask fetches the token off the main thread and finishes the
 * activity with KEY_LOGGED_IN and KEY_ACCESS_TOKEN, or with KEY_LOGGED_IN false. Both of these
 * exits set RESULT_OK, so callers read the outcome from the extras.
 */
package com.jalrono.lib.auth.login.social.googleplus;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.auth.AuthResource;
import com.jalrono.lib.auth.IxiAuth;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GooglePlusAuthenticationActivity extends Activity implements
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = GooglePlusAuthenticationActivity.class.getSimpleName();

    private GoogleApiClient googleApiClient;
    /**
     * True while a resolution screen is showing; it stops later failures from replacing
     * connectionResult or starting a second resolution.
     */
    private boolean isResolving;
    /**
     * Set by a sign-in click, and cleared on connection or on a non-OK resolution result;
     * onConnectionFailed starts a resolution only while it is set.
     */
    private boolean shouldResolve;

    private Button signInButton;
    /**
     * Makes the simulated sign-in click happen once per activity instance, on the first failure
     * that has a resolution.
     */
    private boolean autoSignInAttempted;

    /**
     * Latest failure stored for resolveConnectionFailure to act on.
     */
    private ConnectionResult connectionResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AuthResource.Layout.auth_activity_google_plus_authentication);

        ImageView iv_background_image = (ImageView) findViewById(AuthResource.Id.iv_background_image);
        // The value is handed to Picasso as the image location, and nothing is loaded when it is
        // null.
        if (IxiAuth.getInstance().getUserNumericId() != null) {
            Picasso.with(this).load(IxiAuth.getInstance().getUserNumericId()).into(iv_background_image);
        }

        signInButton = (Button) findViewById(AuthResource.Id.btn_sign_in);
        signInButton.setOnClickListener(this);

        // These scopes match the ones joined into the token request in fetchToken.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(new Scope("https://www.googleapis.com/auth/userinfo.email"))
                .build();

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Without a resolution the error dialog finishes the activity on dismiss without calling
        // setResult, so the caller gets the default RESULT_CANCELED.
        if (!result.hasResolution()) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
            return;
        }

        // Failures that arrive while a resolution is in flight are dropped, so the screen already
        // showing is not replaced.
        if (!isResolving) {
            connectionResult = result;

            if (shouldResolve) {
                resolveConnectionFailure();
            }
        }

        // On the first failure shouldResolve is still false, so nothing is resolved above; the
        // click then runs startSignIn, which sets shouldResolve and resolves the result just
        // stored, starting sign-in without a tap.
        if (!autoSignInAttempted) {
            autoSignInAttempted = true;
            signInButton.performClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is shared by the resolution and the error dialog, and any other code is
        // ignored.
        if (requestCode != 0) {
            return;
        }

        // Any non-OK result stops automatic resolution. Only RESULT_CANCELED also finishes as not
        // logged in; other codes fall through to a plain reconnect.
        if (resultCode != RESULT_OK) {
            shouldResolve = false;
        }

        if (resultCode == RESULT_CANCELED) {
            returnNotLoggedIn();
        }

        // Cleared before reconnecting so that the next failure can be stored and resolved again.
        isResolving = false;

        // After an OK result the reconnect picks up the account the user resolved.
        if (!googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }


    /**
     * Reports "not logged in" as RESULT_OK with KEY_LOGGED_IN false. Calling
     * overridePendingTransition(0, 0) after finish drops the exit animation.
     */
    private void returnNotLoggedIn() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("KEY_LOGGED_IN", false);
        setResult(RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Cleared so that a later failure, for example after reconnecting, does not open a
        // resolution screen by itself.
        shouldResolve = false;
        new GetTokenTask().execute();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A reconnect is requested, but the activity then finishes as not logged in.
        googleApiClient.connect();
        returnNotLoggedIn();
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onClick(View view) {
        startSignIn();
    }

    private void startSignIn() {
        // A click while the client is still connecting does nothing, and the connection callbacks
        // decide what happens next.
        if (!googleApiClient.isConnecting()) {
            shouldResolve = true;
            resolveConnectionFailure();
        }
    }

    /**
     * A resolution starts only when a failure was stored and has one. If its intent cannot be sent,
     * the flag is cleared and the client reconnects to get a fresh result.
     */
    private void resolveConnectionFailure() {
        if (connectionResult != null && connectionResult.hasResolution()) {
            try {
                isResolving = true;
                connectionResult.startResolutionForResult(this, 0);
            } catch (IntentSender.SendIntentException e) {
                isResolving = false;
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void onBackPressed() {
        returnNotLoggedIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * As an inner class, the task reads the activity's googleApiClient and finishes the activity
     * itself, so it must run while the activity is alive.
     */
    public final class GetTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(String token) {
            deliverToken(token);
        }

        protected String fetchToken(Void... voids) {
            List<String> scopes = Arrays.asList(
                    "https://www.googleapis.com/auth/plus.login",
                    "https://www.googleapis.com/auth/userinfo.email");

            String token = null;
            try {
                // getToken blocks, which is why this runs in doInBackground. If the tracker push
                // after it throws, the last catch handles it and the token already set is still
                // returned.
                token = GoogleAuthUtil.getToken(getApplicationContext(), Plus.AccountApi.getAccountName(googleApiClient), "oauth2:" + TextUtils.join(" ", scopes));
                JalronoTracker.getInstance().pushGooglePlusPerson(Plus.PeopleApi.getCurrentPerson(googleApiClient));
            } catch (IOException transientEx) {
                // no token is returned on network or server errors
            } catch (UserRecoverableAuthException e) {
                // A failure that needs user consent is not shown here; the null leads deliverToken
                // to report not logged in.
                token = null;
            } catch (GoogleAuthException authEx) {
                // no token is returned when authorization fails
            } catch (Exception e) {
                e.printStackTrace();
            }
            return token;
        }

        /**
         * Returns the token to the caller, or reports not logged in when no token was obtained.
         */
        protected void deliverToken(String token) {
            if (token != null) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("KEY_LOGGED_IN", true);
                resultIntent.putExtra("KEY_ACCESS_TOKEN", token);
                setResult(RESULT_OK, resultIntent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                returnNotLoggedIn();
            }
        }
    }
}
