/*
 * Sends analytics from the app to several optional tracking libraries through one shared instance.
 * init builds that instance: it probes which library classes load, starts each service that is
 * both present and given a key, fetches the advertising id in the background, works out the
 * install's attribution target and source, and sends install custom dimensions to Google
 * Analytics. init must run before getInstance, which throws until then. Callers then forward
 * activity lifecycle calls and events, and each one fans out to every enabled service. Attribution
 * state lives in default preferences and in a file on external storage.
 */
package com.jalrono.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.model.people.Person;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.HttpClient;
import com.mopub.mobileads.MoPubConversionTracker;

import io.branch.referral.Branch;
import io.keen.client.android.KeenClient;
import io.keen.client.android.UploadFinishedCallback;
import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JalronoTracker {
    public static final String TAG = JalronoTracker.class.getSimpleName();

    /**
     * Each service names a class that the constructor loads with Class.forName. A service counts
     * as enabled only when that class loads and the caller gave a key for it in the serviceKeys
     * map.
     */
    public enum Service {
        FLURRY("com.flurry.android.FlurryAgent"),
        GA("com.google.android.gms.analytics.GoogleAnalytics"),
        FB("com.facebook.AppEventsLogger"),
        APPSFLYER("com.appsflyer.AppsFlyerLib"),
        CLEVERTAP("com.clevertap.android.sdk.CleverTapAPI"),
        KEEN("io.keen.client.android.KeenClient"),
        BRANCH("io.branch.referral.Branch"),
        MOPUB("com.mopub.mobileads.MoPubConversionTracker");

        private String canonicalClassName;

        private Service(String name) {
            this.canonicalClassName = name;
        }

        public String getCanonicalClassName() {
            return canonicalClassName;
        }
    }

    /**
     * Ties each known app package to two attribution ids: one used for the JALRONO target and one
     * for MICROMAX. fromPackage picks the constant and getAttributionId picks the id.
     */
    private enum App {
        BRAND("BDA", "MXBD"),
        TRAIN("TRA", "MXTR"),
        CAB("CAB", "MXCB"),
        BUS("BSA", "MXBS"),
        PNR("PNR", "MXPN");

        private String jalronoAttributionId;
        private String mmxAttributionId;

        private App(String jalronoId, String mmxId) {
            this.jalronoAttributionId = jalronoId;
            this.mmxAttributionId = mmxId;
        }

        /**
         * Any target other than MICROMAX, such as UCWEB, uses the jalrono id.
         */
        public String getAttributionId(AttributionTarget target) {
            switch (target) {
                case MICROMAX:
                    return mmxAttributionId;
                case JALRONO:
                    return jalronoAttributionId;
            }
            return jalronoAttributionId;
        }

        /**
         * Matches the running app's exact package name. Any other package, such as
         * com.jalrono.debug, returns null, and resolveAttribution then leaves attributionSource
         * null.
         */
        public static App fromPackage(Context context) {
            String packageName = context.getPackageName();

            if ("com.jalrono".equals(packageName)) {
                return BRAND;
            }

            if ("com.jalrono.train.ixitrain".equals(packageName)) {
                return TRAIN;
            }

            if ("com.jalrono.cabs".equals(packageName)) {
                return CAB;
            }
			
			if ("com.jalrono.bus".equals(packageName)) {
				return BUS;
			}

            if ("com.jalrono.mypnr".equals(packageName)) {
                return PNR;
            }

            return null;
        }
    }

    public enum AttributionTarget {
        JALRONO,
        MICROMAX,
        UCWEB
    }

    /**
     * Set by init and replaced on every later init call.
     */
    private static JalronoTracker instance;

    /**
     * External folder where the first installed version is also written. getOriginalInstallVersion
     * reads it back when the preference key is missing.
     */
    private String attributionDirectory = Environment.getExternalStorageDirectory()
            + File.separator + "attributiondata";
    private String attributionFileName = "attributiondata.dat";
    /**
     * Created in the constructor only when GA is enabled.
     */
    private Tracker gaTracker;
    private Context context;
    private AttributionTarget attributionTarget;
    private SharedPreferences preferences;
    /**
     * Starts empty; while its campaign is null, getRedirectionSource uses attributionChannel
     * instead.
     */
    private CampaignData campaignData;
    /**
     * Filled with the advertising id once the background lookup started in the constructor
     * finishes, so it reads null before that or when the lookup failed.
     */
    private String referrerId;
    private String attributionSource;
    /**
     * Defaults to "orgnc" in resolveAttribution; together with attributionSource it forms the
     * redirection source.
     */
    private String attributionChannel;
    /**
     * Keys given by the caller. The map also acts as an on-switch: a service with no entry counts
     * as disabled even when its library is present.
     */
    private Map<Service, String> serviceKeys;
    /**
     * Filled for every Service in the constructor, so the lookup in isServiceEnabled finds a value
     * for any enum constant. CleverTap can be switched off here later, after its setup.
     */
    private Map<Service, Boolean> serviceEnabled;
    /**
     * Makes reportInstallDimensions send once per instance. It is set only after both sends finish
     * without an exception.
     */
    private boolean installReported = false;
    private CleverTapAPI cleverTapApi;

    private boolean trackingDisabled = false;

    /**
     * Five optional campaign strings that toJson turns into one object.
     */
    public final class CampaignData {
        private String source;
        private String medium;
        private String term;
        private String content;
        private String campaign;

        public String getCampaign() {
            return campaign;
        }

        public CampaignData() {

        }

        /**
         * Returns null when all five fields are null, not an empty object. JSONObject.put with a
         * null value removes the key, so only set fields appear; for example, a source of "google"
         * with the rest null gives {"source":"google"}.
         */
        public JSONObject toJson() {
            JSONObject campaign = null;
            try {
                if (source != null || medium != null || term != null || content != null
                        || this.campaign != null) {
                    campaign = new JSONObject();
                    campaign.put("source", source);
                    campaign.put("medium", medium);
                    campaign.put("term", term);
                    campaign.put("content", content);
                    campaign.put("campaign", this.campaign);
                }
            } catch (Exception e) {

            }
            return campaign;
        }
    }

    /**
     * The steps run in order for a reason. The class probe must come before any isServiceEnabled
     * check. resolveAttribution must follow the CleverTap and Keen setup, because it pushes the
     * attribution target to a CleverTap profile and may send a Keen event.
     */
    private JalronoTracker(final Context context, Map<Service, String> serviceKeys) {
        this.context = context;
        this.campaignData = new CampaignData();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Debuggable builds send nothing. Almost every tracking method returns early on this flag.
        // trackKeenEvent checks isDebuggable itself, and logAnswersEvent, reportAppOpen and
        // pushGooglePlusPerson ignore the flag.
        this.trackingDisabled = AppInfo.isDebuggable(context);

        this.serviceKeys = serviceKeys;
        this.serviceEnabled = new HashMap<Service, Boolean>();

        // Loads each library's class. A missing library throws ClassNotFoundException and marks
        // its service off, so the app still runs without it.
        for (Service service : Service.values()) {
            boolean enabled = false;
            try {
                Class.forName(service.getCanonicalClassName());
                enabled = true;
            } catch (ClassNotFoundException e) {
                enabled = false;
            }
            this.serviceEnabled.put(service, enabled);
        }

        //Initialise Google Analytics

        if (isServiceEnabled(Service.GA)) {
            try {
                GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
                googleAnalytics.getLogger().setLogLevel(0);
                gaTracker = googleAnalytics.newTracker(serviceKeys.get(Service.GA));
                // Auto activity tracking is off, so screen views come only from onActivityStart,
                // which names the screen after the activity class.
                gaTracker.enableAdvertisingIdCollection(true);
                gaTracker.enableAutoActivityTracking(false);
            } catch (Exception e) {

            }
        }

        //Initialise Flurry Analytics
        if (isServiceEnabled(Service.FLURRY)) {
            try {
                // Starts Flurry with the caller's key; any failure leaves the service enabled in
                // the map but uninitialised.
                FlurryAgent.init(context, serviceKeys.get(Service.FLURRY));
            } catch (Exception e) {

            }
        }

        //Initialise Clevertap
        if (isServiceEnabled(Service.CLEVERTAP)) {
            try {
                // enable activity lifecycle callbacks then get CleverTap instance
                ActivityLifecycleCallback.register((Application) context.getApplicationContext());
                cleverTapApi = CleverTapAPI.getInstance(context);

                if (trackingDisabled) {
                    CleverTapAPI.setDebugLevel(1);
                } else {
                    CleverTapAPI.setDebugLevel(0);
                }
            } catch (CleverTapMetaDataNotFoundException e) {
                // thrown if you haven't specified your CleverTap Account ID or Token in your AndroidManifest.xml
                Log.e(TAG, "Wizrocket META_DATA not configured in android manifest file. " +
                        "Initialize it to use WizRocket");
            } catch (CleverTapPermissionsNotSatisfied e) {
                // thrown if you havent requested the required permissions in your AndroidManifest.xml
                Log.e(TAG, "The Permisiion set of the application, does not contains the permissions required for WizRocket.");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without an instance the service is off, so no push reaches the missing instance.
            if (cleverTapApi == null) {
                serviceEnabled.put(Service.CLEVERTAP, false);
            }
        }

        //Initialise Keen

        if (isServiceEnabled(Service.KEEN)) {
            try {
                KeenClient.initialize(context,
                        "YOUR_KEEN_PROJECT_ID",
                        "YOUR_KEEN_WRITE_KEY",
                        "YOUR_KEEN_READ_KEY");

                // Set as the Keen client's global properties, which later events such as
                // mmx_installation are sent with. The email is added only when a primary Google
                // account is found.
                Map<String, Object> globalProperties = new HashMap<String, Object>();
                globalProperties.put("app", context.getPackageName());
                globalProperties.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                globalProperties.put("androidVersion",
                        Build.VERSION.RELEASE + " [" + Build.VERSION.SDK_INT + "]");
                globalProperties.put("appVersion", AppInfo.getVersionName(context));
                globalProperties.put("appVersionCode", AppInfo.getVersionCode(context));
                if (CommonUtils.getPrimaryGoogleAccount(context) != null) {
                    globalProperties.put("userEmail", CommonUtils.getPrimaryGoogleAccount(context));
                }

                KeenClient.client().setGlobalProperties(globalProperties);
            } catch (KeenInitializationException e) {
                e.printStackTrace();
            }
        }

        // Branch is set up only when its class loads and a BRANCH key was given.
        if (isServiceEnabled(Service.BRANCH)) {
            //Initialise Branch
            Branch.getAutoInstance(context);
        }

        (new AsyncTask<Void, Void, String>() {
            // The advertising id lookup blocks, so it runs off the main thread. Its result reaches
            // referrerId in onPostExecute, on the main thread, after the constructor has returned,
            // so referrerId is still null right after init.
            @Override
            protected String doInBackground(Void... params) {
                String advertisingId = null;
                try {
                    advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    // Any failure, such as Play services being unavailable, is sent to Crashlytics
                    // and leaves the id null.
                    Crashlytics.logException(e);
                }

                return advertisingId;
            }

            @Override
            protected void onPostExecute(String advertisingId) {
                // A null id from a failed lookup also overwrites referrerId with null.
                applyAdvertisingId(advertisingId);
            }

            protected void applyAdvertisingId(String advertisingId) {
                setReferrerId(advertisingId);
            }
        }).execute();

        // Both run synchronously inside the constructor. reportInstallDimensions uses gaTracker
        // through setCustomDimension, which returns without sending when tracking is disabled.
        resolveAttribution();
        reportInstallDimensions();
    }

    /**
     * Each call builds a new tracker and replaces the stored one, so service setup and attribution
     * run again. The context is kept for the instance's lifetime, so passing an Activity keeps
     * that activity alive as long as the tracker.
     */
    public static JalronoTracker init(final Context context, Map<Service, String> serviceKeys) {
        instance = new JalronoTracker(context, serviceKeys);
        return instance;
    }

    /**
     * Does not create an instance on demand, because construction needs the caller's service keys.
     */
    public static JalronoTracker getInstance() {
        if (instance == null) {
            throw new RuntimeException("JalronoTracker has not been initialized!");
        }
        return instance;
    }

    /**
     * Chooses the attribution target from the first version ever recorded for the install. That
     * version is read from preferences, or else from the external file. On a fresh install neither
     * exists, so the current version is stored in both places and this run counts as the install.
     */
    private void resolveAttribution() {

		// The prefix keeps each app's file separate in the shared external folder, e.g.
		// "com.jalrono.cabs.attributiondata.dat". It must be applied before the file is read below,
		// and only once per instance, or the prefix would repeat.
		attributionFileName = context.getPackageName() + "." + attributionFileName;
		
        String originalInstallVersion = getOriginalInstallVersion(context);
		
		Log.i(TAG, "Original Install Version: "+originalInstallVersion);
        

        boolean isInstallRequestResponded = false;
        // Null means no record exists anywhere. The flag marks that this run did the first
        // recording, and that is what lets the mmx_installation event fire below.
        if (originalInstallVersion == null) {
            isInstallRequestResponded = true;
            originalInstallVersion = AppInfo.getVersionName(context);
            // commit writes synchronously, so the preference is saved before the file copy is
            // tried.
            preferences.edit().putString("KEY_ORIGINAL_INSTALL_VERSION",
                    originalInstallVersion).commit();
            // The file copy is written only when external storage is mounted; otherwise
            // preferences alone hold the version. Any write failure is caught and leaves just the
            // preference.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    File attributionFolder = new File(attributionDirectory);
                    attributionFolder.mkdirs();
                    File attributionFile = new File(attributionDirectory,
                            attributionFileName);
                    StringBuilder builder = new StringBuilder(originalInstallVersion);
                    // The file holds only the version name, for example "4.2.1.MMX", which
                    // getOriginalInstallVersion reads back whole.
                    FileWriter fileWriter = new FileWriter(attributionFile);
                    fileWriter.write(builder.toString());
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {

                }
            }
        }
		String packageName = context.getPackageName();

		// Only the brand, train and cab apps can get MICROMAX, and only when the first recorded
		// version ends in ".MMX", e.g. "4.2.1.MMX". Bus and PNR always resolve to JALRONO.
		if (originalInstallVersion != null &&
				(("com.jalrono".equals(packageName) && originalInstallVersion.endsWith(".MMX")) ||
						"com.jalrono.train.ixitrain".equals(packageName) && originalInstallVersion.endsWith(".MMX") ||
						"com.jalrono.cabs".equals(packageName) && originalInstallVersion.endsWith(".MMX"))) {
			attributionTarget = AttributionTarget.MICROMAX;
            // The event fires only in the run that first recorded the version. A later launch
            // resolves MICROMAX again without a second event, and so does a reinstall that finds
            // the old file, since the version then comes from the file.
            if (isInstallRequestResponded) {
                HashMap<String, Object> props = new HashMap<String, Object>();
                props.put("installationEvent","true");
                trackKeenEvent("mmx_installation",props);
            }
		} else {
			attributionTarget = AttributionTarget.JALRONO;
		}

        Log.i(TAG, "Attribution Target: " + attributionTarget.toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is set whether or not the push reached CleverTap, so this block runs once per
        // preference store.
        if (!sharedPreferences.getBoolean("firstTimeAttribution", false)) {
            HashMap<String, Object> cleverTapDetails = new HashMap<String, Object>();
            cleverTapDetails.put("attribution_target", attributionTarget.toString());
            pushCleverTapProfile(cleverTapDetails);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("firstTimeAttribution", true);
            editor.commit();
        }

        App app = App.fromPackage(context);
        // The source is the per-app id for the resolved target, e.g. the train app under MICROMAX
        // gives "MXTR". An app not listed has no id.
        attributionSource = app == null ? null : app.getAttributionId(attributionTarget);
        // A channel stored earlier by saveAttributionChannel is used here; without one the channel
        // is "orgnc".
        attributionChannel = sharedPreferences.getString("KEY_INSTALL_ATTRIBUTION_CHANNEL",
                "orgnc");

        Log.i(TAG, "Redirection ixiSrc: " + getRedirectionSource());
    }

	public AttributionTarget getAttributionTarget() {
		return attributionTarget;
	}

    /**
     * Joins the attribution source with the campaign, cut to six characters, or with the channel
     * when no campaign is set. For example, the cab app under JALRONO with campaign "summer_sale"
     * gives "CAB-summer", and with no campaign and the default channel it gives "CAB-orgnc". trim
     * runs after the cut, so leading spaces count toward the six.
     */
    public String getRedirectionSource() {

        if(campaignData.getCampaign() != null) {
            String refinedCampaign = (campaignData.getCampaign().length() > 6) ? campaignData.getCampaign().substring(0, 6) : campaignData.getCampaign();
            return attributionSource + "-" + refinedCampaign.trim();
        }
        else {
            return attributionSource + "-" + attributionChannel;
        }
    }

    /**
     * Checks preferences first, then the external file. A non-blank file value is copied into
     * preferences so later calls skip the file, while a blank value is returned but not stored. An
     * IOException from the read gives null, which resolveAttribution treats as a fresh install.
     */
    private String getOriginalInstallVersion(Context context) {
        String originalInstallVersion = preferences.getString(
                "KEY_ORIGINAL_INSTALL_VERSION", null);
        if (originalInstallVersion == null) {
            File attributionfile = new File(attributionDirectory, attributionFileName);
            try {
                String fileApkVersion = CommonUtils.readFileAsString(context, attributionfile);
                Log.i(TAG, "Original Install Version from file: " + fileApkVersion);
                if (StringUtils.isNotBlank(fileApkVersion)) {
                    preferences.edit().putString("KEY_ORIGINAL_INSTALL_VERSION",
                            fileApkVersion).commit();
                }
                originalInstallVersion = fileApkVersion;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return originalInstallVersion;
    }

    /**
     * Blank input is ignored and keeps the current channel. Longer values are cut to six
     * characters, so "facebook" becomes "facebo". Only memory changes here, so the value lasts
     * until the next construction unless saveAttributionChannel stored it.
     */
    public void setAttributionChannel(String attributionChannel) {
        if(StringUtils.isBlank(attributionChannel)) {
            return;
        }

        this.attributionChannel = (attributionChannel != null && attributionChannel.length() > 6) ? attributionChannel.substring(0, 6) : attributionChannel;
        Log.i(TAG, "Attribution Channel: " + attributionChannel);
    }

    /**
     * Stores the channel under the key resolveAttribution reads at construction, so it survives
     * restarts, then applies it in memory. The value is cut to six characters before storing, so
     * the stored and live values match.
     */
    public void saveAttributionChannel(String attributionChannel) {
        if(StringUtils.isBlank(attributionChannel)) {
            return;
        }
        attributionChannel = (attributionChannel != null && attributionChannel.length() > 6) ? attributionChannel.substring(0, 6) : attributionChannel;
        preferences.edit().putString("KEY_INSTALL_ATTRIBUTION_CHANNEL",attributionChannel).commit();
        this.setAttributionChannel(attributionChannel);
    }

    /**
     * Base64 of the first Google account name on the device, sent as GA custom dimension 5; null
     * when there are no accounts. Base64.DEFAULT ends the output with a line break.
     */
    private String getEncodedSignature(Context context) {
        List<String> accounts = CommonUtils.getGoogleAccounts(context);
        if (!accounts.isEmpty()) {
            return Base64.encodeToString(accounts.get(0).getBytes(), Base64.DEFAULT);
        }
        return null;
    }

    /**
     * Sends the account signature as dimension 5 and the first-seen version as dimension 4. The
     * first run stores the current version and later runs report the stored one, so after an
     * update from 3.0 to 3.1 dimension 4 still reads 3.0.
     */
    private void reportInstallDimensions() {
        if (!installReported) {
            try {
                String encodedSignature = getEncodedSignature(context);
                if (encodedSignature != null) {
                    setCustomDimension(context, 5, encodedSignature);
                }
                String versionName = AppInfo.getVersionName(context);
                String packageName = context.getApplicationContext().getPackageName();

                SharedPreferences sharedPreferences = context.getSharedPreferences("JalronoTracker", 0);
                // The value is keyed by package name in a separate "JalronoTracker" preference file,
                // apart from the default preferences used for attribution.
                String install = sharedPreferences.getString(packageName, null);
                if (install == null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(packageName, versionName);
                    editor.commit();
                } else {
                    versionName = install;
                }
                if (versionName != null) {
                    setCustomDimension(context, 4, versionName);
                }
                installReported = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A new MoPub conversion tracker is made on each call. Failures are logged to Crashlytics
     * rather than thrown.
     */
    public void reportAppOpen(Activity activity) {
        if (isServiceEnabled(Service.MOPUB)) {
            try {
                MoPubConversionTracker mpTracker = new MoPubConversionTracker();
                mpTracker.reportAppOpen(activity);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Pairs with onActivityStop for Flurry sessions and sends one GA screen view per start, named
     * by the activity's fully qualified class name.
     */
    public void onActivityStart(Activity activity) {
        if (trackingDisabled) return;
        if (isServiceEnabled(Service.FLURRY)) {
            // set the timeout of a session, if two activities resume within a certain time interval, they will be considered as being in the same session.
            FlurryAgent.setContinueSessionMillis(30000);
            FlurryAgent.onStartSession(activity, serviceKeys.get(Service.FLURRY));
        }
        if (isServiceEnabled(Service.GA)) {
            // A screen name set on the tracker stays on later hits, including events from
            // trackEvent, until the next start changes it.
            gaTracker.setScreenName(activity.getClass().getName());
            gaTracker.enableAutoActivityTracking(false);
            gaTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Logs a Flurry page view on each resume and marks the app active for Facebook app events;
     * onActivityPause marks it inactive again.
     */
    public void onActivityResume(Activity activity) {
        if (trackingDisabled) return;
        if (isServiceEnabled(Service.FLURRY)) {
            FlurryAgent.onPageView();
        }
        if (isServiceEnabled(Service.FB)) {
            try {
                AppEventsLogger.activateApp(activity, serviceKeys.get(Service.FB));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onActivityPause(Activity activity) {
        if (trackingDisabled) return;
        if (isServiceEnabled(Service.FB)) {
            try {
                AppEventsLogger.deactivateApp(activity, serviceKeys.get(Service.FB));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the Flurry session that onActivityStart opened for the same activity.
     */
    public void onActivityStop(Activity activity) {
        if (trackingDisabled) return;
        if (isServiceEnabled(Service.FLURRY)) {
            FlurryAgent.onEndSession(activity);
        }
    }

    /**
     * Sends the dimension on its own app-view hit instead of setting it on the tracker, so it
     * belongs only to that hit. The version check limits sending to GINGERBREAD and later.
     */
    public void setCustomDimension(final Context context, int index, final String value) {
        if (trackingDisabled) return;
        if (isServiceEnabled(Service.GA)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                gaTracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(index, value).build());
            }
        }
    }

    /**
     * Adds an "App ID" property made from HttpClient's app id and the version name, for example
     * "42 (4.2.1)". A null map is replaced with a new one, but a non-null map is changed in place,
     * so the caller's map gains the key.
     */
    public void pushCleverTapEvent(String eventName, Map<String, Object> props) {
        if (trackingDisabled) return;
        if (isServiceEnabled(Service.CLEVERTAP)) {
            if (props == null)
                props = new HashMap<>();
            props.put("App ID", HttpClient.getInstance().getAppId() + " (" + AppInfo.getVersionName(context) + ")");
            cleverTapApi.event.push(eventName, props);
        }
    }

    /**
     * With props, adds "AppID" (no space, unlike the CleverTap key) to the caller's map and sends
     * it as JSON; with null props the event goes out on its own. Any exception, including one from
     * Branch.getInstance, is logged to Crashlytics.
     */
    public void trackBranchEvent(String eventName, Map<String, Object> props) {
        try {
            if (trackingDisabled) return;
            if (isServiceEnabled(Service.BRANCH)) {
                JSONObject branchObj = null;
                if (props != null) {
                    props.put("AppID", HttpClient.getInstance().getAppId() + " (" + AppInfo.getVersionName(context) + ")");
                    branchObj = new JSONObject(props);
                }
                if (branchObj == null) {
                    Branch.getInstance().userCompletedAction(eventName);
                } else {
                    Branch.getInstance().userCompletedAction(eventName, branchObj);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Pushes properties onto the CleverTap user profile; resolveAttribution uses it for
     * attribution_target.
     */
    public void pushCleverTapProfile(Map<String, Object> props) {
        if (trackingDisabled) return;
        if (isServiceEnabled(Service.CLEVERTAP)) {
            cleverTapApi.profile.push(props);
        }
    }

    /**
     * Each value becomes a string through concatenation, so null becomes "null" and 3 becomes "3".
     * A null or empty map sends the bare event.
     */
    public void logAnswersEvent(String eventName,Map<String, Object> props){
        try {
            CustomEvent event = new CustomEvent(eventName);
            if (props != null && !props.isEmpty()) {
                for (String key : props.keySet()) {
                    event.putCustomAttribute(key, "" + props.get(key));
                }
            }
            Answers.getInstance().logCustom(event);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Event logging for Keen
     */
    public void trackKeenEvent(String eventName, Map<String, Object> props) {
        boolean doTrackEvents = isServiceEnabled(Service.KEEN);
        try {
            if (doTrackEvents && !AppInfo.isDebuggable(context)) {
                // Events whose name starts with mmx_, such as mmx_installation from
                // resolveAttribution, also get the TelephonyManager device id under "IMEI". A
                // SecurityException when the phone permission is missing leaves that key out.
                if (eventName != null && eventName.startsWith("mmx_")) {
                    String deviceId = "";
                    try {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                                Context.TELEPHONY_SERVICE);
                        deviceId = tm.getDeviceId();
                        props.put("IMEI", deviceId);
                    } catch (SecurityException e) {

                    }
                }

                KeenClient.client().addEvent(eventName, props);
                // Each event starts an upload at once; the empty callback means the result is not
                // acted on here.
                KeenClient.client().upload(new UploadFinishedCallback() {
                    @Override
                    public void callback() {
                    }
                });
            }
        } catch (KeenException e) {
            e.printStackTrace();
        }
    }

    /**
     * GA receives labelValue as the event label, and labelName is not sent there. Flurry receives
     * an event named category_action, such as "booking_search", with labelName mapped to
     * labelValue when a name is given.
     */
    public void trackEvent(Context context, String category, String action, String labelName,
                           String labelValue) {
        if (trackingDisabled) return;
        if (isServiceEnabled(Service.GA)) {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
                    .setLabel(labelValue).build());
        }

        if (isServiceEnabled(Service.FLURRY)) {
            Map<String, String> params = new HashMap<String, String>();
            if (labelName != null) {
                params.put(labelName, labelValue);
            }
            FlurryAgent.logEvent(category + "_" + action, params);
        }
    }

    /**
     * Sends with no label: GA gets a null label and Flurry gets an empty parameter map.
     */
    public void trackSimpleEvent(Context context, final String category, final String action) {
        if (trackingDisabled) return;
        trackEvent(context, category, action, null, null);
    }

    private boolean hasServiceKey(Service service) {
        return serviceKeys.containsKey(service);
    }

    /**
     * Needs both a key entry in serviceKeys and a loaded class. The key's value is not checked, so
     * an entry with a null value still counts as enabled.
     */
    public boolean isServiceEnabled(Service service) {
        return hasServiceKey(service) && serviceEnabled.get(service);
    }

    /**
     * Pushes the person's profile, then a separate FirstName property taken from the given name.
     * The double-brace map is an anonymous HashMap subclass that holds a reference to this
     * tracker.
     */
    public void pushGooglePlusPerson(final Person person) {
        if (isServiceEnabled(Service.CLEVERTAP) && person != null) {
            cleverTapApi.profile.pushGooglePlusPerson(person);
            cleverTapApi.profile.push(new HashMap<String, Object>() {{
                put("FirstName", person.getName().getGivenName());
            }});
        }
    }

    /**
     * Builds a new logger with the Facebook key for each event; failures are swallowed.
     */
    public void logFacebookEvent(final Context context, final String event) {
        if (trackingDisabled) return;
        if (isServiceEnabled(Service.FB)) {
            try {
                AppEventsLogger logger = AppEventsLogger.newLogger(context, serviceKeys.get(Service.FB));
                logger.logEvent(event);
            } catch (Exception e) {

            }
        }
    }

    public CampaignData getCampaignData() {
        return campaignData;
    }

    /**
     * Returns null when CleverTap has no instance, because calling on the null reference throws
     * and lands in the catch.
     */
    public String getRegistrationId() {
        try {
            return cleverTapApi.getRegistrationId();
        } catch (Exception e) {
            return null;
        }
    }

    public String getReferrerId() {
        return referrerId;
    }

    public void setReferrerId(String referrerId) {
        this.referrerId = referrerId;
    }

    /**
     * Reads the "&cid" field, which is the GA client id kept by the tracker. It is null when GA is
     * disabled or the read throws.
     */
    public String getClientId() {
        String clientId = null;
        try {
            if (isServiceEnabled(Service.GA)) {
                clientId = gaTracker.get("&cid");
            }
        } catch (Exception e) {

        }

        return clientId;
    }

    public boolean isTrackingDisabled() {
        return trackingDisabled;
    }
}
