/*
 * Runs once per process and initialises the shared libraries in a fixed order. It reads the
 * backend base URL from NetworkUtils to build the remote config and provider endpoints.
 */
package com.jalrono.mypnr;

import android.app.Application;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.login.social.SocialLoginFragment;
import com.jalrono.lib.components.helper.PushWrapper;
import com.jalrono.lib.stationalarm.GeofenceManager;
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.mypnrlib.MyPNR;
import com.karumi.dexter.Dexter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the libraries, then MyPNR last: its constructor opens the database, updates the providers
 * and starts SMS parsing, all of which use the libraries set up before it.
 */
public class MyPNRApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run first: the getBaseUrl calls below depend on the environment that init loads
        // from preferences.
        NetworkUtils.init(this);

        // Service keys are placeholders; a service runs only when its key is given and its SDK is present.
        Map<JalronoTracker.Service, String> serviceKeys = new HashMap<>();
        for (JalronoTracker.Service service : JalronoTracker.Service.values()) {
            serviceKeys.put(service, "YOUR_" + service.name() + "_KEY");
        }
        JalronoTracker.init(this, serviceKeys);

        // The URL strings passed here are built once from the environment in effect at start, so a
        // later setEnvironment does not change what this call received.
        RemoteConfig.init(this, R.raw.remote_config_defaults, NetworkUtils.getBaseUrl() + "/config/remote.json");
        FontLoader.initFonts(this, R.raw.font_regular, R.raw.font_bold, R.raw.font_secondary, R.raw.font_tertiary);
        Dexter.initialize(this);
        // Before IxiAuth: a stored login hands the user to PushWrapper.getInstance().
        PushWrapper.init(this);
        IxiAuth.init(this, Arrays.asList(IxiAuth.GrantType.GOOGLEPLUS, IxiAuth.GrantType.TRUECALLER),
                SocialLoginFragment.class.getName());
        GeofenceManager.init(this);
        CurrencyUtils.init(this);

        // BOTH is the mode that makes MainActivity's menu show both the flight and the train
        // items.
        MyPNR.init(MyPNR.Mode.BOTH, this, NetworkUtils.getBaseUrl() + "/config/providers.json", true);
    }
}
