/*
 * Binds the title, text and call-to-action, installs a click listener, and calls the hooks at
 * fixed points. onPreAdRender runs first, so a hook can change views before any text is set, and
 * onBindCustomFields runs last, so a hook's values win over the ad's. The creative type read from
 * the extras decides both the category passed to onPreAdRender and the id passed to the click
 * hook.
 */
package com.mopub.nativeads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Renders a static native ad into the views its ViewBinder names, with hooks for the app: before the
 * fields are bound, after they are bound, and for the click URL, which replaces the ad's own click
 * destination when the hook returns one. The app's own cross-sell creatives name their type in the
 * "jalrono_creative_type" extra; that type is the id the click hook is asked about.
 */
public class NativeAdRenderer implements MoPubAdRenderer<StaticNativeAd> {

    private static final String KEY_CREATIVE_TYPE = "jalrono_creative_type";

    public enum AdCategory {
        CROSS_SELL, THIRD_PARTY
    }

    public interface Callbacks {

        String onRequestCustomCtaUrl(String adId);

        void onPreAdRender(AdCategory adCategory, StaticNativeAd staticNativeAd, View view);

        void onBindCustomFields(StaticNativeAd staticNativeAd, View view);
    }

    private final ViewBinder viewBinder;

    /**
     * May be null or replaced at any time; the click listener reads it when the view is clicked,
     * not when it was rendered.
     */
    private Callbacks callbacks;

    public NativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void renderAdView(View view, final StaticNativeAd ad) {
        final Object creativeType = ad.getExtras() == null ? null : ad.getExtras().get(KEY_CREATIVE_TYPE);
        if (callbacks != null) {
            // Any non-null value under the key counts as cross-sell; missing extras or a missing
            // key mean third party.
            callbacks.onPreAdRender(creativeType != null ? AdCategory.CROSS_SELL : AdCategory.THIRD_PARTY, ad, view);
        }
        setText(view, viewBinder.titleId, ad.getTitle());
        setText(view, viewBinder.textId, ad.getText());
        setText(view, viewBinder.callToActionId, ad.getCallToAction());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The hook is asked on every click, and for a third-party ad it gets a null id.
                String url = callbacks == null ? null
                        : callbacks.onRequestCustomCtaUrl(creativeType == null ? null : creativeType.toString());
                if (TextUtils.isEmpty(url)) {
                    url = ad.getClickDestinationUrl();
                }
                if (!TextUtils.isEmpty(url)) {
                    try {
                        // NEW_TASK is added because the view's context need not be an activity.
                        clicked.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        // No app opens this link
                    }
                }
            }
        });

        if (callbacks != null) {
            callbacks.onBindCustomFields(ad, view);
        }
    }

    private static void setText(View view, int id, String text) {
        View field = view.findViewById(id);
        // A null text leaves the view's current text in place, and an id that is missing or is not
        // a TextView is ignored.
        if (field instanceof TextView && text != null) {
            ((TextView) field).setText(text);
        }
    }
}
