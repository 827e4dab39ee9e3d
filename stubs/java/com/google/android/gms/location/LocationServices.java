// Stand-in for Play services' location entry point (Play services is not on these machines): the API
// to build a client with and the geofencing stand-in.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
