// Stand-in for MoPub's native ad renderer interface: binds an ad into a view.
package com.mopub.nativeads;

import android.view.View;

public interface MoPubAdRenderer<T> {

    void renderAdView(View view, T ad);
}
