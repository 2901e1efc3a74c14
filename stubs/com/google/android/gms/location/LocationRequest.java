// Stand-in for Google Play services' LocationRequest: only the interval is handed on, since the
// stand-in client always asks the GPS provider, which is high accuracy.
package com.google.android.gms.location;

public class LocationRequest {
    final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public static class Builder {
        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis);
        }
    }
}
