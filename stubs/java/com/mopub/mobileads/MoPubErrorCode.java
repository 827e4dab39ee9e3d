// Stand-in for MoPub's ad error codes: the one failure the stand-in reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID
}
