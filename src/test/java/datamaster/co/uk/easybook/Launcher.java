package datamaster.co.uk.easybook;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as its host (see README) and runs it until "quit". It prints
 * what the screen on top shows whenever that changes. Each line typed is pressed on the top
 * screen: a view's id name or its text (a button, a keypad key), "menu ID" for a menu item,
 * "back" for the back key. Not a test: the build leaves it out unless asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void Run() throws Exception {
        Host h = new Host();
        h.Start(easybook.class);
        LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line.trim());
            } catch (Exception e) {
                // input closed
            }
            typed.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        String shown = "", toast = null;
        while (true) {
            h.Pump();
            String now = Screen(h.Top());
            if (!now.equals(shown)) System.out.println(shown = now);
            String t = ShadowToast.getTextOfLatestToast();
            if (t != null && !t.equals(toast)) System.out.println("TOAST " + (toast = t));
            String line = typed.poll();
            if (line == null) { Thread.sleep(50); continue; }
            if (line.equals("quit")) break;
            if (!Press(h.Top(), line)) System.out.println("?? nothing called " + line);
            ShadowToast.reset();
            toast = null;
        }
        h.Stop();
    }

    static boolean Press(Activity a, String what) {
        if (what.equals("back")) { a.onBackPressed(); return true; }
        if (what.startsWith("menu ")) {
            int id = a.getResources().getIdentifier(what.substring(5).trim(), "id", a.getPackageName());
            return id != 0 && a.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(id));
        }
        int id = a.getResources().getIdentifier(what, "id", a.getPackageName());
        View v = id != 0 ? a.findViewById(id) : null;
        if (v == null) v = ByText(a.getWindow().getDecorView(), what, true);
        if (v == null) v = ByText(a.getWindow().getDecorView(), what, false);
        return v != null && v.performClick();
    }

    /** The shown view with that text, buttons first. */
    static View ByText(View v, String text, boolean buttons) {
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
        return "[" + a.getClass().getSimpleName() + "] " + String.join(" | ", texts);
    }

    static void Texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) out.add(t);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) Texts(((ViewGroup) v).getChildAt(i), out);
    }
}
