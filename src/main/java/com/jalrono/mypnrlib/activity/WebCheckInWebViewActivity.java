/*
 * Hosts an airline web check-in page for one flight itinerary and gives that page a JavaScript
 * bridge back to the app. onCreate reads the itinerary and check-in URL from the launching Intent
 * and builds a JSON context from the itinerary plus user, tracker and app details. On every
 * page-load progress callback it injects that context as window.jalronoData and adds two script
 * loaders. Page scripts call the @JavascriptInterface methods under the name jalronoEvents to log
 * events, a one-time conversion or a profile update. From KitKat on, an options menu item prints
 * the current page through the system print service.
 */
package com.jalrono.mypnrlib.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.components.activity.GenericWebViewActivity;
import com.jalrono.lib.social.IxiSocial;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.ImageUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCheckInWebViewActivity extends GenericWebViewActivity {

    public static final String TAG = WebCheckInWebViewActivity.class.getSimpleName();
    /**
     * Intent extra key for the check-in URL that onCreate loads into the WebView once everything
     * else is set up.
     */
    public static final String CHECKIN_URL = "com.jalrono.mypnr.checkin.URL";
    /**
     * Intent extra key for the Serializable FlightItinerary; onCreate uses it directly, so the
     * launching Intent must carry it.
     */
    public static final String TRIP_CHECKIN = "com.jalrono.mypnr.checkin.TRIP";
    /**
     * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_PRINT = 22;

    private FlightItinerary trip;
    /**
     * Context object injected into each page; initJSONContextualData replaces it with a new object
     * on every call.
     */
    private JSONObject jalronoData = null;
    /**
     * Becomes true after the first sendConversionEvent call, so later calls in this activity
     * instance do nothing.
     */
    private boolean conversionSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trip = (FlightItinerary) this.getIntent().getSerializableExtra(TRIP_CHECKIN);

        ActionBar ab = getSupportActionBar();
        // The itinerary must have a current segment here, because its airline name becomes the
        // action bar title.
        ab.setTitle(trip.getCurrentTripSegment().getAirlineName());
        ab.setDisplayShowTitleEnabled(true);
        //build json
        if (this.jalronoData == null) {
            initJSONContextualData(this, trip);
        }
        // Registers the activity itself as window.jalronoEvents, so page script can call only the
        // methods below marked @JavascriptInterface.
        this.getWebView().addJavascriptInterface(this, "jalronoEvents");
        // The injections run on every progress update of every page, not only the first, so each
        // newly loaded document gets the context and loaders again.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // only set it once
                if (jalronoData == null) {
                    jalronoData = new JSONObject();
                    initJSONContextualData(WebCheckInWebViewActivity.this, trip);
                }

                // The if (!window.jalronoData) guard keeps the first object across repeated
                // progress callbacks on one page, while a new page starts with a fresh window and
                // receives it again. The JSON text is spliced in directly as a JavaScript object
                // literal.
                view.loadUrl("javascript:(function() {if (!window.jalronoData) {window.jalronoData="
                        + jalronoData.toString() + "}})();"
                );
                // window.jalronoTagManagerLoaded acts as a once-per-page flag. On DOMContentLoaded
                // the snippet inserts an async scriptLoad.js from NetworkUtils.getBaseUrl() before
                // the page's first script tag, falling back to document.body when that tag has no
                // parent.
                view.loadUrl("javascript:(function() {  if (window.jalronoTagManagerLoaded){ return; }else{ window.jalronoTagManagerLoaded = true;} \n document.addEventListener(\"DOMContentLoaded\", function(event) { \n var s = document.createElement('script');\n  s.async = 1;\n  s.src = '"
                        + NetworkUtils.getBaseUrl()
                        + "/ixi-api/scriptLoad.js';\n  var e = document.getElementsByTagName('script')[0];\n  (e.parentNode || document.body).insertBefore(s, e);\n});})();\n");
                // Loads the tag manager script once per page

                view.loadUrl("javascript:(function() {\n  if (window.jalronoTagManagerMezzoLoaded){ return; }else{ window.jalronoTagManagerMezzoLoaded = true;} \n document.addEventListener(\"DOMContentLoaded\", function(event) { \n  __mtm = [ 'YOUR_MTM_CONTAINER_ID', 'cdn01.mzbcdn.net/mngr' ];\n  var s = document.createElement('script');\n  s.async = 1;\n  s.src = '//' + __mtm[1] + '/mtm.js';\n" +
                        "  var e = document.getElementsByTagName('script')[0];\n  (e.parentNode || document.body).insertBefore(s, e);\n});})();\n"
                );

                // The bar hides only at 100 and shows again for any lower value, for example when
                // a redirect starts a new load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Loaded last, after the chrome client and the bridge are installed, so the first page
        // already gets the injections and the jalronoEvents interface.
        String checkinUrl = this.getIntent().getStringExtra(CHECKIN_URL);
        getWebView().loadUrl(checkinUrl);
    }

    @Override
    protected android.webkit.WebViewClient getWebViewClient() {
        // Returns the nested WebViewClient class below rather than the platform class, which is
        // why the return type is written out in full.
        return new WebViewClient();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Printing relies on WebView.createPrintDocumentAdapter and PrintManager, which exist from
        // KitKat, so older devices get no Print item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MenuItem printMenuItem = menu.add(Menu.NONE, MENU_PRINT, Menu.NONE, "Print");
            printMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            printMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_dark_save));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createWebPrintJob() {
        // The runtime check is still needed because @TargetApi only tells lint to accept KitKat
        // calls; it does not guard them on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter
                    = getWebView().createPrintDocumentAdapter("travel.example - compare the best fares across 100+ travel sites");

            String jobName = getString(R.string.app_name) + " Flight Ticket Print";
            // Default PrintAttributes leave paper size and margins to the system print dialog.
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        // Only MENU_PRINT is handled here, and every other item id goes to the superclass.
        switch (item.getItemId()) {
            case MENU_PRINT:
                createWebPrintJob();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Overrides onPageFinished only to delegate to ExternalLinkWebViewClient, so page handling is
     * the same as the parent client's.
     */
    private class WebViewClient extends ExternalLinkWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Rebuilds jalronoData from scratch in a fixed order: flow and itinerary fields, a random uuid
     * and the device time, then optional user, tracker and app fields. Optional string fields are
     * added only when non-blank, so page script must treat them as possibly absent. A
     * JSONException stops filling part way and leaves a partial object instead of failing.
     */
    private void initJSONContextualData(Context context, FlightItinerary trip) {
        this.jalronoData = new JSONObject();
        // When the social profile has no email, the device's primary Google account is used
        // instead.
        String visitorEmail = IxiSocial.getInstance().getEmail();
        if (StringUtils.isEmpty(visitorEmail)) {
            visitorEmail = CommonUtils.getPrimaryGoogleAccount(context);
        }

        String advid = JalronoTracker.getInstance().getReferrerId();

        try {
            this.jalronoData.put("flowType", "flightCheckin");
            // All four segment fields are skipped together when there is no current segment.
            if (trip.getCurrentTripSegment() != null) {
                this.jalronoData.put("PNR", trip.getCurrentTripSegment().getPnr());
                this.jalronoData.put("airlineCode", trip.getCurrentTripSegment().getAirlineCode());
                this.jalronoData.put("airlineName", trip.getCurrentTripSegment().getAirlineName());
                this.jalronoData.put("airlinePhone", trip.getCurrentTripSegment().getAirlinePhone());
            }
            this.jalronoData.put("providerId", trip.getProviderId());
            // uuid and deviceTime change on every rebuild, so they identify this build of the
            // context, not the trip.
            this.jalronoData.put("uuid", UUID.randomUUID().toString());
            this.jalronoData.put("deviceTime", new Date().getTime());
            if (StringUtils.isNotBlank(visitorEmail)) {
                this.jalronoData.put("primaryEmail", visitorEmail);
            }
            if (StringUtils.isNotBlank(advid)) {
                this.jalronoData.put("advertisingId", advid);
            }
            if (StringUtils.isNotBlank(IxiSocial.getInstance().getFacebookCookie())) {
                this.jalronoData.put("loginCookie", IxiSocial.getInstance().getFacebookCookie());
            }
            if (StringUtils.isNotBlank(IxiSocial.getInstance().getLoginCookie())) {
                this.jalronoData.put("loginCookieValue", IxiSocial.getInstance().getLoginCookie());
            }
            if (StringUtils.isNotBlank(IxiSocial.getInstance().getPhoneNumber())) {
                this.jalronoData.put("phoneNumber", IxiSocial.getInstance().getPhoneNumber());
            }
            if (StringUtils.isNotBlank(IxiSocial.getInstance().getFirstName())) {
                this.jalronoData.put("firstName", IxiSocial.getInstance().getFirstName());
            }
            if (StringUtils.isNotBlank(IxiSocial.getInstance().getLastName())) {
                this.jalronoData.put("lastName", IxiSocial.getInstance().getLastName());
            }
            if (StringUtils.isNotBlank(IxiSocial.getInstance().getUserId())) {
                this.jalronoData.put("ixiUid", IxiSocial.getInstance().getUserId());
            }

            // The same non-blank user id gates both ixiUid and profilePicture, so the two keys
            // always appear together.
            if (StringUtils.isNotBlank(IxiSocial.getInstance().getUserId())) {
                this.jalronoData.put("profilePicture",
                        ImageUtils.buildUrl(IxiSocial.getInstance().getUserId()));
            }

            if (StringUtils.isNotBlank(AppInfo.getAndroidId(context))) {
                this.jalronoData.put("encodedDeviceId", AppInfo.getAndroidId(context));
            }

            // Each FlightPax serialises itself; an empty passenger list still yields an empty
            // passengers array, while a null list omits the key.
            if (trip.getPassengers() != null) {
                JSONArray passengers = new JSONArray();
                for (FlightPax pax : trip.getPassengers()) {
                    passengers.put(pax.toJsonObject());
                }
                this.jalronoData.put("passengers", passengers);
            }
            String ctId = JalronoTracker.getInstance().getRegistrationId();
            if (StringUtils.isNotBlank(ctId)) {
                this.jalronoData.put("clevertapId", ctId);
            }
            // From here the tracker and user-name fields use null checks instead of blank checks,
            // so an empty string is still sent.
            if (JalronoTracker.getInstance().getCampaignData() != null) {
                this.jalronoData.put("utm", JalronoTracker.getInstance().getCampaignData().toJson());
            }

            if (JalronoTracker.getInstance().getAttributionTarget() != null) {
                this.jalronoData.put("attributionTarget", JalronoTracker.getInstance().getAttributionTarget());
            }

            if (JalronoTracker.getInstance().getClientId() != null) {
                this.jalronoData.put("gaTrackingId", JalronoTracker.getInstance().getClientId());
            }

            if (IxiSocial.getInstance().getUserName() != null) {
                this.jalronoData.put("userName", IxiSocial.getInstance().getUserName());
            }

            // The debuggable key takes the tracker's isTrackingDisabled() flag, and the keys after
            // it are written on every build.
            this.jalronoData.put("debuggable", JalronoTracker.getInstance().isTrackingDisabled());
            this.jalronoData.put("apiHost", NetworkUtils.getApiHost());
            this.jalronoData.put("os", "android");
            this.jalronoData.put("versionName", AppInfo.getVersionName(context));
            this.jalronoData.put("versionCode", AppInfo.getVersionCode(context));
            this.jalronoData.put("packageName", context.getPackageName());
            this.jalronoData.put("appName", AppInfo.getAppName(context));
            this.jalronoData.put("ixiSrc", JalronoTracker.getInstance().getRedirectionSource());
        } catch (JSONException e) {
            // ignored
        }
    }

    @JavascriptInterface
    public void sendEvent(String eventName, String jsonPayload) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject payload = new JSONObject(jsonPayload);
            @SuppressWarnings("unchecked")
            Iterator<String> it = payload.keys();
            while (it.hasNext()) {
                String key = it.next();
                map.put(key, payload.getString(key));
            }
            JalronoTracker.getInstance().logAnswersEvent(eventName, map);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @JavascriptInterface
    public void sendConversionEvent(String eventName, String jsonPayload) {
        //fire only once, not in every page refresh
        if (!conversionSent) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            try {
                JSONObject payload = new JSONObject(jsonPayload);
                @SuppressWarnings("unchecked")
                Iterator<String> it = payload.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, payload.getString(key));
                }
                JalronoTracker.getInstance().logAnswersEvent(eventName, map);
                JalronoTracker.getInstance().logFacebookEvent(this, eventName);
                JalronoTracker.getInstance().trackSimpleEvent(this, WebCheckInWebViewActivity.class.getSimpleName(), eventName);
                JalronoTracker.getInstance().trackKeenEvent(eventName, map);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
            conversionSent = true;
        }
    }

    @JavascriptInterface
    public void hideLoader() {
    }

    @JavascriptInterface
    public void sendProfile(String jsonPayload) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject payload = new JSONObject(jsonPayload);
            @SuppressWarnings("unchecked")
            Iterator<String> it = payload.keys();
            while (it.hasNext()) {
                String key = it.next();
                map.put(key, payload.getString(key));
            }
            JalronoTracker.getInstance().pushCleverTapProfile(map);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

}
