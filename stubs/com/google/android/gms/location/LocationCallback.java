// Stand-in for Google Play services' LocationCallback: it listens to Android's LocationManager and
// hands each batch of fixes on as one LocationResult.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;

import java.util.Collections;
import java.util.List;

public abstract class LocationCallback implements LocationListener {
    public void onLocationResult(LocationResult locationResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        onLocationChanged(Collections.singletonList(location));
    }

    @Override
    public void onLocationChanged(List<Location> locations) {
        onLocationResult(new LocationResult(locations));
    }
}
