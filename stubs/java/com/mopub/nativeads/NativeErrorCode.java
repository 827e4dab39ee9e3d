// Stand-in for MoPub's native ad error codes: the one failure the stand-in reports.
package com.mopub.nativeads;

public enum NativeErrorCode {
    INVALID_REQUEST_URL
}
