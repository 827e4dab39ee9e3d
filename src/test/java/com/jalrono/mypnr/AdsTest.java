/*
 * Opens the screens that carry ads against the StandInServer and checks what they show. The checks
 * cover TrainPnrDetailActivity's banner and cross-sell card, a cross-sell ad parsed and bound
 * directly, and MainActivity's back handling that starts InterstitialAdExitActivity.
 * openTrainDetail builds a train trip, starts the detail screen with it and polls until the
 * cross-sell price is filled, so the checks after it see loaded ads.
 */
package com.jalrono.mypnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrono.lib.components.promotion.ads.InterstitialAdExitActivity;
import com.jalrono.lib.components.promotion.ads.loader.CrossSellLoader;
import com.jalrono.lib.components.promotion.ads.model.BaseAd;
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.mypnrlib.TripTestSupport;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.util.CrossSellNativeAdHelper;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.StandInServer;

/** J29 banner and interstitial with the exit screen, J30 cross-sell, through the screens that show them. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private StandInServer server;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The application from TripTestSupport.startApp, also the context for the currency and
        // preference setup.
        app = TripTestSupport.startApp();
        server = StandInServer.local();
    }

    @Test
    public void theTrainDetailShowsItsBannerFromTheRemoteConfigUnit() throws Exception {
        TrainPnrDetailActivity activity = openTrainDetail();

        ViewGroup container = (ViewGroup) activity.findViewById(R.id.fl_ad_container);
        // The container's first child wraps the banner view, which sits at index 0 inside it.
        MoPubView banner = (MoPubView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's own first child carries the text Ad once loaded.
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void theTrainDetailCrossSellShowsTheRouteDealPricedInTheChosenCurrency() throws Exception {
        // commit writes synchronously, so init reads USD right after.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefCurrency", "USD").commit();
        CurrencyUtils.init(app);

        TrainPnrDetailActivity activity = openTrainDetail();

        View ad = activity.findViewById(R.id.fl_native_ad_container);
        assertEquals("Mumbai - New Delhi", ((TextView) ad.findViewById(R.id.tv_text)).getText().toString());
        // 1450 in the base currency (INR) at 0.012
        assertEquals("$ 17.4", ((TextView) ad.findViewById(R.id.tv_price)).getText().toString());
        assertEquals(View.GONE, ad.findViewById(R.id.iv_privacy_information_icon).getVisibility());
        // The cross-sell requests carry the source tag and the trip's origin station.
        assertEquals("APP-PNR", server.requests("/rest/ads/bbc").get(0).query.get("source"));
        assertEquals("MMCT", server.requests("/api/v2/ads/crosssell").get(0).query.get("origin"));
    }

    @Test
    public void aTypedAdIsPricedFromItsOwnCurrency() throws Exception {
        CurrencyUtils.init(app);
        // A single flight ad priced 60 in USD, parsed through the loader's static parser.
        BaseAd flight = CrossSellLoader.parseAds(new JSONObject("{\"data\": [{\"type\": \"flight\", \"originCode\": \"BOM\","
                + " \"destinationCode\": \"DEL\", \"duration\": \"130\", \"price\": 60, \"currency\": \"USD\"}]}")).get(0);
        View view = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.cmp_fragment_cross_sell_native_ad, null);

        // The second argument is passed as null; the price is taken from the ad's own currency
        // field.
        CrossSellNativeAdHelper.bindFields(app, null, flight, view);

        // Rupee sign and a grouping separator: the USD amount was converted into the display
        // currency, not shown as 60.
        assertEquals("\u20B9 5,000", ((TextView) view.findViewById(R.id.tv_price)).getText().toString());
    }

    @Test
    public void leavingALauncherSessionShowsTheInterstitialThenTheExitScreen() throws Exception {
        // Started without the launcher extra, back finishes the screen and starts nothing.
        MainActivity fromOtherScreen = Robolectric.buildActivity(MainActivity.class).setup().get();
        fromOtherScreen.onBackPressed();
        assertTrue(fromOtherScreen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // KEY_STARTED_INDEPENDENTLY set to true marks a launcher session; only then does back lead
        // to the exit screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("KEY_STARTED_INDEPENDENTLY", true)).setup().get();
        // Lets setup's posted main-thread work run before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        Intent exitScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialAdExitActivity.class.getName(), exitScreen.getComponent().getClassName());
        // The exit screen starts at once, but the finish is posted and only happens on the next
        // idle.
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        InterstitialAdExitActivity exit = Robolectric.buildActivity(InterstitialAdExitActivity.class, exitScreen).setup().get();
        assertEquals("MyPNR", ((TextView) exit.findViewById(R.id.tv_app_name)).getText().toString());
        // Polls up to 60 × 50 ms = 3 s for the exit screen to finish by itself.
        for (int i = 0; i < 60 && !exit.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(exit.isFinishing());
    }

    /** An MMCT - NDLS trip three days out, checked just now. */
    private TrainPnrDetailActivity openTrainDetail() throws Exception {
        // Read as minutes, 60 × 72 puts departure 72 hours ahead and 60 × 88 puts arrival 16 hours
        // after it.
        TrainItinerary trip = TripTestSupport.train("2401234567", "MMCT", 60 * 72, "NDLS", 60 * 88);
        TrainPnrDetailActivity activity = Robolectric.buildActivity(TrainPnrDetailActivity.class,
                new Intent(app, TrainPnrDetailActivity.class).putExtra("com.jalrono.mypnr.TRIP", trip)).setup().get();
        // the cross-sell loader fetches off the main thread, then the native ad loads on it a round trip later
        for (int i = 0; i < 100 && ((TextView) activity.findViewById(R.id.tv_price)).length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return activity;
    }
}
