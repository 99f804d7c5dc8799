/*
 * Drives the app by hand from standard input. Run starts a Host on the launch screen, and a daemon
 * thread queues each typed line. The main loop alternates Step, which pumps the host and prints
 * new toasts, outside intents, speech, changed screen text and newly shown popup menus, with Type,
 * which passes one line to Do. Do tries the item of the menu that Show left open first, then back,
 * key menu, gps, power, draw, restart, an id=text assignment, and last a press by id or text. The
 * counters and the Said map track how much of each host list has already been printed, so each
 * entry prints once.
 */
package datamaster.co.uk.easybook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric as its host (see README) and runs it until "quit" or until the
 * app closes its last screen. It prints what the screen on top shows whenever that changes, each
 * toast, menu, outside intent and spoken text, and takes each typed line as the device's input.
 * Not a test: the build leaves it out unless asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    Host H;
    private final PrintStream Out;
    private String Shown = "";
    /**
     * Count the entries already printed from the app's shown toasts and from H.Outside; only
     * Outside is reset on restart.
     */
    private int Toasts, Outside;
    /**
     * Per speech engine, how many of its spoken texts have been printed; a new engine starts at 0.
     */
    private final Map<TextToSpeech, Integer> Said = new HashMap<>();
    /**
     * Options menu built for each activity on its first "key menu", then reused so
     * onPrepareOptionsMenu works on the same items; cleared on restart.
     */
    private final Map<Activity, Menu> Options = new HashMap<>();
    /**
     * Popup is the last popup already printed, so one that stays showing is not printed again each
     * step; OpenPopup is the popup whose menu awaits the next line, or null when that menu is an
     * options menu.
     */
    private PopupMenu Popup, OpenPopup;
    private Menu Open;

    public Launcher() {
        this(null, System.out);
    }

    /**
     * Takes the host and output stream from the caller, for driving Step and Type without Run.
     */
    Launcher(Host host, PrintStream out) {
        H = host;
        Out = out;
    }

    @Test
    public void Run() throws Exception {
        H = new Host();
        H.Start(easybook.class);
        LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<>();
        // Reading blocks on its own thread so the loop keeps pumping the host while nothing is
        // typed; end of input or a read error queues quit.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line.trim());
            } catch (Exception e) {
                // input closed
            }
            typed.add("quit");
        });
        // Daemon, so a reader still blocked on input does not keep the JVM running after Run
        // returns.
        reader.setDaemon(true);
        reader.start();
        while (Step()) {
            String line = typed.poll();
            // With nothing typed, waits 50 ms before the next Step, so the host is still pumped
            // between lines.
            if (line == null) { Thread.sleep(50); continue; }
            if (line.equals("quit")) break;
            Type(line);
        }
        H.Stop();
    }

    /** One turn of the host; prints what changed. False once the app has closed its last screen. */
    boolean Step() {
        H.Pump();
        List<Toast> toasts = shadowOf(H.App).getShownToasts();
        // Prints only toasts shown since the last step, advancing Toasts past each one.
        for (; Toasts < toasts.size(); Toasts++)
            Out.println("TOAST " + ReflectionHelpers.getField(shadowOf(toasts.get(Toasts)), "text"));
        for (; Outside < H.Outside.size(); Outside++) {
            Intent i = H.Outside.get(Outside);
            Out.println("OUT " + i.getAction() + (i.getData() == null ? "" : " " + i.getData()));
        }
        for (TextToSpeech tts : H.Engines) {
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            for (int n = Said.getOrDefault(tts, 0); n < spoken.size(); n++) Out.println("SAY " + spoken.get(n));
            Said.put(tts, spoken.size());
        }
        if (H.Screens.isEmpty()) {
            Out.println("[ended]");
            return false;
        }
        String now = Screen(H.Top());
        // Prints the screen only when its summary differs from the last one printed, and records
        // it in Shown.
        if (!now.equals(Shown)) Out.println(Shown = now);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // A popup is printed once, when it is showing and is not the one printed last; Show then
        // leaves its menu open for the next line.
        if (p != null && p != Popup && shadowOf(p).isShowing()) Show(Popup = p, p.getMenu());
        return true;
    }

    /** Takes one typed line as the device's input on the top screen. */
    void Type(String line) {
        if (!Do(H.Top(), line)) Out.println("?? nothing called " + line);
    }

    private boolean Do(Activity a, String line) {
        String[] w = line.split("\\s+");
        Menu open = Open;
        PopupMenu popup = OpenPopup;
        // The open menu is taken and cleared before matching, so any next line closes it: a menu
        // only applies to the line right after it was printed.
        Open = null;
        OpenPopup = null;
        MenuItem item = open == null ? null : Item(open, line);
        View field = line.matches("\\w+=.*") ? Id(a, line.substring(0, line.indexOf('='))) : null;
        if (popup != null) popup.dismiss();
        if (item != null) {
            // A popup item goes to the popup's own click listener; an options item goes through
            // onMenuItemSelected on the options panel.
            if (popup != null) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            else a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            return true;
        }
        if (line.equals("back")) {
            if (open == null) a.onBackPressed(); // back closes an open menu first
        }
        else if (line.equals("key menu")) {
            Menu m = Options.get(a);
            if (m == null) {
                // The first time on this activity, a throwaway PopupMenu anchored on the decor
                // view supplies an empty Menu for onCreateOptionsMenu; false means there is no
                // menu, which is reported as no match.
                m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
                if (!a.onCreateOptionsMenu(m)) return false;
                Options.put(a, m);
            }
            if (!a.onPrepareOptionsMenu(m)) return false;
            Show(null, m);
        } else if (w[0].equals("gps") && w.length == 4)
            H.Fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Float.parseFloat(w[3]));
        else if (w[0].equals("power") && w.length == 2)
            H.Power(w[1].equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC
                    : w[1].equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB : 0);
        else if (w[0].equals("draw") && w.length > 2) Draw(a, w);
        else if (line.equals("restart")) {
            // Restart replaces the host, so menus keyed by the old activities and the index into
            // the old host's outside intents are dropped.
            Options.clear();
            Outside = 0;
            H = H.Restart();
        } else if (field instanceof TextView) ((TextView) field).setText(line.substring(line.indexOf('=') + 1));
        else return Press(a, line);
        return true;
    }

    /** Prints a menu as it shows and keeps it open for the next line to pick an item by title. */
    private void Show(PopupMenu popup, Menu m) {
        OpenPopup = popup;
        Open = m;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).isVisible()) titles.add(m.getItem(i).getTitle().toString());
        Out.println("MENU " + String.join(" | ", titles));
    }

    private static MenuItem Item(Menu m, String title) {
        // Matches visible items only, ignoring case and the title's surrounding spaces, as Show
        // lists them.
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).isVisible() && title.equalsIgnoreCase(m.getItem(i).getTitle().toString().trim()))
                return m.getItem(i);
        return null;
    }

    /** One finger stroke through the window: down at the first point, moving through the others every 10 px, up at the last. */
    static void Draw(Activity a, String[] w) {
        // at starts at the down time and gains 10 ms per event, so events are evenly spaced.
        long t = SystemClock.uptimeMillis(), at = t;
        float x = 0, y = 0;
        for (int n = 1; n < w.length; n++) {
            String[] xy = w[n].split(",");
            float tx = Float.parseFloat(xy[0]), ty = Float.parseFloat(xy[1]);
            // The first point is one down event; each later segment is split into one event per 10
            // px, at least one. For "draw 10,10 200,60", the segment length is
            // hypot(190,50)≈196.5, giving 19 steps: 18 moves, then the up at 200,60.
            int steps = n == 1 ? 1 : Math.max(1, (int) (Math.hypot(tx - x, ty - y) / 10));
            for (int k = 1; k <= steps; k++) {
                boolean last = n == w.length - 1 && k == steps;
                int action = n == 1 ? MotionEvent.ACTION_DOWN : last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                MotionEvent e = MotionEvent.obtain(t, at += 10, action, x + (tx - x) * k / steps, y + (ty - y) * k / steps, 0);
                a.dispatchTouchEvent(e);
                // The event goes back to the pool once it has been dispatched.
                e.recycle();
            }
            x = tx;
            y = ty;
        }
    }

    private static View Id(Activity a, String name) {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        // getIdentifier gives 0 for an unknown name, which yields null here.
        return id != 0 ? a.findViewById(id) : null;
    }

    /** Presses a view by its id name or its text (buttons first), through its nearest clickable parent. */
    static boolean Press(Activity a, String what) {
        View v = Id(a, what);
        if (v == null) v = ByText(a.getWindow().getDecorView(), what, true);
        if (v == null) v = ByText(a.getWindow().getDecorView(), what, false);
        // A matched label climbs to its clickable ancestor, for example a list row, or to null if
        // none is clickable.
        v = Clickable(v);
        if (v != null) v.performClick();
        return v != null;
    }

    static View Clickable(View v) {
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /** The shown view with that text, buttons first. */
    static View ByText(View v, String text, boolean buttons) {
        // Only shown views match, by case-insensitive trimmed text; the search is depth-first in
        // child order, and the first hit wins.
        if (v instanceof TextView && v.isShown() && (!buttons || v instanceof android.widget.Button)
                && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = ByText(((ViewGroup) v).getChildAt(i), text, buttons);
                if (f != null) return f;
            }
        return null;
    }

    static String Screen(Activity a) {
        List<String> texts = new ArrayList<>();
        Texts(a.getWindow().getDecorView(), texts);
        // For example "[srnPOB] £4.50 | 1.02", the activity's simple class name and then its shown
        // texts in tree order.
        return "[" + a.getClass().getSimpleName() + "] " + String.join(" | ", texts);
    }

    static void Texts(View v, List<String> out) {
        // isShown also covers the ancestors, so a hidden view ends its whole subtree.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) out.add(t);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) Texts(((ViewGroup) v).getChildAt(i), out);
    }
}
