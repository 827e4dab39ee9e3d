// Stand-in for Google Ad Manager's (DFP) banner view: the placeholder banner of the AdView stand-in,
// in the first size given.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class PublisherAdView extends AdView {

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        // Keeps only the first size; the real view serves any of the listed sizes.
        setAdSize(adSizes[0]);
    }

    public void loadAd(PublisherAdRequest publisherAdRequest) {
        loadAd(new AdRequest.Builder().build());
    }
}
