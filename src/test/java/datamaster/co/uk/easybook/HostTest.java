package datamaster.co.uk.easybook;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.DispatchStub;

/** Each test runs the app in a Host, linked to the dispatch stand-in on the registration port. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected DispatchStub Stub;
    protected Host H;

    @Before
    public void StartStub() throws Exception {
        Stub = new DispatchStub(10555, Paths.get("stubs/data"));
        Stub.Start();
        H = new Host();
    }

    @After
    public void StopAll() throws Exception {
        H.Stop();
        Stub.Close();
    }

    protected static String Text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected void Click(Activity a, int id) {
        a.findViewById(id).performClick();
        H.Pump();
    }

    /** Types digits on the keypad on top and presses OK. */
    protected void Keypad(String digits) {
        H.Until("keypad", 10, () -> H.Top() instanceof MKeypad);
        Activity k = H.Top();
        for (char c : digits.toCharArray()) {
            int id = c == '.' ? R.id.CKeyDot
                    : k.getResources().getIdentifier("CKey" + c, "id", k.getPackageName());
            k.findViewById(id).performClick();
        }
        Click(k, R.id.CKeyOK);
    }

    /** Waits until the stand-in has received a packet containing the text. */
    protected String Sent(String text) {
        H.Until("the server to get " + text, 10, () -> Stub.Received().stream().anyMatch(p -> p.contains(text)));
        return Stub.Received().stream().filter(p -> p.contains(text)).findFirst().get();
    }

    protected static final String JOB = "JOB=501|JID=501|Pick1=12 High St|Pick2=Springfield|Pick3=1"
            + "|Dest1=Station Approach|Dest2=Springfield|Dest3=2|Time=ASAP|CustName=Mr Brown|Tarf=1|CTyp=Saloon|GPFlags=";

    /** A registered unit with car 12 and driver 7, logged in to the plotting screen. */
    protected srnPlotting LoggedIn() {
        easybook e = Registered();
        Click(e, R.id.CmdCHCar);
        Keypad("12");
        Click(e, R.id.CmdCHDvr);
        Keypad("7");
        H.Until("car and driver", 10, () -> H.App.OKCar && H.App.OKDvr);
        Click(e, R.id.CmdLogin);
        H.Until("plotting", 10, () -> H.Top() instanceof srnPlotting);
        return (srnPlotting) H.Top();
    }

    /** The server offers a job; returns the offer on top. */
    protected MsgOverlay Offer(String job) {
        Stub.Push(job);
        H.Until("the offer", 10, () -> H.Top() instanceof MsgOverlay);
        return (MsgOverlay) H.Top();
    }

    /** Accepts an offered job and waits for the on-route screen, past its hold off. */
    protected srnOnRoute Accepted(String job) {
        Click(Offer(job), R.id.CmdOL1);
        H.Until("on route", 10, () -> H.Top() instanceof srnOnRoute);
        H.Later(6);
        return (srnOnRoute) H.Top();
    }

    /** Taps the list row showing the text. */
    protected void Row(android.app.Activity a, String text) {
        android.view.View v = Launcher.Clickable(Launcher.ByText(a.getWindow().getDecorView(), text, false));
        assertNotNull("no row " + text, v);
        v.performClick();
        H.Pump();
    }

    /** Sets local settings as the settings screens save them. */
    protected void Local(String key, boolean on) {
        H.App.getSharedPreferences(APPEasybook.PREFS_NAME, 0).edit().putBoolean(key, on).commit();
        H.App.Settings.LoadSettings(H.App.getSharedPreferences(APPEasybook.PREFS_NAME, 0));
    }

    /** Presses the POB screen's main key through soon clear, meter wrap-up and clear. */
    protected void ClearPob() {
        srnPOB p = (srnPOB) H.Top();
        for (int i = 0; i < 3 && H.Top() == p; i++) {
            H.Later(6);
            Click(p, R.id.CmdBut1);
        }
    }

    protected srnPOB Pob(String job) {
        Click(Accepted(job), R.id.CmdBut1);
        H.Until("POB", 10, () -> H.Top() instanceof srnPOB);
        return (srnPOB) H.Top();
    }

    /** Selects a menu item as the screen's popup menu does. */
    protected void Menu(android.app.Activity a, int item) {
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
        H.Pump();
    }

    /** Starts the unit and registers it with the stand-in's key; ends on "Data Available". */
    protected easybook Registered() {
        easybook e = H.Start(easybook.class);
        Keypad("12345");
        H.Until("Data Available", 30, () -> "Data Available".equals(H.App.SysStatus));
        return e;
    }
}
