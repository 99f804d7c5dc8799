package datamaster.co.uk.easybook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does the host's part that Robolectric leaves out: creates and binds ComPipe when the app starts
 * it, starts the activities the app asks for, destroys those that finish, and keeps the main
 * looper's clock in step with real time.
 */
public class Host {
    public final APPEasybook App = (APPEasybook) RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> Screens = new ArrayList<>();
    public final List<Intent> Outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> Waiting = new ArrayList<>();
    public ComPipe Pipe;
    public final List<TextToSpeech> Engines = new ArrayList<>();
    private long Clock = System.currentTimeMillis();

    // Robolectric takes the binder when bindService is called, so the service object is made
    // ready beforehand; it is created when the app starts it.
    private final ServiceController<ComPipe> Service = Robolectric.buildService(ComPipe.class);

    public Host() {
        shadowOf(App).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) App.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A unit in a car is on mobile data.
        ((WifiManager) App.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(App).setComponentNameAndServiceForBindService(
                new ComponentName(App, ComPipe.class), Service.get().new LocalBinder());
    }

    public <T extends Activity> T Start(Class<T> screen) {
        return Open(screen, new Intent(App, screen));
    }

    private <T extends Activity> T Open(Class<T> screen, Intent intent) {
        if (!Screens.isEmpty()) Screens.get(Screens.size() - 1).pause();
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        Screens.add(c);
        return c.get();
    }

    /** The screen on top. */
    public Activity Top() {
        return Screens.get(Screens.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T Find(Class<T> screen) {
        for (int i = Screens.size() - 1; i >= 0; i--)
            if (!Waiting.contains(Screens.get(i)) && screen.isInstance(Screens.get(i).get())) return (T) Screens.get(i).get();
        return null;
    }

    /**
     * One turn of the host: the main looper's clock catches up with real time and its due tasks
     * run one at a time, the host answering each service or activity start as it comes.
     */
    public void Pump() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, System.currentTimeMillis() - Clock)));
        Clock = System.currentTimeMillis();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Answer();
        while (!main.isIdle()) {
            main.runOneTask();
            Answer();
        }
    }

    @SuppressWarnings("unchecked")
    private void Answer() {
        // The speech engine answers its listener, as the device's engine does.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && !Engines.contains(tts)) {
            Engines.add(tts);
            ShadowTextToSpeech st = shadowOf(tts);
            st.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        ShadowApplication sa = shadowOf(App);
        for (Intent i; (i = sa.getNextStartedService()) != null; ) {
            if (Pipe == null && ComPipe.class.getName().equals(i.getAction())) {
                Pipe = Service.get();
                Service.withIntent(i).create().startCommand(0, 1).bind();
            }
        }
        // Of the screens started together only the last comes up; those under it are created
        // when they come to the top.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = sa.getNextStartedActivity()) != null; ) {
            ComponentName cn = i.getComponent();
            if (cn == null || !cn.getPackageName().equals(App.getPackageName())) Outside.add(i);
            else started.add(0, i); // Robolectric hands them back newest first
        }
        for (int k = 0; k < started.size(); k++) {
            Intent i = started.get(k);
            Class<? extends Activity> screen;
            try {
                screen = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (k == started.size() - 1) { Open(screen, i); continue; }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, i);
            Screens.add(c);
            Waiting.add(c);
        }
        for (int n = Screens.size() - 1; n >= 0; n--) {
            ActivityController<? extends Activity> c = Screens.get(n);
            if (!c.get().isFinishing()) continue;
            Screens.remove(n);
            if (Waiting.remove(c)) continue;
            c.pause().stop().destroy();
            if (n == Screens.size() && n > 0) {
                ActivityController<? extends Activity> top = Screens.get(n - 1);
                if (Waiting.remove(top)) top.setup(); else top.resume();
            }
        }
    }

    /** Pumps until the condition holds; fails after the given seconds. */
    public void Until(String what, int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            Pump();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what
                    + " (on top: " + Top().getClass().getSimpleName() + ", last toast: "
                    + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Advances the looper clock a second at a time without waiting, for timers in seconds. */
    public void Later(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Pump();
        }
    }

    /** The GPS receiver reports a fix. */
    public void Fix(double lat, double lon, float speed) {
        Report(App, lat, lon, speed);
        Pump();
    }

    /** Delivers a GPS fix, with the satellite count a receiver adds, to the app's listeners. */
    static void Report(Context app, double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        l.setExtras(extras);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The charger is plugged in (BatteryManager.BATTERY_PLUGGED_AC or _USB) or out (0). */
    public void Power(int plugged) {
        Intent b = new Intent(Intent.ACTION_BATTERY_CHANGED);
        b.putExtra(BatteryManager.EXTRA_LEVEL, 50);
        b.putExtra(BatteryManager.EXTRA_SCALE, 100);
        b.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        App.sendBroadcast(b);
        Pump();
    }

    /** Ends the app as its process ends and starts it again, its files kept; returns the new host. */
    public Host Restart() {
        Stop();
        Host again = new Host();
        again.Start(easybook.class);
        return again;
    }

    /** Ends the run as the process would end: every screen goes, then the service. */
    public void Stop() {
        for (int n = Screens.size() - 1; n >= 0; n--) {
            ActivityController<? extends Activity> c = Screens.remove(n);
            if (Waiting.remove(c)) continue;
            try { c.pause().stop().destroy(); } catch (RuntimeException e) { }
        }
        if (Pipe != null) {
            Pipe.quiet = true;
            Pipe.ShutDownPlease();
        }
    }
}
