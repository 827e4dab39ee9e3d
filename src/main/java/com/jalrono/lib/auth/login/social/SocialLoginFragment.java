/*
 * onCreateView wires the two sign-in buttons, each click starts that provider's activity for a
 * result, and onActivityResult hands the returned token to a TokenExchangeTask, which posts it off
 * the main thread and then saves or rejects the answer on the main thread. The SMS listener is
 * registered in onCreate and cleared in onDestroy, so LoginSMSReceiver reaches it only while this
 * fragment exists.
 */
package com.jalrono.lib.auth.login.social;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrono.lib.auth.AuthResource;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthResponse;
import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.CredentialValidator;
import com.jalrono.lib.auth.common.LoginUrl;
import com.jalrono.lib.auth.login.LoginFragment;
import com.jalrono.lib.auth.login.mmx.MmxAuthService;
import com.jalrono.lib.auth.login.social.googleplus.GooglePlusAuthenticationActivity;
import com.jalrono.lib.auth.login.social.truecaller.TrueCallerAuthenticationActivity;
import com.jalrono.lib.auth.receiver.LoginSMSReceiver;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.truecaller.android.sdk.TrueProfile;

import java.io.IOException;

/**
 * The login screen IxiAuth shows: Google or TrueCaller sign-in, whose token is exchanged at the
 * login URL for the app's login. While it is open it waits for a login code SMS too, and hands the
 * code on as the MMX code. A login is saved by IxiAuth, whose broadcast closes the screen.
 */
public class SocialLoginFragment extends LoginFragment implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell the two provider activities apart.
     */
    private static final int REQUEST_GOOGLE = 1;
    private static final int REQUEST_TRUECALLER = 2;

    /**
     * Forwards a received code to MmxAuthService.AuthTokenReceiver as an explicit broadcast with
     * STATUS set to success and CODE set to the pin. It returns false and sends nothing for a null
     * pin or once the fragment has no activity.
     */
    private final CredentialValidator smsCodeListener = new CredentialValidator() {
        @Override
        public boolean isValid(String pin, String url) {
            if (pin == null || getActivity() == null) {
                return false;
            }
            Intent intent = new Intent(getActivity(), MmxAuthService.AuthTokenReceiver.class);
            intent.putExtra("STATUS", "success");
            intent.putExtra("CODE", pin);
            getActivity().sendBroadcast(intent);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the null set in onDestroy; between the two, codes the receiver passes on
        // reach this fragment's listener.
        LoginSMSReceiver.setSmsListener(smsCodeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AuthResource.Layout.auth_fragment_login, container, false);
        // Without arguments, or with an empty KEY_TITLE, the layout's own title stays.
        String title = getArguments() == null ? null : getArguments().getString("KEY_TITLE");
        if (StringUtils.isNotEmpty(title)) {
            ((TextView) rootView.findViewById(AuthResource.Id.tv_login_title)).setText(title);
        }
        rootView.findViewById(AuthResource.Id.btn_login_google).setOnClickListener(this);
        rootView.findViewById(AuthResource.Id.btn_login_truecaller).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons get this listener, so any view other than the Google button means
        // TrueCaller.
        if (view.getId() == AuthResource.Id.btn_login_google) {
            startActivityForResult(new Intent(getActivity(), GooglePlusAuthenticationActivity.class), REQUEST_GOOGLE);
        } else {
            startActivityForResult(new Intent(getActivity(), TrueCallerAuthenticationActivity.class), REQUEST_TRUECALLER);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled sign-in or a missing result intent starts no exchange and shows nothing.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }
        // Google results also need KEY_LOGGED_IN to be true. TrueCaller results are used on
        // RESULT_OK alone, with the profile's payload as the token.
        if (requestCode == REQUEST_GOOGLE && intent.getBooleanExtra("KEY_LOGGED_IN", false)) {
            new TokenExchangeTask(IxiAuth.GrantType.GOOGLEPLUS).execute(intent.getStringExtra("KEY_ACCESS_TOKEN"));
        } else if (requestCode == REQUEST_TRUECALLER) {
            TrueProfile profile = (TrueProfile) intent.getSerializableExtra("KEY_TRUE_CALLER_PROFILE");
            new TokenExchangeTask(IxiAuth.GrantType.TRUECALLER).execute(profile.payload);
        }
    }

    @Override
    public void onDestroy() {
        LoginSMSReceiver.setSmsListener(null);
        super.onDestroy();
    }

    /**
     * Posts the token with its grant type to the login URL, as MmxAuthService does, and saves a
     * complete answer. Anything else is reported and leaves the user logged out.
     */
    private final class TokenExchangeTask extends AsyncTask<String, Void, AuthResult> {

        private final IxiAuth.GrantType grantType;

        TokenExchangeTask(IxiAuth.GrantType grantType) {
            this.grantType = grantType;
        }

        @Override
        protected AuthResult doInBackground(String... tokens) {
            // Runs off the main thread. Only tokens[0] is sent, as a form body beside the grant
            // type's value, and zero retries means a single attempt.
            HttpClient httpClient = HttpClient.getInstance();
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("token", tokens[0])
                    .add("grant_type", grantType.getGrantValue())
                    .build();
            Request request = httpClient.newRequestBuilder(LoginUrl.getLoginUrl()).post(requestBody).build();
            try {
                // Any transport failure or non-2xx status arrives as IOException and becomes null,
                // which onPostExecute treats as a failed login.
                return AuthResponseParser.parse(httpClient.getResponse(request, 0).body().string());
            } catch (IOException e) {
                Log.e(TAG, "Token exchange failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(AuthResult authResult) {
            // Runs on the main thread. The instanceof test also rejects null, and an answer
            // missing either the access token or the uid counts as a failure.
            if (authResult instanceof AuthResponse
                    && StringUtils.isNotEmpty(((AuthResponse) authResult).getAccessToken())
                    && StringUtils.isNotEmpty(((AuthResponse) authResult).getUid())) {
                IxiAuth.getInstance().saveCredentials((AuthResponse) authResult);
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), AuthResource.StringResources.login_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
