// Stand-in for CleverTap's exception for an app that does not ask for the permissions it needs.
package com.clevertap.android.sdk.exceptions;

public class CleverTapPermissionsNotSatisfied extends Exception {
}
