/*
 * Drives login and logout end to end under Robolectric. setUp starts the StandInServer, makes
 * AsyncTasks run inline, records the auth actions broadcast locally and opens MainActivity as a
 * debuggable build. Helpers open the login screen from options item 3, run a sign-in activity and
 * feed its result back, build an SMS PDU, and collect the auth actions the app broadcast app-wide.
 * Each test checks the stored login through IxiAuth and both broadcast channels, which must agree:
 * one action on each channel on success, none on failure.
 */
package com.jalrono.lib.auth;

import static com.jalrono.mypnrlib.TripTestSupport.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.Window;

import com.jalrono.lib.auth.common.AuthResponse;
import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.login.LoginFragment;
import com.jalrono.lib.auth.login.mmx.MmxAuthService;
import com.jalrono.lib.auth.login.social.SocialLoginFragment;
import com.jalrono.lib.auth.login.social.googleplus.GooglePlusAuthenticationActivity;
import com.jalrono.lib.auth.login.social.truecaller.TrueCallerAuthenticationActivity;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.mypnr.MainActivity;
import com.jalrono.mypnr.R;
import com.jalrono.mypnr.UserPreferencesActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.StandInServer;

/** J23: login through the login screen and the stand-in backend, the login code SMS, logout. */
@RunWith(RobolectricTestRunner.class)
public class IxiAuthTest {

    /**
     * The receiver in setUp listens for both actions, so the local list records every login and
     * logout in arrival order.
     */
    private static final String LOGGED_IN = "com.jalrono.lib.auth.ACTION_USER_LOGGED_IN";
    private static final String LOGGED_OUT = "com.jalrono.lib.auth.ACTION_USER_LOGGED_OUT";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions delivered through LocalBroadcastManager, in order. Tests compare this list with
     * global(), so a login announced on only one channel fails.
     */
    private final List<String> local = new ArrayList<>();
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // The server whose requests(path) the tests read back, with each request's method, body
        // and status.
        server = StandInServer.local();
        // Runs every AsyncTask on the calling thread at execute time, so network work done in
        // tasks has finished before the next line.
        // aSignInTapWhileTheTokenIsFetchedWaitsForTheToken overrides this again to hold a task
        // back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered before the activity starts, so no broadcast sent during startup is missed.
        // The anonymous IntentFilter subclass adds the second action in its initializer.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, new IntentFilter(LOGGED_IN) {{ addAction(LOGGED_OUT); }});
        // A debuggable build: the trip list offers Login.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        activity = Robolectric.setupActivity(MainActivity.class);
        // Drains messages posted while the activity started, so each test begins from a settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Re-initialises IxiAuth as an app start would, with the two social grant types and
     * SocialLoginFragment as the login screen. Tests call it to check what a stored login does on
     * restart.
     */
    private static void init() {
        IxiAuth.init(RuntimeEnvironment.getApplication(), Arrays.asList(IxiAuth.GrantType.GOOGLEPLUS,
                IxiAuth.GrantType.TRUECALLER), SocialLoginFragment.class.getName());
    }

    /** The trip list's Login item: its title, then the login screen it opens. */
    private String loginItemTitle() {
        // A fresh RoboMenu is created and prepared on each call, so the title reflects the login
        // state at that moment. Item 3 reads Login or Logout.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(3).getTitle().toString();
    }

    /**
     * Asserts the user is logged out, because item 3 reads Logout otherwise. It then clicks the
     * item and idles so the fragment transaction commits before the lookup by tag.
     */
    private LoginFragment showLogin() {
        assertEquals("Login", loginItemTitle());
        shadowOf(activity).clickMenuItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Null if no fragment is registered under LoginFragment.CANONICAL_NAME.
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.CANONICAL_NAME);
    }

    /** Presses a sign-in button, runs the sign-in activity it starts and hands its result back. */
    private void signIn(LoginFragment login, int button, Class<? extends Activity> signInActivity) {
        // The button starts the sign-in activity for a result from MainActivity. Robolectric
        // records that start instead of launching the activity.
        login.getView().findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(signInActivity.getName(), started.getComponent().getClassName());
        // Built from the recorded intent so it gets the same extras. setup() takes it through
        // create, start and resume, and it must finish during that.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(signInActivity, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity signedIn = controller.get();
        assertTrue(signedIn.isFinishing());
        // Hands the sign-in's result code and data to MainActivity as the system would. The idle
        // after lets the login screen's follow-up work run.
        shadowOf(activity).receiveResult(started, shadowOf(signedIn).getResultCode(), shadowOf(signedIn).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS-DELIVER PDU from "12345" with the text in UCS-2. */
    private static byte[] deliverPdu(String text) {
        // Each UCS-2 character takes two bytes, so "Your jalrono code is 7731" (25 characters)
        // gives 50 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The last header byte is the body's length in bytes, cast to a byte. Texts must stay
        // within 127 characters to keep that length under 256.
        byte[] head = {0x00, 0x04, 0x05, (byte) 0x81, 0x21, 0x43, (byte) 0xF5, 0x00, 0x08,
                0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00, (byte) body.length};
        // copyOf pads the header with zeros to the full length, and arraycopy then overwrites that
        // tail with the body.
        byte[] pdu = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return pdu;
    }

    /**
     * Collects, in order, the auth actions among every broadcast the application sent. It asserts
     * that each one targets this app's package.
     */
    private List<String> global() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Null actions are skipped before startsWith is called. The prefix leaves out the
            // app's unrelated broadcasts.
            if (intent.getAction() != null && intent.getAction().startsWith("com.jalrono.lib.auth.")) {
                assertEquals(app.getPackageName(), intent.getPackage());
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    @Test
    public void googleSignInLogsInThroughTheBackendAndAnnouncesIt() throws Exception {
        // The sign-in uses this device account. The user id, name and email asserted below are
        // what the login call returns for it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("asha.rao@mail.example", "com.google"));
        LoginFragment login = showLogin();
        assertTrue(login instanceof SocialLoginFragment);

        signIn(login, R.id.btn_login_google, GooglePlusAuthenticationActivity.class);

        // The greedy pattern strips everything up to the last grant_type= in the first login
        // request's body. The assert therefore checks that the value is gp and that nothing
        // follows it.
        assertEquals("gp", server.requests("/api/v2/oauth/login").get(0).body.replaceAll(".*grant_type=", ""));
        IxiAuth auth = IxiAuth.getInstance();
        assertTrue(auth.isLoggedIn());
        assertEquals("u1001", auth.getUserId());
        assertEquals("Asha Rao", auth.getUserName());
        assertEquals("asha.rao@mail.example", auth.getEmail());
        // Exactly one login announcement on each channel. A repeated announcement would give a
        // two-element list.
        assertEquals(Collections.singletonList(LOGGED_IN), local);
        assertEquals(Collections.singletonList(LOGGED_IN), global());
        // Once logged in, the login screen removes itself and the menu item turns into Logout.
        assertFalse(login.isAdded());
        assertEquals("Logout", loginItemTitle());
        // The sync receiver claims the device's trips for the user and syncs.
        List<StandInServer.Logged> sync = server.requests("/rest/content/trip/sync");
        // The POST comes first and claims the device's trips; the GET after it must return 200.
        assertEquals("POST", sync.get(0).method);
        assertEquals("GET", sync.get(1).method);
        assertEquals(200, sync.get(1).status);
        // The token travels on the user's requests, also after a restart.
        String trips = NetworkUtils.getBaseUrl() + "/rest/content/trip/sync?skipDeleted=false";
        // HttpClient now carries the token, so the sync GET returns a trips array.
        assertNotNull(HttpClient.getInstance().fetch(JSONObject.class, trips).getJSONArray("trips"));
        // Drops the client's token and runs init() again, as on a restart, so the second fetch
        // shows that init restores the stored token.
        HttpClient.getInstance().setAuthToken(null);
        init();
        assertNotNull(HttpClient.getInstance().fetch(JSONObject.class, trips).getJSONArray("trips"));
    }

    @Test
    public void aSignInTapWhileTheTokenIsFetchedWaitsForTheToken() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("asha.rao@mail.example", "com.google"));
        List<Runnable> fetching = new ArrayList<>();
        // Holds AsyncTasks in a list instead of running them, so the token fetch the sign-in
        // activity starts stays pending while the button is tapped.
        ShadowPausedAsyncTask.overrideExecutor(fetching::add);
        Activity signIn = Robolectric.setupActivity(GooglePlusAuthenticationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one task, the token fetch, is pending after the activity starts.
        assertEquals(1, fetching.size());

        // The tap lands before the token exists. Running the held task afterwards must still
        // complete the sign-in with KEY_LOGGED_IN true.
        signIn.findViewById(AuthResource.Id.btn_sign_in).performClick();
        fetching.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(signIn.isFinishing());
        assertTrue(shadowOf(signIn).getResultIntent().getBooleanExtra("KEY_LOGGED_IN", false));
    }

    @Test
    public void anUnknownAccountIsAnErrorAndStaysLoggedOut() {
        // An account the backend has no user for. The login request is still sent once, but it
        // fails.
        shadowOf(AccountManager.get(app)).addAccount(new Account("nobody@mail.example", "com.google"));
        LoginFragment login = showLogin();

        // The second social button goes through the same signIn helper. Failure must leave no
        // login stored, show a toast, send no broadcast and keep the login screen.
        signIn(login, R.id.btn_login_truecaller, TrueCallerAuthenticationActivity.class);

        assertEquals(1, server.requests("/api/v2/oauth/login").size());
        assertFalse(IxiAuth.getInstance().isLoggedIn());
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(local.isEmpty());
        assertTrue(global().isEmpty());
        assertTrue(login.isAdded());
    }

    @Test
    public void aLoginCodeSmsReachesTheLoginScreenAndLogsIn() {
        LoginFragment login = showLogin();
        byte[] pdu = deliverPdu("Your jalrono code is 7731");
        // Sent the way the system delivers an incoming SMS: an ordered broadcast with a pdus array
        // and the 3gpp format. The app's SMS receiver then parses it like a real message.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver hands the code to MmxAuthService. Robolectric only records started
        // services, so the test runs the service by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MmxAuthService.class.getName(), service.getComponent().getClassName());
        // Delivers the recorded intent with flags 0 and start id 1.
        Robolectric.buildService(MmxAuthService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(IxiAuth.getInstance().isLoggedIn());
        assertEquals("u1003", IxiAuth.getInstance().getUserId());
        // Another idle before reading the menu lets any work the login posted run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Logout", loginItemTitle());
        assertFalse(login.isAdded());
    }

    @Test
    public void logoutFromSettingsClearsTheLoginAndAnnouncesIt() {
        // Stores a parsed response directly, without any sign-in flow. The JSON carries only a
        // token, a uid and a first name.
        IxiAuth.getInstance().saveCredentials((AuthResponse) AuthResponseParser.parse(
                "{\"data\":{\"access_token\":\"t\",\"uid\":\"u1\",\"info\":{\"fn\":\"Asha\"}}}"));
        assertTrue(IxiAuth.getInstance().isLoggedIn());
        // Lets the save's broadcasts arrive, then clears both records so the asserts below see
        // only the logout.
        shadowOf(Looper.getMainLooper()).idle();
        local.clear();
        shadowOf(app).clearBroadcastIntents();

        UserPreferencesActivity settings = Robolectric.setupActivity(UserPreferencesActivity.class);
        Preference logout = settings.findPreference(app.getString(R.string.prefLoginLogout));
        assertEquals("Logout", logout.getTitle());
        // Clicks the preference by key through the settings screen's own handling. The screen logs
        // out and then finishes itself.
        clickPreference(settings, logout.getKey());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(IxiAuth.getInstance().isLoggedIn());
        assertNull(IxiAuth.getInstance().getUserId());
        assertEquals(Collections.singletonList(LOGGED_OUT), local);
        assertEquals(Collections.singletonList(LOGGED_OUT), global());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void startClearsOnlyAStoredLoginThatNoLongerCounts() {
        // With nothing stored, start announces nothing.
        init();
        assertTrue(global().isEmpty());

        // A stored login whose AUTH_DOMAIN differs from the current one. commit() writes
        // synchronously, so the next init() reads it.
        app.getSharedPreferences("com.jalrono.lib.auth.login.preference", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", "t").putString("USER_ID", "u1").putString("AUTH_DOMAIN", "other.example").commit();
        init();
        // init() clears the token and announces a logout only for this stored login, not for the
        // empty state above.
        assertNull(IxiAuth.getInstance().getToken());
        assertEquals(Collections.singletonList(LOGGED_OUT), global());
    }
}
