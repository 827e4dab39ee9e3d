// Stand-in for CleverTap's exception for a manifest without the account id and token meta-data.
package com.clevertap.android.sdk.exceptions;

public class CleverTapMetaDataNotFoundException extends Exception {
}
