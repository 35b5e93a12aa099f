// Stand-in for Google Play services location (com.google.android.gms.location): the phone's
// position through Play services, which can't run here. It hands on to Android's LocationManager
// GPS provider and answers with real play-services-tasks Tasks. Only the members the app calls.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }
}
