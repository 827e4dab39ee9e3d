// Stand-in for MoPub's static native ad: its texts, click destination and extras.
package com.mopub.nativeads;

import java.util.Map;

public class StaticNativeAd {

    private final String title;

    private final String text;

    private final String callToAction;

    private final String clickDestinationUrl;

    private final Map<String, Object> extras;

    StaticNativeAd(String title, String text, String callToAction, String clickDestinationUrl,
            Map<String, Object> extras) {
        this.title = title;
        this.text = text;
        this.callToAction = callToAction;
        this.clickDestinationUrl = clickDestinationUrl;
        this.extras = extras;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getClickDestinationUrl() {
        return clickDestinationUrl;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }
}
