// Stand-in for Google Play services' LocationServices, which needs the Play services app: the
// client it hands out is fed by Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getSystemService(LocationManager.class));
    }
}
