package com.jalrono.lib.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.Session;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.auth.common.AuthResponse;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.login.LoginFragment;
import com.jalrono.lib.components.helper.PushWrapper;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

import io.branch.referral.Branch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds login state in a private preferences file. init must run before getInstance.
 */
public class IxiAuth {
    private static IxiAuth instance;
    public static final String logTag = IxiAuth.class.getSimpleName();
    private Context context;
    private List<GrantType> grantTypes;
    private Integer userNumericId;
    private String fragmentClassName;
    private AuthBase authBase;
    private SharedPreferences prefs;

    /**
     * Throws instead of creating an instance, because building one needs the Context and grant
     * types only init receives.
     */
    public static IxiAuth getInstance() {
        if (instance == null) {
            throw new RuntimeException("IxiAuth has not been initialized.");
        }
        return instance;
    }

    /**
     * Each call replaces the instance. fragmentClassName names the login screen showLoginFragment
     * shows. A stored login that does not count as logged in is cleared through logout, which also
     * broadcasts the logged-out action.
     */
    public static void init(Context context, List<GrantType> grantTypes, String fragmentClassName) {
        instance = new IxiAuth(context, grantTypes, fragmentClassName);
        // Only a last login made with the Facebook grant ("fb") reopens the cached session.
        if (GrantType.FACEBOOK.getGrantValue().equals(instance.getAuthType())) {
            Session.openActiveSessionFromCache(context);
        }

        if (instance.isLoggedIn()) {
            PushWrapper.getInstance().setUserInfo(String.valueOf(instance.getUserId()),
                    instance.getUserName(), instance.getEmail());
            HttpClient.getInstance().setAuthToken(instance.getToken());
        } else if (instance.getToken() != null) {
            instance.logout();
        }
    }

    private IxiAuth(Context context, List<GrantType> grantTypes, String fragmentClassName) {
        this.context = context;
        this.prefs = context.getSharedPreferences("com.jalrono.lib.auth.login.preference", Context.MODE_PRIVATE);
        this.grantTypes = grantTypes;
        this.fragmentClassName = fragmentClassName;
        this.authBase = new AuthBase();
    }

    public String getAuthType() {
        return prefs.getString("AUTH_TYPE", null);
    }

    private String getAuthDomain() {
        return prefs.getString("AUTH_DOMAIN", null);
    }

    // A stored token only counts when it was issued for the current domain
    public boolean isLoggedIn() {
        // AUTH_DOMAIN is written by saveCredentials. After the NetworkUtils domain changes, an
        // existing token reads as logged out.
        return StringUtils.isNotEmpty(prefs.getString("TOKEN", null))
                && NetworkUtils.getDomain().equals(getAuthDomain());
    }

    public void logout() {
        Session facebookSession = Session.getActiveSession();
        if (facebookSession != null) {
            facebookSession.closeAndClearTokenInformation();
        }

        // clear removes every key in this file, including AUTH_TYPE and AUTH_DOMAIN, not just the
        // token.
        prefs.edit().clear().commit();

        PushWrapper.getInstance().clearUserInfo();
        if (JalronoTracker.getInstance().isServiceEnabled(JalronoTracker.Service.BRANCH)) {
            Branch.getInstance(context).logout();
        }

        // Sent only after stored state is cleared, so receivers already see the user as logged
        // out.
        broadcast("com.jalrono.lib.auth.ACTION_USER_LOGGED_OUT");
    }

    // Sent locally (the login screen) and to this app's receivers (trip sync).
    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    /**
     * lr must carry user info. Profile and domain go in one commit. The token is written
     * separately and only when non-empty, so a response without one keeps the previous token.
     */
    public void saveCredentials(AuthResponse lr) {
        Log.i(logTag, "Saving user credentials");
        UserInfo userInfo = lr.getInfo();
        prefs
                .edit()
                .putString("USER_ID", lr.getUid())
                .putString("USER_NAME", userInfo.getName())
                .putString("FIRST_NAME", userInfo.getFirstName())
                .putString("LAST_NAME", userInfo.getLastName())
                .putString("EMAIL", userInfo.getEmail())
                .putString("PHONE_NUMBER", userInfo.getPhoneNumber())
                .putString("PREFIX", userInfo.getPrefix())
                .putString("COUNTRY_CODE", userInfo.getCountryCode())
                .putBoolean("PHONE_VERIFIED",
                        userInfo.isPhoneVerified())
                .putString("AUTH_DOMAIN", NetworkUtils.getDomain())
                .commit();

        if (StringUtils.isNotEmpty(lr.getAccessToken())) {
            prefs.edit()
                    .putString("TOKEN", lr.getAccessToken()).commit();
        }

        PushWrapper.getInstance().setUserInfo(String.valueOf(getUserId()), getUserName(),
                getEmail());
        // Reads the token back from preferences, so the client gets the new token or the earlier
        // stored one.
        HttpClient.getInstance().setAuthToken(getToken());
        if (JalronoTracker.getInstance().isServiceEnabled(JalronoTracker.Service.BRANCH)) {
            Branch.getInstance(context).setIdentity(String.valueOf(getUserId()));
        }
        broadcast("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN");
    }

    public Integer getUserNumericId() {
        return userNumericId;
    }

    public String getUserId() {
        return prefs.getString("USER_ID", null);
    }

    /**
     * Builds first plus last name unless the stored name equals the first name ignoring case. With
     * name "Ann", first "ann" and last "Lee" it returns "Ann". With name "A L" it returns "Ann
     * Lee". With no first name it returns the stored name, possibly null.
     */
    public String getUserName() {
        String name = prefs.getString("USER_NAME", null);
        if (StringUtils.isNotEmpty(getFirstName())) {
            StringBuilder builder = new StringBuilder(getFirstName());
            if (!(StringUtils.isNotEmpty(name) && name.equalsIgnoreCase(
                    builder.toString()))) {
                if (StringUtils.isNotEmpty(getLastName())) {
                    builder.append(" " + getLastName());
                }
                name = builder.toString();
            }
        }
        return name;
    }

    public String getEmail() {
        return prefs.getString("EMAIL", null);
    }

    public String getFirstName() {
        return prefs.getString("FIRST_NAME", null);
    }

    public String getLastName() {
        return prefs.getString("LAST_NAME", null);
    }

    public String getPhoneNumber() {
        return prefs.getString("PHONE_NUMBER", null);
    }

    public String getToken() {
        return prefs.getString("TOKEN", null);
    }

    // The login fragment class is loaded by name and given its callbacks via reflection
    public void showLoginFragment(FragmentActivity fragmentActivity, String details,
            LoginFragment.LoginCallback loginCallback) {
        try {
            // fragmentClassName must name a Fragment with a public no-arg constructor and a public
            // setCallbacks(LoginCallback). Reflection failures are only printed, and no fragment
            // is shown.
            Class<?> cls = Class.forName(fragmentClassName);
            Fragment fragment = (Fragment) cls.getConstructor().newInstance();
            Method method = cls.getMethod("setCallbacks", LoginFragment.LoginCallback.class);
            method.invoke(fragment, loginCallback);

            Bundle bundle = new Bundle();
            bundle.putString("KEY_TITLE", details);
            fragment.setArguments(bundle);

            // The fragment is added over the whole content area and put on the back stack, so Back
            // removes it. State loss is allowed, so the commit succeeds after state is saved.
            fragmentActivity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, LoginFragment.CANONICAL_NAME)
                    .addToBackStack(LoginFragment.CANONICAL_NAME).commitAllowingStateLoss();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * getAuthType is compared against these short values, e.g. "fb" for Facebook.
     */
    public enum GrantType {
        FACEBOOK("fb"), GOOGLEPLUS("gp"), EMAILPSSWD("pw"), MICROMAX("mmx"), TRUECALLER("tc");

        String grantValue;

        GrantType(String grantValue) {
            this.grantValue = grantValue;
        }

        public String getGrantValue() {
            return grantValue;
        }
    }

}
