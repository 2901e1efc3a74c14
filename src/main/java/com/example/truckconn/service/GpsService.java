/*
 * Runs a foreground service that asks the fused location provider for a high-accuracy fix about
 * once a second and turns each fix into trip figures: current speed, maximum speed and distance
 * travelled. Callbacks arrive on the main looper, and each fix goes through processLocation, which
 * updates the shared trip fields, stores a log row and looks for nearby radars on separate
 * threads, then refreshes the ongoing notification. Clients in the same process bind through
 * LocalBinder and read the trip figures with the public getters. onCreate must build the client
 * and callback before onStartCommand requests updates, and onDestroy removes them again.
 */
package com.example.truckconn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.example.truckconn.database.AppDatabase;
import com.example.truckconn.database.LogViagem;
import com.example.truckconn.database.Radar;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.List;

public class GpsService extends Service {

    private static final String CHANNEL_ID = "TruckConnChannel";
    private static final String ALERT_CHANNEL_ID = "TruckConnAlerts";
    private static final int NOTIFICATION_ID = 101;
    /**
     * onBind hands this out so a bound client can call the getters on the same service instance.
     */
    private final IBinder binder = new LocalBinder();

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private AppDatabase db;

    // Variáveis de Estado
    private float currentSpeedKmh = 0;
    /**
     * Grows only by the steps that pass the distance and accuracy filter in processLocation, and
     * is cleared by resetTrip.
     */
    private double tripDistanceMeters = 0;
    private float maxSpeedKmh = 0;
    private long tripStartTime = 0;

    // Armazenamos a Location inteira para calcular a distância percorrida depois
    private Location lastLocation = null;
    /**
     * Overwritten on every fix, and the background tasks copy these values before they start.
     */
    private double currentLat = 0, currentLon = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        db = AppDatabase.getInstance(getApplicationContext());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Duration and average speed are measured from service creation until resetTrip moves this
        // mark.
        tripStartTime = System.currentTimeMillis();
        createLocationCallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel has to exist before startForeground posts a notification on it.
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Truck Conn Ativo")
                .setContentText("Monitorando rota...")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        startForeground(NOTIFICATION_ID, notification);
        startLocationUpdates();
        // START_STICKY lets the system recreate the service after killing it, and the intent,
        // which can then be null, is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public GpsService getService() {
            return GpsService.this;
        }
    }

    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;

                // One result can hold several fixes, and taking them in order keeps the distance
                // chain correct.
                for (Location location : locationResult.getLocations()) {
                    processLocation(location);
                }
            }
        };
    }

    private void processLocation(Location location) {
        // Atualiza variáveis de posição atuais
        currentLat = location.getLatitude();
        currentLon = location.getLongitude();

        // Velocidade
        float rawSpeed = location.getSpeed() * 3.6f;
        // Converts m/s to km/h and treats anything under 1 km/h as stopped, so 0.2 m/s gives 0.72,
        // which becomes 0, while 10 m/s gives 36.
        currentSpeedKmh = (rawSpeed < 1.0f) ? 0 : rawSpeed;

        // --- DISTÂNCIA COM FILTRO DE PRECISÃO ---
        if (lastLocation != null) {
            // The first fix, or the first after resetTrip, has no previous location and adds no
            // distance.
            float distNew = location.distanceTo(lastLocation);
            float accuracy = location.getAccuracy();

            // Só soma se mover mais de 2m E a precisão do sinal for razoável (menor que 25m)
            if (distNew > 2.0f && accuracy < 25.0f) {
                tripDistanceMeters += distNew;
            }
        }
        // This runs even for rejected steps, so a skipped 1.5 m step is dropped rather than added
        // to the next one.
        lastLocation = location;

        if (currentSpeedKmh > maxSpeedKmh) {
            maxSpeedKmh = currentSpeedKmh;
        }

        // The log uses the fix's own time, not the time it was processed.
        saveTripLog(location.getTime());
        checkRadars();
        updateNotification();
    }

    private void saveTripLog(long timestamp) {
        // Built here, as the thread may run after the next fix.
        LogViagem log = new LogViagem(currentLat, currentLon, currentSpeedKmh, timestamp);
        new Thread(() -> {
            db.appDao().inserirLog(log);
        }).start();
    }

    private void checkRadars() {
        // This fix's position, as the thread may run after the next fix.
        double lat = currentLat, lon = currentLon;
        new Thread(() -> {
            // A box of ±0.01 degrees narrows the database query, and the exact 500 m check below
            // filters the results.
            double range = 0.01;
            List<Radar> radares = db.appDao().buscarRadaresProximos(
                    lat - range, lat + range,
                    lon - range, lon + range
            );

            for (Radar r : radares) {
                float[] res = new float[1];
                Location.distanceBetween(lat, lon, r.latitude, r.longitude, res);
                if (res[0] < 500) {
                    triggerAlert(r, res[0]);
                    // Only the first radar within 500 m, in the query's order, raises an alert for
                    // a given fix.
                    break;
                }
            }
        }).start();
    }

    // --- MÉTODOS PÚBLICOS PARA A UI ---
    public float getCurrentSpeed() { return currentSpeedKmh; }
    public double getTripDistanceKm() { return tripDistanceMeters / 1000.0; }
    public float getMaxSpeed() { return maxSpeedKmh; }

    public long getTripDuration() {
        return System.currentTimeMillis() - tripStartTime;
    }

    // --- CÁLCULO DE VELOCIDADE MÉDIA ---
    public float getAvgSpeed() {
        long durationMs = getTripDuration();
        // Durations under one second return 0 instead of an average.
        if (durationMs < 1000) return 0; // Evita divisão por zero (espera mínimo 1s)

        double distKm = tripDistanceMeters / 1000.0;
        double durationHours = durationMs / 3600000.0; // 1 hora em ms

        // For example, 12 km over 900000 ms is 0.25 h, which gives 48 km/h.
        return (float) (distKm / durationHours);
    }

    /**
     * Current speed is kept, and clearing lastLocation makes the next fix start a new distance
     * chain.
     */
    public void resetTrip() {
        tripDistanceMeters = 0;
        maxSpeedKmh = 0;
        tripStartTime = System.currentTimeMillis();
        lastLocation = null;
    }

    private void updateNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Reuses NOTIFICATION_ID so the foreground notification is replaced in place, with the
            // speed rounded to whole km/h, so 54.6 shows as "55 km/h".
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Truck Conn: " + String.format("%.0f km/h", currentSpeedKmh))
                    .setSmallIcon(android.R.drawable.ic_menu_compass)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    private void triggerAlert(Radar r, float dist) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Android 8+ takes sound and priority from the channel, so alerts have their own.
            Notification alert = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                    .setContentTitle("⚠️ RADAR: " + r.velocidadeLimite + "km/h")
                    .setContentText("Distância: " + (int)dist + "m")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .build();
            // A fixed id separate from 101 means each new radar alert replaces the previous one
            // without touching the ongoing notification.
            manager.notify(102, alert);
        }
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Truck GPS", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        manager.createNotificationChannel(new NotificationChannel(ALERT_CHANNEL_ID, "Radares", NotificationManager.IMPORTANCE_HIGH));
    }

    private void startLocationUpdates() {
        // Asks for high accuracy with a 1000 ms interval.
        LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build();
        try {
            // Fixes are delivered on the main thread, which is why the database work in
            // processLocation is moved to new threads.
            fusedLocationClient.requestLocationUpdates(req, locationCallback, Looper.getMainLooper());
        } catch (Exception e) { /* Permissão */ }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are removed with the same callback instance that was registered.
        if (fusedLocationClient != null) fusedLocationClient.removeLocationUpdates(locationCallback);
    }
}
