/*
 * Robolectric tests that drive GpsService through a simulated GPS provider on the main looper and
 * check what it publishes: the foreground and radar-alert notifications, the trip values read
 * through its getters and its LocalBinder, and the LogViagem rows written to the Room database.
 * Each test gets a new instance, so its fields start a new service, create then startCommand,
 * before the test body runs. Fixes come from at, which steps time one second per call, and reach
 * the service through deliver.
 */
package com.example.truckconn.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.example.truckconn.database.AppDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

// The service's package is instrumented so that its clock is Robolectric's.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.example.truckconn.service")
public class GpsServiceTest {
    /**
     * METER is degrees of latitude per meter: one degree is about 111195 m on a sphere of radius
     * 6371 km, so 100 m north adds 100/111195 ≈ 0.0009 degrees.
     */
    private static final double LAT = -23.5, LON = -46.6, METER = 1 / 111195.0;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private final ServiceController<GpsService> controller =
            Robolectric.buildService(GpsService.class, new Intent(app, GpsService.class)).create().startCommand(0, 1);
    private final GpsService service = controller.get();
    /**
     * Incremented by at, so the first fix of a test has time 1000 ms, the next 2000 ms, and so on.
     */
    private int seconds;

    /**
     * Each test runs in a new application, but getInstance would keep returning the database from
     * the previous one; closing it and clearing the static field makes the next test build its
     * own.
     */
    @After
    public void closeDatabase() throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    private Location at(double metersNorth, float speedMs, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT + metersNorth * METER);
        location.setLongitude(LON);
        location.setSpeed(speedMs);
        location.setAccuracy(accuracy);
        location.setTime(++seconds * 1000L);
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        return location;
    }

    // One delivery from the provider; then the service's threads are waited for.
    private void deliver(Location... fixes) throws InterruptedException {
        // All fixes passed in one call arrive as a single batch, which is how the distance test
        // feeds four fixes at once.
        shadowOf(locationManager).simulateLocation(LocationManager.GPS_PROVIDER, fixes);
        // Idling runs the queued location callbacks on the main looper.
        shadowOf(getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unnamed Java threads get names starting with "Thread-", so this joins every such
            // thread, waiting at most 5 s each, before the test reads the database or the
            // notifications.
            if (thread.getName().startsWith("Thread-")) thread.join(5000);
        }
    }

    private String title(int id) {
        return String.valueOf(shadowOf(shadowOf(notificationManager).getNotification(id)).getContentTitle());
    }

    @Test
    public void startGoesForegroundAndAsksForHighAccuracyFixesEverySecond() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Truck Conn Ativo", title(101));
        assertEquals("Monitorando rota...", String.valueOf(shadowOf(notification).getContentText()));
        assertEquals("TruckConnChannel", notification.getChannelId());
        NotificationChannel channel = notificationManager.getNotificationChannel("TruckConnChannel");
        assertEquals("Truck GPS", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        // The service's request reaches the LocationManager's GPS provider, so the interval and
        // quality are read back from there.
        LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(1000, request.getIntervalMillis());
        assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, request.getQuality());
    }

    @Test
    public void eachFixSetsTheSpeedAndRetitlesTheNotification() throws Exception {
        deliver(at(0, 20, 5));
        // 20 m/s times 3.6 gives 72 km/h.
        assertEquals(72, service.getCurrentSpeed(), 0.01);
        assertEquals("Truck Conn: 72 km/h", title(101));
        // 0.2 m/s is 0.72 km/h, and the title is expected to show it as 0.
        deliver(at(0, 0.2f, 5));
        assertEquals("Truck Conn: 0 km/h", title(101));
    }

    @Test
    public void distanceCountsAccurateMovesFromTheNewestFixAndMaxSpeedKeepsTheHighest() throws Exception {
        // Fixes at 0, 1, 101 and 201 m, the third with 30 m accuracy. Measured from the newest
        // fix, the step onto the inaccurate fix adds nothing and 101 to 201 adds 100 m; the
        // tolerance of 0.0005 rules out 0.101, so the 1 m step must add nothing either. Measuring
        // from the last accurate fix would give 0.2 km.
        deliver(at(0, 10, 5), at(1, 20, 5), at(101, 5, 30), at(201, 15, 5));
        assertEquals(0.1, service.getTripDistanceKm(), 0.0005);
        assertEquals(72, service.getMaxSpeed(), 0.01);
    }

    @Test
    public void boundClientReadsTheTripValues() throws Exception {
        GpsService bound = ((GpsService.LocalBinder) service.onBind(new Intent(app, GpsService.class))).getService();
        deliver(at(0, 10, 5), at(5000, 20, 5));
        // Both fixes arrive one second apart in simulated time, and the average is expected to be
        // 0 right after them.
        assertEquals(0, bound.getAvgSpeed(), 0);
        // Advancing the looper 30 minutes also advances the clock that the trip duration is
        // measured with, giving 1,800,000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(1_800_000, bound.getTripDuration());
        assertEquals(72, bound.getCurrentSpeed(), 0.01);
        assertEquals(72, bound.getMaxSpeed(), 0.01);
        assertEquals(5, bound.getTripDistanceKm(), 0.05);
        // 5 km over half an hour is 10 km/h, which is the distance times 2.
        assertEquals(bound.getTripDistanceKm() * 2, bound.getAvgSpeed(), 0.001);
    }

    @Test
    public void everyFixIsLoggedWithItsOwnValues() throws Exception {
        Location[] fixes = {at(0, 10, 5), at(100, 20, 5), at(200, 0, 5)};
        // This fix is only queued; the idle inside deliver hands it to the service together with
        // the other two, giving three rows.
        shadowOf(locationManager).simulateLocation(fixes[0]);
        deliver(fixes[1], fixes[2]);
        Cursor row = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT latitude, longitude, velocidade, timestamp FROM LogViagem ORDER BY timestamp");
        assertEquals(3, row.getCount());
        for (Location fix : fixes) {
            row.moveToNext();
            assertEquals(fix.getLatitude(), row.getDouble(0), 1e-9);
            assertEquals(fix.getLongitude(), row.getDouble(1), 1e-9);
            // Speed is stored in km/h, so a 20 m/s fix is logged as 72.
            assertEquals(fix.getSpeed() * 3.6f, row.getFloat(2), 0.01);
            assertEquals(fix.getTime(), row.getLong(3));
        }
    }

    @Test
    public void aRadarWithin500mPostsAlert102AndAFartherOneNothing() throws Exception {
        // A radar at the base point with a 60 km/h limit, so a fix n meters north of it is about n
        // meters away.
        AppDatabase.getInstance(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO Radar (latitude, longitude, velocidadeLimite) VALUES (?, ?, ?)", new Object[] {LAT, LON, 60});
        // 600 m away, beyond the 500 m range, so notification 102 must not be posted.
        deliver(at(600, 20, 5));
        assertNull(shadowOf(notificationManager).getNotification(102));
        // The 400 m fix posts the alert; the later 700 m fix is expected to leave it in place.
        deliver(at(400, 20, 5), at(700, 20, 5));
        assertEquals("⚠️ RADAR: 60km/h", title(102));
        Notification alert = shadowOf(notificationManager).getNotification(102);
        // The regex accepts any distance from 390 to 399 m rather than exactly 400.
        assertTrue(String.valueOf(shadowOf(alert).getContentText()).matches("Distância: 39\\dm"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel(alert.getChannelId()).getImportance());
        assertEquals("Truck Conn: 72 km/h", title(101));
    }

    @Test
    public void resetZeroesTheTripAndTheNextFixAddsNoDistance() throws Exception {
        deliver(at(0, 20, 5), at(100, 20, 5));
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The trip is reset after a minute of simulated time, so a duration of 0 shows that the
        // clock was restarted.
        service.resetTrip();
        assertEquals(0, service.getTripDuration());
        // The fix 900 m from the last one adds nothing, since no fix remains after the reset to
        // measure from.
        deliver(at(1000, 10, 5));
        assertEquals(0, service.getTripDistanceKm(), 0);
        // 36 km/h is this fix's 10 m/s, so the earlier 72 km/h maximum was cleared.
        assertEquals(36, service.getMaxSpeed(), 0.01);
    }

    @Test
    public void afterDestroyFixesChangeNothing() throws Exception {
        deliver(at(0, 20, 5));
        controller.destroy();
        // Had updates still been delivered after destroy, the speed would read 36 and the 100 m
        // step would add distance.
        deliver(at(100, 10, 5));
        assertEquals(72, service.getCurrentSpeed(), 0.01);
        assertEquals(0, service.getTripDistanceKm(), 0);
    }
}
