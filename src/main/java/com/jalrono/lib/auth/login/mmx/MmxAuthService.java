/*
 * Turns a code delivered by broadcast into a login. AuthTokenReceiver checks the STATUS and CODE
 * extras and starts this service with AUTH_TOKEN_RECEIVED and a serialised LoginRequest, or else
 * with AUTH_ERROR. For a received token, onStartCommand runs TokenFetchTask, which posts the token
 * and grant type to the login URL off the main thread. A complete AuthResponse in the reply has
 * its credentials saved through IxiAuth. Otherwise the user data in the raw reply is wrapped in an
 * MmxResponse.
 */
package com.jalrono.lib.auth.login.mmx;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResponse;
import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginUrl;
import com.jalrono.lib.auth.login.social.model.LoginRequest;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MmxAuthService extends Service {

    public static final String TAG = MmxAuthService.class.getSimpleName();

    private AuthListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand Action: " + intent.getAction());
        // Actions are compared as literal strings, so the receiver's setAction values must match
        // these exactly.
        if ("AUTH_TOKEN_RECEIVED".equals(intent.getAction())) {
            LoginRequest loginRequest = (LoginRequest) intent.getSerializableExtra("KEY_LOGIN_REQUEST");
            TokenFetchTask tokenFetchTask = new TokenFetchTask(loginRequest);
            tokenFetchTask.execute();
        } else if ("AUTH_ERROR".equals(intent.getAction())) {

        }
        // With START_NOT_STICKY, the system does not recreate a killed service just to redeliver
        // work, so a fetch in progress at that point is lost.
        return START_NOT_STICKY;
    }

    public interface AuthListener {

    }

    public final class LocalBinder extends Binder {

    }

    /**
     * Task that exchanges the received code for the user's auth response
     */
    private final class TokenFetchTask extends AsyncTask<Void, Void, AuthResult> {

        /**
         * Read on the background thread. It must be non-null and carry a token and a grant type,
         * since both go straight into the form body.
         */
        private LoginRequest loginRequest;

        public TokenFetchTask(LoginRequest loginRequest) {
            this.loginRequest = loginRequest;
        }

        @Override
        protected AuthResult doInBackground(Void... voids) {
            return fetchAuthResponse();
        }

        /**
         * Returns null, an AuthResponse with both access token and uid, or an MmxResponse. Any
         * other parser result is replaced, including an error. IO or JSON failures leave the
         * result null.
         */
        protected AuthResult fetchAuthResponse(Void... params) {
            AuthResult authResponse = null;
            HttpClient httpClient = HttpClient.getInstance();
            String url = LoginUrl.getLoginUrl();
            String idToken = loginRequest.getToken();
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("token", idToken)
                    .add("grant_type", loginRequest.getGrantType().getGrantValue())
                    .build();
            Request request = httpClient.newRequestBuilder(url).post(requestBody).build();
            Response response;
            try {
                response = httpClient.getResponse(request, 0);
                // An empty body skips parsing entirely and yields null.
                String responseBody = response.body().string();
                if (StringUtils.isNotEmpty(responseBody)) {
                    authResponse = AuthResponseParser.parse(responseBody);
                    // The parsed result is kept only when it is an AuthResponse whose access token
                    // and uid are both non-empty.
                    if (authResponse == null || !(authResponse instanceof AuthResponse) ||
                            !StringUtils.isNotEmpty(((AuthResponse) authResponse).getAccessToken()) ||
                            !StringUtils.isNotEmpty(((AuthResponse) authResponse).getUid())) {
                        // Not a complete auth response: only the user data in the raw response counts
                        authResponse = null;
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // Expected shape: data holds fn, ln and token, a contactNumber object
                            // with prefix and number, and an ad object with countryCode. Without
                            // data.contactNumber, no MmxResponse is built and the result stays
                            // null.
                            if (JsonValues.hasValue(jsonObject, "data")) {
                                JSONObject userDataObject = JsonValues.getJSONObject(jsonObject, "data");
                                if (JsonValues.hasValue(userDataObject, "contactNumber")) {
                                    JSONObject contactNumber = JsonValues.getJSONObject(userDataObject, "contactNumber");
                                    JSONObject addressCodeObject = JsonValues.getJSONObject(userDataObject, "ad");
                                    UserPhone phone = null;
                                    // phone stays null unless contactNumber has number and ad has
                                    // countryCode. The MmxResponse is still created either way.
                                    if (JsonValues.hasValue(contactNumber, "number")
                                            && JsonValues.hasValue(addressCodeObject, "countryCode")
                                            && JsonValues.hasValue(contactNumber, "number")) {
                                        phone = new UserPhone(JsonValues.getString(contactNumber, "prefix"),
                                                JsonValues.getString(addressCodeObject, "countryCode"),
                                                JsonValues.getString(contactNumber, "number"));
                                    }
                                    authResponse = new MmxResponse(JsonValues.getString(userDataObject, "fn"),
                                            JsonValues.getString(userDataObject, "ln"),
                                            JsonValues.getString(userDataObject, "token"),
                                            phone);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return authResponse;
        }

        @Override
        protected void onPostExecute(AuthResult authResult) {
            Log.i(TAG, "onPostExecute");
            // Runs on the main thread after the fetch. For an AuthResponse, the credentials are
            // stored through IxiAuth before the listener check.
            if (authResult == null) {
                if (listener != null) {
                }
            } else if (authResult instanceof AuthError) {

            } else if (authResult instanceof AuthResponse) {
                AuthResponse response = (AuthResponse) authResult;
                IxiAuth.getInstance().saveCredentials(response);
                if (listener != null) {
                }
            } else if (authResult instanceof MmxResponse) {
                if (listener != null) {
                }
            }
        }
    }

    public static class AuthTokenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent i;
            Log.i(TAG, "onReceive");
            // The null default lets a missing STATUS reach the emptiness check. A missing or empty
            // STATUS or CODE, or any status other than success, starts the service with
            // AUTH_ERROR.
            String status = intent.getExtras().getString("STATUS", null);
            String code = intent.getExtras().getString("CODE");
            if (!StringUtils.isEmpty(status) && !StringUtils.isEmpty(code)) {
                if (status.equals("success")) {
                    Log.i(TAG, "Received Code");
                    i = new Intent(context, MmxAuthService.class);
                    i.setAction("AUTH_TOKEN_RECEIVED");
                    // The code becomes the token of a LoginRequest with the MICROMAX grant type,
                    // and it reaches the service as a Serializable extra under KEY_LOGIN_REQUEST.
                    LoginRequest loginRequest = LoginRequest.create(code, null, IxiAuth.GrantType.MICROMAX);
                    i.putExtra("KEY_LOGIN_REQUEST", loginRequest);
                    context.startService(i);
                } else {
                    i = new Intent(context, MmxAuthService.class);
                    i.setAction("AUTH_ERROR");
                    context.startService(i);
                }
            } else {
                i = new Intent(context, MmxAuthService.class);
                i.setAction("AUTH_ERROR");
                context.startService(i);
            }
        }
    }
}
