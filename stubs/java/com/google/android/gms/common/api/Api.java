// Stand-in for a Play services API a client can be built with (Plus.API, LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
