/*
 * Drives the Launcher as a typed console over the host built by HostTest. Type steps the launcher
 * once and then hands it a line. Prints keeps stepping until the captured output holds a given
 * text. Both helpers copy L.H back into H after stepping, so later checks on H.Top look at
 * whatever host the launcher is driving now. All output goes into one buffer that is never
 * cleared, so Prints also matches text printed earlier in the run.
 */
package datamaster.co.uk.easybook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Before;
import org.junit.Test;

/** The launcher takes typed lines as the device's input and prints what the user sees and hears. */
public class LauncherTest extends HostTest {
    /**
     * Holds every byte the launcher prints during the test, and it is never reset. A later Prints
     * can therefore be satisfied by text from an earlier step.
     */
    private final ByteArrayOutputStream Printed = new ByteArrayOutputStream();
    private Launcher L;

    @Before
    public void StartLauncher() {
        // Autoflush is on, so each printed line reaches Printed before Prints reads the buffer.
        L = new Launcher(H, new PrintStream(Printed, true));
    }

    /**
     * Steps once before typing, then takes the launcher's host, which may have changed on that
     * step.
     */
    private void Type(String line) {
        L.Step();
        L.Type(line);
        H = L.H;
    }

    private void Prints(String text) {
        // On each poll it steps the launcher, refreshes H and searches the whole buffer, not only
        // the newest output.
        H.Until("the launcher to print " + text, 15, () -> {
            L.Step();
            H = L.H;
            return Printed.toString().contains(text);
        });
    }

    @Test
    public void ToastOfThePressAndExitEndsTheRun() {
        Registered();
        Type("Log In");
        Prints("TOAST Select Car");
        Type("Options");
        H.Until("driver options", 10, () -> H.Top() instanceof srnSetDvrOpts);
        // The tick is read before its label is typed. The check below then holds whichever state
        // the option started in, because typing the label must flip it.
        boolean ticked = ((CheckBox) H.Top().findViewById(R.id.chkDBorderpop)).isChecked();
        Type("Border Pop");
        assertNotEquals(ticked, ((CheckBox) H.Top().findViewById(R.id.chkDBorderpop)).isChecked());
        Type("back");
        H.Until("start screen", 10, () -> H.Top() instanceof easybook);
        // The launcher prints "??" for a line it cannot match, as the next test shows. So every
        // line typed so far was recognised.
        assertFalse(Printed.toString().contains("??"));
        Type("Exit");
        // Exit reports the unit going off, prints [ended], and from then on Step returns false.
        Sent("St=OFF");
        Prints("[ended]");
        assertFalse(L.Step());
    }

    @Test
    public void RowsByTextAndOnlyShownMenuItems() {
        LoggedIn();
        Type("key menu");
        Prints("MENU Message");
        // The printed menu lists only the items that are shown, so the hidden Street Work item is
        // absent here and refused when typed.
        assertFalse(Printed.toString().contains("Street Work"));
        Type("Street Work");
        Prints("?? nothing called Street Work");
        // Station selects a row by its text and Plot presses the button, which sends the plot for
        // area 2.
        Type("Station");
        Type("Plot");
        Sent("St=Pl|Ar=2");
        Type("Bid");
        H.Until("bidding", 10, () -> H.Top() instanceof srnBidding);
        Type("Menu");
        Prints("MENU Message");
        Type("Future");            // not an item: closes the menu, presses the button
        H.Until("forecast", 10, () -> H.Top() instanceof srnFuture);
    }

    @Test
    public void PobMenuPausesWaitingAndTheSignatureCarriesTheTypedName() {
        LoggedIn();
        Offer(JOB + "+sg");
        Type("Accept");
        Prints("SAY pick up mr brown");
        H.Later(6);
        Type("Menu");
        Type("Navigate");
        Prints("OUT android.intent.action.VIEW");
        Type("POB");
        H.Until("POB", 10, () -> H.Top() instanceof srnPOB);
        // The two fixes are 0.01 degrees of latitude apart, about 1113 m, and 1113 / 1609.344 is
        // about 0.69 miles.
        Type("gps 51.5 -0.12 10");
        Type("gps 51.51 -0.12 10");
        Prints("| 0.69 |");
        Type("Menu");
        Prints("| Pause Waiting |");
        Type("Pause Waiting");
        Prints("| Paused |");
        // Lets time pass and presses CmdBut1 up to three times, stopping early once the signature
        // screen is on top.
        for (int i = 0; i < 3 && !(H.Top() instanceof CaptureSignature); i++) {
            H.Later(6);
            Type("CmdBut1");
        }
        H.Until("signature", 10, () -> H.Top() instanceof CaptureSignature);
        Type("draw 10,10 200,60");
        // The name typed into sigName is the one the Signature packet carries as signed=.
        Type("sigName=Brown");
        Type("OK");
        assertTrue(Sent("Ty=Signature").contains("signed=Brown"));
    }

    @Test
    public void ZStrokeOpensPanicAndThePowerLineOffersOutOfCar() {
        LoggedIn();
        Stub.Push("IMS=12|Text=Roadworks on the bypass");   // shows on mobile data, not on WiFi
        Prints("| Roadworks on the bypass |");
        // The four points trace a Z: across the top, diagonally back to the left, then across the
        // bottom.
        Type("draw 20,100 220,100 20,300 220,300");
        H.Until("panic", 10, () -> H.Top() instanceof MsgOverlay);
        Prints("Press For PANIC");
        Type("Close");
        // With the meter line enabled locally, the USB reading comes first, and the drop to none
        // followed by AC turns the meter on, which brings the Out Of Car offer.
        Local("LocMeterLine", true);
        Type("power usb");
        Type("power off");
        Type("power ac");
        Prints("Out Of Car");
    }

    @Test
    public void RestartDuringAJobComesBackOnRoute() {
        LoggedIn();
        Accepted(JOB);
        // Type takes the launcher's host after the restart, so the wait below looks at the
        // restarted app.
        Type("restart");
        H.Until("job resumed", 30, () -> H.Top() instanceof srnOnRoute);
        Prints("[srnOnRoute] On Route");
    }
}
