/*
 * Runs ComPipe as a Robolectric service with fine location granted and GPS enabled, and feeds its
 * mgps meter fixes through Host.Report. Time passes only by idling the main looper. Fix advances
 * time first and then moves the tracked latitude north, so each fix's distance is measured from
 * the previous one. Metres gives the expected distance for a latitude step, and dividing by
 * 1609.344 turns it into miles. The tests set waiting with an empty mode, a speed threshold, a
 * negative stopped time and M. Every test starts from a reset trip and shuts the service down
 * afterwards.
 */
package datamaster.co.uk.easybook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The trip meter in ComPipe's mgps, fed by simulated GPS fixes and ComPipe's clock. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    private APPEasybook App;
    private ComPipe Pipe;
    /**
     * Latitude of the last fix, which Fix adds to. It starts at 51.5, the same origin Metres
     * measures from.
     */
    private double Lat = 51.5;

    @Before
    public void StartPipe() {
        App = (APPEasybook) RuntimeEnvironment.getApplication();
        shadowOf(App).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) App.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Pipe = Robolectric.buildService(ComPipe.class).create().get();
        // Starts every test from an empty trip.
        Pipe.mgps.ResetTrip();
    }

    @After
    public void StopPipe() {
        Pipe.quiet = true;
        Pipe.ShutDownPlease();
    }

    /** A GPS fix dLat degrees north of the last one at the given speed, after some seconds. */
    private void Fix(double dLat, float speed, int secondsLater) {
        // Idles for the gap before reporting, so the meter sees the fix after that much time. The
        // final idle runs the delivered report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLater));
        Lat += dLat;
        Host.Report(App, Lat, -0.12, speed);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Distance in metres from (51.5, -0.12) to dLat degrees further north on the same meridian.
     * For 0.01 degrees that is about 1113 m.
     */
    private static float Metres(double dLat) {
        float[] d = new float[1];
        Location.distanceBetween(51.5, -0.12, 51.5 + dLat, -0.12, d);
        return d[0];
    }

    @Test
    public void FixesAddTheRealDistanceInMiles() {
        Pipe.SetWaitMode("");
        // The first fix only sets the origin. The two later ones each add Metres(0.01), about 2 ×
        // 1113 / 1609.344 ≈ 1.38 miles in total.
        Fix(0, 15, 0);
        Fix(0.01, 15, 60);
        Fix(0.01, 15, 60);
        float miles = 2 * Metres(0.01) / 1609.344f;
        assertEquals(miles, Pipe.mgps.GetDistanceTravelled(), 0.01);
        assertEquals(miles, Pipe.mgps.GetChargedDistance(), 0.01);
        // With the empty mode no waiting time is charged.
        assertEquals(0, Pipe.mgps.ChargedTripTime);
        assertTrue(Pipe.mgps.GPSGood);
        Pipe.mgps.ResetTrip();
        // After ResetTrip the distance is exactly zero.
        assertEquals(0, Pipe.mgps.GetDistanceTravelled(), 0);
    }

    @Test
    public void BelowTheChangeSpeedWaitingIsChargedAndDistanceIsNot() {
        Pipe.SetWaitMode("10");                // below 10 mph
        Fix(0, 15, 0);
        Fix(0.01, 15, 60);                      // charged as distance
        Fix(0.001, 2, 30);                      // 4.5 mph: waiting
        // Waiting starts at the slow fix, and 30 more seconds charge about 30. The travelled
        // distance counts both steps (0.011 degrees), while the charged distance counts only the
        // fast one.
        assertTrue(Pipe.mgps.IsChargingWaiting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(30, Pipe.mgps.ChargedTripTime, 1);
        assertEquals(Metres(0.011) / 1609.344f, Pipe.mgps.GetDistanceTravelled(), 0.01);
        assertEquals(Metres(0.01) / 1609.344f, Pipe.mgps.GetChargedDistance(), 0.01);
    }

    @Test
    public void StoppedWaitingStartsAfterTheWaitTimeAndPauseStopsIt() {
        Pipe.SetWaitMode("-20");                // stopped for 20 s
        Fix(0, 0, 0);
        // Stopped for 10 s is still inside the 20 s wait. By 30 s the wait is over and time is
        // being charged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(Pipe.mgps.IsChargingWaiting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(Pipe.mgps.IsChargingWaiting());
        long charged = Pipe.mgps.ChargedTripTime;
        assertTrue(charged > 0);
        // While paused, 20 more seconds leave the charged time unchanged.
        Pipe.mgps.WaitingTimePaused = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(charged, Pipe.mgps.ChargedTripTime);
        Fix(0.001, 10, 1);                      // moving again
        Pipe.mgps.WaitingTimePaused = false;
        // After the move, with the pause lifted, no waiting is charged.
        assertFalse(Pipe.mgps.IsChargingWaiting());
    }

    @Test
    public void ManualModeChargesOnlyWhileChargeWaitingIsOn() {
        // In manual mode 30 s stopped charges nothing. The first ChargeWaiting turns charging on,
        // so 30 s charge about 30, and the second call turns it off.
        Pipe.SetWaitMode("M");
        Fix(0, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, Pipe.mgps.ChargedTripTime);
        Pipe.mgps.ChargeWaiting();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(30, Pipe.mgps.ChargedTripTime, 1);
        Pipe.mgps.ChargeWaiting();
        assertFalse(Pipe.mgps.IsChargingWaiting());
    }

    @Test
    public void PositionComesFromTheNewestCachedFixThenFromFixesWithOrWithoutExtras() {
        ShadowLocationManager lm = shadowOf((LocationManager) App.getSystemService(Context.LOCATION_SERVICE));
        // The GPS cached fix is timed 60 s before the network one, so PushStartGPS takes the
        // network latitude, shown to four decimals.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, At(LocationManager.GPS_PROVIDER, 51.4, -60000));
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, At(LocationManager.NETWORK_PROVIDER, 51.6, 0));
        Pipe.PushStartGPS();
        assertEquals("51.6000", Pipe.mgps.Latitude);
        lm.simulateLocation(At(LocationManager.GPS_PROVIDER, 51.7, 0));    // no extras
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("51.7000", Pipe.mgps.Latitude);
    }

    /**
     * Builds a fix at longitude -0.12, timed at now plus age milliseconds, so a negative age makes
     * it older.
     */
    private static Location At(String provider, double lat, long age) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(-0.12);
        l.setTime(System.currentTimeMillis() + age);
        return l;
    }

    @Test
    public void FareIsPricedAlikeWhereTheDecimalSeparatorIsAComma() throws Exception {
        // Each line of the stub's tariff file is split at its first '=' into a header name and a
        // value.
        ClsPacket taf = new ClsPacket();
        for (String f : Files.readAllLines(Paths.get("stubs/data/Taf1.pk")))
            taf.AddHeader(f.substring(0, f.indexOf('=')), f.substring(f.indexOf('=') + 1));
        ClsTariff t = new ClsTariff(taf);
        Locale was = Locale.getDefault();
        // The German locale uses a comma as the decimal separator, and finally restores the old
        // locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(5.50f, t.PriceJob(1.52f, 0, 0, 0, 0, false), 0.001);   // the 1.5 mile step
            // The same distance with the last argument true prices the same.
            assertEquals(5.50f, t.PriceJob(1.52f, 0, 0, 0, 0, true), 0.001);
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void DistanceToIsInMetres() {
        // Before any fix the call returns -2.
        assertEquals(-2, Pipe.mgps.GetDistanceTo(51.5, -0.12), 0);
        Fix(0, 0, 0);
        // After a fix at the origin, the distance to 0.01 degrees north matches Metres to within a
        // metre.
        assertEquals(Metres(0.01), Pipe.mgps.GetDistanceTo(51.51, -0.12), 1);
    }
}
