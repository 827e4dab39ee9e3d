/*
 * Shows the train itinerary passed in the serializable "com.jalrono.mypnr.TRIP" extra. It puts the
 * PNR in the toolbar title and adds a cover fragment, a detail fragment and a banner ad. The
 * detail fragment reports a cover image id through callbacks. The activity then loads that image
 * with Picasso into the header and tints the collapsing toolbar's scrim with the image's vibrant
 * color. A global layout listener turns on nested scrolling only when the detail content is taller
 * than the space left below the app bar.
 */
package com.jalrono.mypnr;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.components.promotion.ads.BannerAdFragment;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.fragment.TrainPnrDetailCoverFragment;
import com.jalrono.mypnrlib.fragment.TrainPnrDetailFragment;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class TrainPnrDetailActivity extends BaseAppCompatActivity {

    public static final String TAG = TrainPnrDetailActivity.class.getSimpleName();
    private NestedScrollView nestedScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_pnr_detail);

        // getSerializableExtra gives null when the extra is absent. In that case the title is left
        // unset, and both fragments receive the null trip as it is.
        final TrainItinerary trip = (TrainItinerary) getIntent()
                .getSerializableExtra("com.jalrono.mypnr.TRIP");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (trip != null) {
            ((TextView) findViewById(R.id.tv_toolbar_title)).setText(trip.getPnr());
        }

        // Fragments restored by the fragment manager are reused by tag; each is added only when
        // missing.
        if (getSupportFragmentManager().findFragmentByTag(TrainPnrDetailCoverFragment.CANONICAL_NAME) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_cover,
                            TrainPnrDetailCoverFragment.newInstance(trip),
                            TrainPnrDetailCoverFragment.CANONICAL_NAME)
                    .commitAllowingStateLoss();
        }

        TrainPnrDetailFragment fragment = (TrainPnrDetailFragment) getSupportFragmentManager()
                .findFragmentByTag(TrainPnrDetailFragment.CANONICAL_NAME);
        if (fragment == null) {
            fragment = TrainPnrDetailFragment.newInstance(trip);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, fragment, TrainPnrDetailFragment.CANONICAL_NAME)
                    .commitAllowingStateLoss();
        }
        // Set on every create so a restored fragment reports to this activity instance.
        fragment.setCallbacks(callbacks);

        nestedScrollView = (NestedScrollView) findViewById(R.id.nested_scroll_view);
        // Scrolling stays disabled until the first layout pass can compare heights.
        nestedScrollView.setNestedScrollingEnabled(false);

        final AppBarLayout appBar = (AppBarLayout) findViewById(R.id.pnr_train_appbar);
        final FrameLayout fragmentFrame = (FrameLayout) findViewById(R.id.fragment);
        // This listener runs on every layout pass and is never removed, so the flag follows later
        // changes in content size.
        fragmentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i(TAG,
                      "nestedScrollView.getHeight() " + nestedScrollView.getHeight() +
                              "\nappBar.getHeight(): " + appBar.getHeight() +
                              "\nfragmentFrame.getHeight(): " + fragmentFrame.getHeight()
                );
                // Example: with a scroll view of 1200 px and an app bar of 400 px, 800 px is free.
                // A 900 px fragment enables nested scrolling, while a 700 px fragment keeps it
                // disabled.
                nestedScrollView.setNestedScrollingEnabled((nestedScrollView.getHeight() - appBar.getHeight()) < fragmentFrame.getHeight());
            }
        });

        BannerAdFragment.attachTo(getSupportFragmentManager(), R.id.fl_ad_container, BannerAdFragment.Size
                .BANNER);
    }

    /**
     * Field initializers run before onCreate, so this object already exists when setCallbacks
     * receives it.
     */
    private TrainPnrDetailFragment.Callbacks callbacks = new TrainPnrDetailFragment.Callbacks() {

        @Override
        public void onCoverImageOidLoaded(final String imageOid) {
            final ImageView destinationImage = (ImageView) findViewById(R.id.iv_destination);
            // For an id "abc", the URL is the base URL followed by
            // "/node_image/t_medium/entityId/abc.jpg". A null or empty id loads the bundled
            // destination_bg drawable instead.
            if (StringUtils.isNotEmpty(imageOid)) {
                String url = NetworkUtils.getBaseUrl() + "/node_image/t_medium/entityId/" + imageOid
                        + ".jpg";
                Log.i(TAG, url);
                Picasso.with(TrainPnrDetailActivity.this).load(url).placeholder(R.drawable.destination_bg)
                        .into(destinationImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Fall back to the theme's primary color when no vibrant swatch is found
                                TypedValue primaryColor = new TypedValue();
                                getTheme().resolveAttribute(R.attr.colorPrimary, primaryColor, true);
                                // Reads the bitmap from the drawable now shown in the ImageView
                                // and picks its vibrant swatch color.
                                int color = Palette
                                        .generate(((BitmapDrawable) destinationImage.getDrawable())
                                                        .getBitmap())
                                        .getVibrantColor(primaryColor.data);

                                CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)
                                        findViewById(R.id.collapsing_toolbar);
                                // The scrim is the color the collapsing toolbar shows once the
                                // header image is collapsed.
                                collapsingToolbarLayout.setContentScrimColor(color);
                            }

                            @Override
                            public void onError() {

                            }
                        });
            }
            else {
                Picasso.with(TrainPnrDetailActivity.this).load(R.drawable.destination_bg)
                        .into(destinationImage);
            }
        }

        @Override
        public void onCancellationDetailsRequested(TrainItinerary trainItinerary) {

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        switch (item.getItemId()) {
            // The Up arrow finishes this activity instead of navigating to a parent screen.
            case android.R.id.home:
                finish();
                isConsumed = true;
                break;

            default:
                isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
